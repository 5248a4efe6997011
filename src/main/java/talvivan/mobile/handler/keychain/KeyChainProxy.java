/*
 * Presents one fixed key entry, an alias with its private key and certificate chain, through the
 * KeyStoreSpi interface, so code that expects a KeyStore can use it. Every read first checks the
 * alias with engineContainsAlias and answers null or false for any other name. Every write or
 * store throws UnsupportedOperationException and loading does nothing, so the entry given to the
 * constructor never changes.
 */
package talvivan.mobile.handler.keychain;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Almacen de solo lectura con la unica entrada (alias, clave privada y cadena) elegida en keychain.
 */
public class KeyChainProxy extends KeyStoreSpi {

	private final String alias;
	private final PrivateKey privateKey;
	private final X509Certificate[] chain;

	/**
	 * The chain is kept as given. Several methods read chain[0] as the entry's own certificate, so
	 * the chain must hold at least one certificate.
	 */
	public KeyChainProxy(String alias, PrivateKey privateKey, X509Certificate[] chain) {
		this.alias = alias;
		this.privateKey = privateKey;
		this.chain = chain;
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		return engineContainsAlias(alias) ? privateKey : null;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		// A copy of the array is returned, so a caller that replaces its elements does not change
		// the stored chain.
		return engineContainsAlias(alias) ? chain.clone() : null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return engineContainsAlias(alias) ? chain[0] : null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// The creation date is taken as the start of the first certificate's validity period.
		return engineContainsAlias(alias) ? chain[0].getNotBefore() : null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineDeleteEntry(String alias) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(Collections.singletonList(alias));
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		// The comparison starts from the stored alias, so a null argument answers false rather
		// than throwing.
		return this.alias.equals(alias);
	}

	@Override
	public int engineSize() {
		return 1;
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return engineContainsAlias(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return chain[0].equals(cert) ? alias : null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) {
	}
}
