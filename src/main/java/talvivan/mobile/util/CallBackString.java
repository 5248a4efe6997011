/*
 * Callback that receives either a failure code or a string result.
 */
package talvivan.mobile.util;

public interface CallBackString {
	
	void fail(String codigo);
	
	void execute(String result) throws Exception;

}
