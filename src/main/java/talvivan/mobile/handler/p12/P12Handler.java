/*
 * Finds PKCS#12 certificate files on device storage and uses them to log in and sign.
 * loadCertificates scans a fixed set of directories, plus every subdirectory of /mnt, and wraps
 * each .p12 or .pfx file in a CertificadoGenerico that points back to this handler. login opens
 * the file as a PKCS12 keystore with the password and caches it on the certificate object. It then
 * passes the callback the Base64 of the PEM form of the chosen certificate. sign reuses that
 * cached keystore, so it relies on login or prepareSign having run first for the same certificate.
 */
package talvivan.mobile.handler.p12;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.talvivan.org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import talvivan.mobile.Constants;
import talvivan.mobile.SignUtil;
import talvivan.mobile.handler.CertificateHandler;
import talvivan.mobile.util.CallBackBytes;
import talvivan.mobile.util.CallBackString;
import talvivan.mobile.util.StringUtils;
import talvivan.mobile.vo.CertificadoGenerico;

public class P12Handler extends CertificateHandler {
	
	/** {@inheritDoc} */
	@Override
	public boolean isRequirePass() {
		// A password is always needed because it both opens the PKCS12 keystore in loadKS and
		// unlocks the private key in signKS.
		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public List<CertificadoGenerico> loadCertificates(Activity activity) {
		
		List<CertificadoGenerico> certificados = new ArrayList<CertificadoGenerico>();
		
		// A HashSet scans each path once even if two sources return the same path; File equality
		// compares path strings, not the real location on disk.
		Set<File> directoriesToSearch = new HashSet<File>();
		directoriesToSearch.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		directoriesToSearch.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		directoriesToSearch.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
		directoriesToSearch.add(new File("/"));
		directoriesToSearch.add(new File("/mnt/sdcard/external_sd"));		
		directoriesToSearch.add(Environment.getDataDirectory());
		directoriesToSearch.add(Environment.getDownloadCacheDirectory());
		directoriesToSearch.add(Environment.getExternalStorageDirectory());
		directoriesToSearch.add(Environment.getRootDirectory());
		
		// Each immediate subdirectory of /mnt is also searched; listFiles returns null when the
		// directory cannot be read, hence the check.
		File path = new File("/mnt/");
		// Support to new paths
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			if (children != null) {
				for (File child:children) {
					if (child.isDirectory()) {
						directoriesToSearch.add(child);
					}
				}
			}
		}
		
		for (File directory:directoriesToSearch) {
			Log.i(Constants.NAME,"Search in path: " + directory.getAbsolutePath());
			
			// Only the direct entries of each directory are checked; subdirectories are not
			// descended into, and missing or unreadable directories give null and are skipped.
			File[] files = directory.listFiles();
			if (files != null) {
				
				for(File file:files) {
					// The match is case sensitive, so a file named "cert.P12" is not picked up.
					if (file.getName().endsWith(".p12") || file.getName().endsWith(".pfx")) {
						Log.i(Constants.NAME,"P12 find:" + file.getAbsolutePath());
						
						CertificadoGenerico certificado = new CertificadoGenerico();
						
						// The label is the name without its last extension: for "my.cert.p12",
						// substringBeforeLast gives "my.cert", its length 7 gives the label
						// "my.cert".
						int index = StringUtils.substringBeforeLast(file.getName(), ".").length();
						String label = file.getName().substring(0,index);
						certificado.setLabel(label);
						certificado.setFile(file);
						certificado.setHandler(this);
						certificados.add(certificado);
					}
				}
			}
		
		}
		
		return certificados;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSupported() {
		return true;
	}
	
	/**
	 * KeyStore.load throws IOException for a wrong password or a malformed file, and both reach
	 * the caller as InvalidKeyException.
	 */
	private KeyStore loadKS(File file, String pass) throws InvalidKeyException, Exception {
		// login
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}
		try (FileInputStream in = new FileInputStream(file)) {
			ks.load(in, pass.toCharArray());
		} catch (IOException e) {
			e.printStackTrace();
			throw new InvalidKeyException(e);
		}
		Log.d("SignUtil","Certificate Loaded");
		return ks;
	}
	
	/**
	 * Returns the Base64 text of the PEM-encoded certificate of the alias chosen by getAlias, or
	 * null when reading or encoding the certificate fails.
	 */
	private String login(KeyStore ks) {
		String result = null;
		try {
			Log.d("SignUtil","start login");
			// buscar el certificado
			String alias = getAlias(ks, true);
			X509Certificate x509 = (X509Certificate) ks.getCertificate(alias);
			Log.d("SignUtil","found certificate: " + x509.getSubjectDN());
			byte[] data = x509.getEncoded();
			// The PEM text itself is Base64-encoded again, so the result is Base64 of the PEM
			// string, not of the raw DER bytes.
			data = SignUtil.PEM(data).getBytes();
			result = Base64.encodeBase64byteToString(data);
			Log.i("SignUtil",result);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
		return result;
	}
	
	/**
	 * Sorts the private-key aliases so that a certificate comes before the one that issued it,
	 * then returns the first. Example: if A's issuer name equals B's subject name, compare(A, B)
	 * returns -1 and A is chosen.
	 */
	private static String getAlias(final KeyStore ks, boolean onlyPrivateKey) throws KeyStoreException {
		List<String> alias = loadAlias(ks, onlyPrivateKey);
		// ordena para evitar cualquier problemas
		Log.d("SignUtil","alias to sort: " + alias);
		try {
			Collections.sort(alias, new Comparator<String>() {
	
				@Override
				public int compare(String arg0, String arg1) {
					int result = 0;
					try {
						X509Certificate cert0 = (X509Certificate) ks
								.getCertificate(arg0);
						X509Certificate cert1 = (X509Certificate) ks
								.getCertificate(arg1);
						
						if (cert0.getSubjectX500Principal() != null
								&& cert1.getSubjectX500Principal() != null) {
							if (cert1
									.getSubjectX500Principal()
									.getName()
									.equals(cert0.getIssuerX500Principal().getName())) {
								result = -1; // arg1 emitio arg0 ===> arg0 primero
							} else if (cert0
									.getSubjectX500Principal()
									.getName()
									.equals(cert1.getIssuerX500Principal().getName())) {
								result = 1; // arg0 emitio arg1 ===> arg1 primero
							} else {
								result = 0;
							}
						} else if (cert1.getIssuerX500Principal() != null
								&& !cert1.getSubjectX500Principal().getName()
										.equals(cert1.getIssuerX500Principal().getName())) {
							if (cert0.getIssuerX500Principal() != null
									&& !cert0.getSubjectX500Principal().getName()
											.equals(cert0.getIssuerX500Principal().getName())) {
								result = 0;
							} else {
								result = 1;
							}
						} else {
							result = -1;
						}
					} catch (Exception e) {
						// En caso de error lo dejamos como antes
						result = 0;
					}
					return result;
				}
	
			});
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
		Log.d("SignUtil","alias sorted: " + alias);
		// Throws IndexOutOfBoundsException when the keystore holds no private key entry.
		return alias.get(0);
	}
	
	/**
	 * With onlyPrivateKey set, trusted certificate and secret key entries are skipped; the order
	 * follows the keystore's enumeration.
	 */
	private static List<String> loadAlias(final KeyStore ks, boolean onlyPrivateKey) throws KeyStoreException {
		List<String> alias = new ArrayList<String>();
		for (Enumeration<String> enumeration = ks.aliases(); enumeration.hasMoreElements();) {
			String currentAlias = enumeration.nextElement();
			if (onlyPrivateKey) {
				if (ks.entryInstanceOf(currentAlias, KeyStore.PrivateKeyEntry.class)) {
					alias.add(currentAlias);
				}
			} else {
				alias.add(currentAlias);
			}
		}
		return alias;
	}

	/** {@inheritDoc} */
	@Override
	public void prepareSign(CertificadoGenerico certificado, String pass,
			Activity activity, CallBackString callBackString) throws Exception {
		// Preparing to sign is the same as logging in: it loads and caches the keystore and
		// returns the encoded certificate.
		login(certificado, pass, activity, callBackString);
	}

	/** {@inheritDoc} */
	@Override
	public void sign(CertificadoGenerico certificado, String pass,
			byte[] toSign, Activity activity, CallBackBytes callBackBytes)
			throws Exception {
		// The keystore comes from the cache filled by login.
		KeyStore ks = certificado.getKs();
		byte[] resultSign = signKS(ks, pass, toSign);
		callBackBytes.execute(resultSign);
	}
	
	/**
	 * Firma usando un keystore.
	 */
	public static byte[] signKS(KeyStore ks, String pass, byte[] toSign) {
		
		byte[] result = null;
		try {
			String alias = getAlias(ks, true);
			PrivateKey privKey = (PrivateKey) ks.getKey(alias, pass.toCharArray());
			result = SignUtil.signKs(privKey, toSign);
		}
		catch (Exception e) {
			Log.e("TEST","Exception en sign de util");
			e.printStackTrace();
			throw new UnsupportedOperationException(e.getMessage());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void login(CertificadoGenerico certificado, String pass,
			Activity activity, CallBackString callBackString) throws Exception {		
		// The keystore is opened only on the first call; later calls reuse the cached one and do
		// not check pass again.
		if (certificado.getKs() == null) {
			KeyStore ks = loadKS(certificado.getFile(), pass);
			certificado.setKs(ks);
		}
		
		String resultado = login(certificado.getKs());		
		callBackString.execute(resultado);
	}
}
