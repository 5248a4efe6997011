/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package talvivan.mobile.util;

public class InvalidPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

}
