/*
 * Null-tolerant string checks, and cutting text at the last separator.
 */
package talvivan.mobile.util;

/**
 * Utilidades de texto.
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		// Whitespace counts as content, so " " is not empty.
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Texto anterior a la ultima aparicion del separador, e.g. "a.b.p12" y "." dan "a.b". Sin
	 * separador se devuelve el texto entero.
	 */
	public static String substringBeforeLast(String str, String separator) {
		// Null or empty text, and an empty separator, come back unchanged. For example, "ana.p12"
		// with "." gives lastIndexOf 3 and returns "ana".
		if (isEmpty(str) || isEmpty(separator)) {
			return str;
		}
		int pos = str.lastIndexOf(separator);
		return pos == -1 ? str : str.substring(0, pos);
	}
}
