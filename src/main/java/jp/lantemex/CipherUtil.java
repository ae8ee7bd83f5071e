/*
 * Turns raw bytes into a 16-byte AES key and runs whole buffers through javax.crypto Cipher
 * objects requested as plain AES; decrypt reverses encrypt only with a key built from the same
 * bytes.
 */
package jp.lantemex;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

	// AES暗号化・復号化に使用する鍵の生成
	public static Key toAesKey(byte[] b){
		// The key is always 16 bytes: longer input is cut after byte 16 and shorter input is
		// zero-padded, so 10 bytes get 6 trailing zeros.
		byte[] keyByte = new byte[16];
		for(int i=0; i<16; i++){
			keyByte[i] = (byte)0;
			if( i < b.length ){
				keyByte[i] = b[i];
			}
		}
		return new SecretKeySpec(keyByte, "AES");
	}

	// AES暗号化
	public static byte[] encrypt(byte[] b, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		// Each call creates a new Cipher, so no cipher state is shared between calls.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE,key);
		return cipher.doFinal(b);
	}

	// AES復号化
	public static byte[] decrypt(byte[] b, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE,key);
		return cipher.doFinal(b);
	}

}
