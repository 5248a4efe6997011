package talvivan.mobile.handler;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import talvivan.mobile.handler.keychain.KeychainHandler;
import talvivan.mobile.handler.p12.P12Handler;
import talvivan.mobile.util.CallBackBytes;
import talvivan.mobile.util.CallBackString;
import talvivan.mobile.vo.CertificadoGenerico;

/**
 * Handler dedicado a agrupar el comportamiento de cargar y firmar de diferentes clases de certificados
 */
public abstract class CertificateHandler {
	
	/**
	 * Método que carga todos los certificados con independencia de su origen
	 * 
	 * @param activity actividad activa (necesaria para ciertos orígenes)
	 * @param useKeychain si se añaden los certificados del keychain
	 * @return lista de certificados soportados
	 */
	public static List<CertificadoGenerico> loadAll(Activity activity, boolean useKeychain){
		//lista de certificados que se va cargando en este proceso
		List<CertificadoGenerico> list = new ArrayList<CertificadoGenerico>();
		
		//procesamos en función de soporte de keystore.
		P12Handler p12Handler = new P12Handler();
		// P12 certificates are added first, so they always come before keychain entries in the
		// returned list.
		if (p12Handler.isSupported()){
			//cargar desde P12
			list.addAll(p12Handler.loadCertificates(activity));
		} 
		
		// When useKeychain is false, the keychain is never even probed.
		if(useKeychain){
			//tendremos que añadir los certificados keychain
			KeychainHandler kcH = new KeychainHandler();
			if(kcH.isSupported()){
				//cargar desde keychain
				list.addAll(kcH.loadCertificates(activity));
			}
		}
		
		// The list is never null. It is empty when no source is supported or no certificates are
		// found.
		return list;
	}

	
	
	/**
	 * A throwaway handler is created only to run the support check.
	 */
	public static boolean isKeyChainSupported(){
		return new KeychainHandler().isSupported();
	}

	/**
	 * Método abstracto de carga. 
	 * @param activity actividad activa
	 * @return  lista de certificados
	 */	
	public abstract List<CertificadoGenerico> loadCertificates(Activity activity);
	
	
	/**
	 * Método de login
	 */
	public abstract void login(CertificadoGenerico cert,
			String pswd, Activity activity, CallBackString callback) throws Exception;

	/**
	 * Método de preparación de firma
	 */
	public abstract void prepareSign(CertificadoGenerico cert, String pswd,
			Activity activity, CallBackString callback)throws Exception;

	/**
	 * Método de firma
	 */
	public abstract void sign(CertificadoGenerico cert, String pswd,
			byte[] bytes, Activity activity, CallBackBytes callback)throws Exception;

	/**
	 * Indica si require introducir un password en login y firma.
	 * @return true si requiere un password a introducir
	 */
	public abstract boolean isRequirePass();
	
	/**
	 * Indica si este origen de certificados está soportado.
	 * @return true si está soportado.
	 */
	public abstract boolean isSupported();
	



}
