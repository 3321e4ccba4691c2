/*
 * Signs text: decodes a Base64 PKCS#8 DSA private key, signs the text's UTF-8 bytes with
 * SHA256withDSA, and returns the signature in Base64.
 */
package cn.galdarix.tv.vstoresubclient.api;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 请求签名 vsign：DSA 私钥(Base64 PKCS#8)对文本签名，返回 Base64
 *
 */
public class Dsa {

	/**
	 * Bad Base64, a key that is not DSA or a missing algorithm all surface as exceptions to the
	 * caller. DSA signing is randomized, so the same text gives a different signature on each
	 * call.
	 */
	public static String sign(String text, String key) throws Exception {
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
		PrivateKey privateKey = KeyFactory.getInstance("DSA").generatePrivate(keySpec);
		Signature signature = Signature.getInstance("SHA256withDSA");
		signature.initSign(privateKey);
		signature.update(text.getBytes("UTF-8"));
		// NO_WRAP keeps the Base64 output on one line, with no line breaks.
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

}
