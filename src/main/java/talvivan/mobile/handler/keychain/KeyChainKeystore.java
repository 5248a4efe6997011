/*
 * Wraps a key store engine in a KeyStore and loads it straight away, so callers can query it
 * without calling load first.
 */
package talvivan.mobile.handler.keychain;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;

/**
 * KeyStore sobre un {@link KeyChainProxy}, ya cargado y listo para consultar.
 */
public class KeyChainKeystore extends KeyStore {

	public KeyChainKeystore(KeyStoreSpi keyStoreSpi, Provider provider, String type) throws GeneralSecurityException, IOException {
		super(keyStoreSpi, provider, type);
		// KeyStore methods throw KeyStoreException until load has run. With a KeyChainProxy
		// engine, whose engineLoad does nothing, this call only marks the store as loaded.
		load(null, null);
	}
}
