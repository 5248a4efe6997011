/*
 * Encrypts bytes with AES in CBC mode with PKCS5 padding, using the default-charset bytes of the
 * key and IV strings as they are.
 */
package talvivan.mobile.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
	
public static byte[] encrypt(String sKey, String sInitialVector, byte[] dataToEncrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
        // The key must encode to 16, 24 or 32 bytes, or init throws InvalidKeyException.
        byte[] key = sKey.getBytes();

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // The IV must encode to exactly 16 bytes, which is the AES block size.
        byte[] initialVector = sInitialVector.getBytes();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);

        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);

        // Padding always adds 1 to 16 bytes, so 20 input bytes give 32 and 16 give 32.
        return cipher.doFinal(dataToEncrypt);
}
}
