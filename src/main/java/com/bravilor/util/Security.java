package com.bravilor.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature the store puts on a purchase.
 */
public class Security
{
	private static final String TAG = "Security";
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * True only when signature (Base64) is the RSA signature of signedData made with the private half
	 * of base64PublicKey (a Base64 X.509 key). Anything empty, undecodable or wrong gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
		{
			Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try
		{
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				Log.e(TAG, "Purchase verification failed: signature does not match data.");
				return false;
			}
			return true;
		}
		catch (IllegalArgumentException | GeneralSecurityException e)
		{
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
