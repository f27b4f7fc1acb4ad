/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding under a fixed class-level key, then
 * Base64-encodes and URL-encodes the ciphertext. The decrypt method peels those layers off in
 * reverse order, so its input must come from the encrypt method or be built the same way.
 */
package jp.co.NorlaRa;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;

import net.iharder.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/***********************************************/
// アプリ内Referrer暗号化クラス
/***********************************************/
public class CARMCipher {

	// Nortification KeyByte
	private static final byte ENCKEYBYTE[] = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
											  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
											  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
											  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
	
	public static String getStrEncAES(String decStr) throws Exception{
		// Null or empty input is refused with a checked exception before any cipher work is done.
		if(decStr == null || decStr.length() == 0){
			throw new Exception("getStrAES:decStr is null or empty");
		}
		// getBytes() with no argument uses the platform default charset, and so does new String on
		// the decrypt side, so both ends need the same default to round-trip text.
		byte[] decByte = decStr.getBytes();
		SecretKeySpec sKey = new SecretKeySpec(ENCKEYBYTE, "AES");
		Cipher cipher =Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, sKey);
		byte[] encByte = cipher.doFinal(decByte);
		return URLEncoder.encode(Base64.encodeBytes(encByte),"UTF-8");
	}
	
	public static String getStrDecAES(String encStr) throws Exception{
		// The outermost layer comes off first: URL-decode, then Base64-decode, then AES-decrypt.
		byte[] encByte = Base64.decode(URLDecoder.decode(encStr,"UTF-8"));
		Key sKey = new SecretKeySpec(ENCKEYBYTE, "AES");
		Cipher cipher =Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, sKey);
		byte[] decByte = cipher.doFinal(encByte);
		return new String(decByte);
	}
}
