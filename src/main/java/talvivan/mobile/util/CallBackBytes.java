/*
 * Callback that receives either a failure code or a byte result.
 */
package talvivan.mobile.util;

public interface CallBackBytes {
	
	void fail(String codigo);
	
	void execute(byte[] result) throws Exception;

}
