package talvivan.mobile.network;

/**
 * Interfaz de callback.
 *
 * @param <H> tipo de respuesta
 */
public interface CallbackInterface <H extends BaseResponse>  {
	
	 /**
     * Metodo a llamar cuando se completa la operación de lanzar una llamada a un servicio REST.
     * @param result
     *    Respuesta.
     */
    void onRequestCompleted(H result);
}
