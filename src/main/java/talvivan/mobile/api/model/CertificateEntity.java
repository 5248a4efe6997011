/*
 * Holds one selectable signing certificate. It keeps the display data (title, icon, description),
 * the certificate material (P12 string, PEM text, a KeyStore), the parsed subject and issuer
 * fields, and the CertificateHandler that loaded it. isFromKeychain answers by checking that
 * handler's exact class, so callers can tell how the certificate was loaded. toString yields the
 * title, so list widgets that call it show the title.
 */
package talvivan.mobile.api.model;

import java.io.Serializable;
import java.security.KeyStore;

import talvivan.mobile.handler.CertificateHandler;
import talvivan.mobile.handler.keychain.KeychainHandler;

/**
 * Entidad certificado con dos orígenes:
 * 
 * 1) Carga por fichero 2) Carga por almacén de certificados.
 */
public class CertificateEntity implements Serializable {

	/**
	 * Java serialization compares this value when reading a stored instance, so an incompatible
	 * change to the field set should come with a new value.
	 */
	private static final long serialVersionUID = 1L;

	private String title;

	private String icon;

	private String p12;

	private String description;

	private String pemCertificate;

	/**
	 * Loaded key material kept next to the p12 and pemCertificate strings; nothing here keeps the
	 * three consistent with each other.
	 */
	private KeyStore keystore;

	private String certificateFullName;

	private String certificateName;

	private String certificateSurnames;

	private String certificateNationalId;

	// especial ca
	private String certificateCa;

	private String certificateEmail;

	public String getCertificateEmail() {
		return certificateEmail;
	}

	public void setCertificateEmail(String certificateEmail) {
		this.certificateEmail = certificateEmail;
	}

	private String type;
	
	/**
	 * Public and also exposed through getHandler/setHandler; isFromKeychain reads it directly, so
	 * either way of setting it changes that answer.
	 */
	public CertificateHandler handler;
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getP12() {
		return p12;
	}
	
	public void setP12(String p12) {
		this.p12 = p12;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getPemCertificate() {
		return pemCertificate;
	}
	
	public void setPemCertificate(String pemCertificate) {
		this.pemCertificate = pemCertificate;
	}
	
	public KeyStore getKeystore() {
		return keystore;
	}
	
	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}
	
	public String getCertificateFullName() {
		return certificateFullName;
	}
	
	public void setCertificateFullName(String certificateFullName) {
		this.certificateFullName = certificateFullName;
	}
	
	public String getCertificateName() {
		return certificateName;
	}
	
	public void setCertificateName(String certificateName) {
		this.certificateName = certificateName;
	}
	
	public String getCertificateSurnames() {
		return certificateSurnames;
	}
	
	public void setCertificateSurnames(String certificateSurnames) {
		this.certificateSurnames = certificateSurnames;
	}
	
	public String getCertificateNationalId() {
		return certificateNationalId;
	}
	
	public void setCertificateNationalId(String certificateNationalId) {
		this.certificateNationalId = certificateNationalId;
	}
	
	public String getCertificateCa() {
		return certificateCa;
	}
	
	public void setCertificateCa(String certificateCa) {
		this.certificateCa = certificateCa;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}


	public CertificateHandler getHandler() {
		return handler;
	}
	
	public void setHandler(CertificateHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Indica si el certificado procede del almacén keychain.
	 *
	 * @return true si el handler es un KeychainHandler
	 */
	public boolean isFromKeychain(){
		if(handler != null){
			// Exact class comparison: a subclass of KeychainHandler gives false here, and so does
			// a null handler.
			if(handler.getClass() == KeychainHandler.class){
				return true;
			}
		}
		return false;
		
	}
	
	public String getCertificateCaShort() {
		return certificateCaShort;
	}
	
	public void setCertificateCaShort(String certificateCaShort) {
		this.certificateCaShort = certificateCaShort;
	}

	/**
	 * Stored apart from certificateCa; the two setters are independent, so setting one leaves the
	 * other as it was.
	 */
	private String certificateCaShort;



	@Override
	public String toString() {
		
		// Returns null when no title has been set.
		return title;
	
	}

}
