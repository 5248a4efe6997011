/*
 * A Robolectric shadow for KeyChain, enabled by a test class through @Config(shadows = ...).
 * install loads a .p12 into the static store and sets the alias, and the three implemented methods
 * then serve them. The methods ignore their context, key type, issuer, host and port arguments.
 */
package talvivan.mobile;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's key chooser and store, for the tests: the chooser answers {@link #alias} (null
 * cancels) on another thread, as the system does, and keys come from {@link #store}.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {

	static String alias;
	static KeyStore store;

	@Implementation
	protected static void choosePrivateKeyAlias(Activity activity, final KeyChainAliasCallback response, String[] keyTypes,
			Principal[] issuers, String host, int port, String preselected) {
		// The answer comes on a new thread, so callers have to wait for it; a null alias reaches
		// the callback unchanged.
		new Thread(() -> response.alias(alias)).start();
	}

	@Implementation
	protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
		Certificate[] chain = store.getCertificateChain(alias);
		// If the alias is missing from the store, KeyStore returns a null chain and this line
		// throws NullPointerException.
		return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	@Implementation
	protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
		return (PrivateKey) store.getKey(alias, Jobs.P12_PASS.toCharArray());
	}

	/** Puts a test .p12 in the store under the alias the chooser answers. */
	static void install(String p12) throws Exception {
		store = Jobs.p12(p12);
		alias = "user";
	}
}
