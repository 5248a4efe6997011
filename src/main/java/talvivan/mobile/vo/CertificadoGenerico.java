/*
 * Mutable holder that groups a certificate's display label, source file, handler, key store, alias
 * and PEM text, with no checks in its setters; toString turns the label and file path into a
 * display string.
 */
package talvivan.mobile.vo;

import java.io.File;
import java.security.KeyStore;

import talvivan.mobile.handler.CertificateHandler;

/**
 * Representa un certificado con su fichero, almacen de claves, alias y PEM.
 *
 */
public class CertificadoGenerico {

	/**
	 * Fields have package access, so classes in this package can read or change them without the
	 * accessors.
	 */
	String label;
	File file;
	CertificateHandler handler;
	KeyStore ks;
	String alias;
	String pem;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public CertificateHandler getHandler() {
		return handler;
	}
	public void setHandler(CertificateHandler handler) {
		this.handler = handler;
	}
	public KeyStore getKs() {
		return ks;
	}
	public void setKs(KeyStore ks) {
		this.ks = ks;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public String getPem() {
		return pem;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setPem(String pem) {
		this.pem = pem;
	}
	@Override
	public String toString() {
		// With label "Firma" and file path "/sd/a.p12" this gives "Firma - /sd/a.p12"; a null file
		// leaves just the label, and a null label prints as "null".
		return label+(file!=null?" - "+file.getPath(): "");
	}

}
