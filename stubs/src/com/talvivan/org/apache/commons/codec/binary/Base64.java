// Stand-in for the codec the app imports: commons-codec's Base64 under this name, plus
// encodeBase64byteToString.
package com.talvivan.org.apache.commons.codec.binary;

public class Base64 extends org.apache.commons.codec.binary.Base64 {

	public Base64(boolean urlSafe) {
		super(urlSafe);
	}

	/** The Base64 text of the bytes, on one line. */
	public static String encodeBase64byteToString(byte[] data) {
		return encodeBase64String(data);
	}
}
