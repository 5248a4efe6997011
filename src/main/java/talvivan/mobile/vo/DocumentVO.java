package talvivan.mobile.vo;

import org.talvivan.client.sign.Policy;
import org.talvivan.client.sign.TypeFile;
import org.talvivan.client.sign.TypeFormatSign;

/**
 * Documento a firmar. Representa los parametros necesarios para firmar un documento.
 *
 */
public class DocumentVO {

	/**
	 * Nombre de fichero
	 */
	private String filename;
	/**
	 * contenido para firmar
	 */
	private byte[] dataToSign;
	/**
	 * tipo de archivo
	 */
	private TypeFile typeFile;
	/**
	 * tipo de formato de firma
	 */
	private TypeFormatSign typeFormatSign;
	/**
	 * politica a aplicar
	 */
	Policy policy;
	
	
	/**
	 * Only the name, content and file type are set here. The signature format and the policy stay
	 * null until their setters are called.
	 */
	public DocumentVO(String filename, byte[] dataToSign, TypeFile typeFile) {
		this.filename = filename;
		this.dataToSign = dataToSign;
		this.typeFile = typeFile;
	}
	
	
	
	public TypeFormatSign getTypeFormatSign() {
		return typeFormatSign;
	}



	public void setTypeFormatSign(TypeFormatSign typeFormatSign) {
		this.typeFormatSign = typeFormatSign;
	}



	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	/**
	 * Returns the stored array itself, so changes made by the caller alter the content to be
	 * signed.
	 */
	public byte[] getDataToSign() {
		return dataToSign;
	}
	public void setDataToSign(byte[] dataToSign) {
		this.dataToSign = dataToSign;
	}
	public TypeFile getTypeFile() {
		return typeFile;
	}
	public void setTypeFile(TypeFile typeFile) {
		this.typeFile = typeFile;
	}



	public Policy getPolicy() {
		return policy;
	}



	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
	
	
}
