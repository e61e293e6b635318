/*
 * Checks Security.verifyPurchase against freshly generated RSA key pairs. A purchase signed with
 * SHA1withRSA must verify with the signing key's Base64 public key. It must fail for altered data,
 * another key, empty inputs and malformed key or signature text.
 */
package com.bravilor.util;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * This is sample purchase JSON, and replacing sku with sku2 gives the altered copy that must
     * fail.
     */
    static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"sku\",\"purchaseState\":0}";

    private static String publicKey(KeyPair keys) {
        // getEncoded gives the X.509 form that verifyPurchase decodes with X509EncodedKeySpec.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // The signer uses the same algorithm and UTF-8 bytes as the verifier, so a matching key,
        // data and signature verify.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    public void onlyAPurchaseSignedWithTheStoreKeyVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair store = generator.generateKeyPair();
        // The second pair gives a valid key that did not make the signature.
        KeyPair other = generator.generateKeyPair();
        String signature = sign(store, PURCHASE);

        assertTrue(Security.verifyPurchase(publicKey(store), PURCHASE, signature));
        assertFalse("altered data", Security.verifyPurchase(publicKey(store), PURCHASE.replace("sku", "sku2"), signature));
        assertFalse("another key", Security.verifyPurchase(publicKey(other), PURCHASE, signature));
        assertFalse("empty key", Security.verifyPurchase("", PURCHASE, signature));
        assertFalse("empty signature", Security.verifyPurchase(publicKey(store), PURCHASE, ""));
        // The asterisk is not a Base64 character, so decoding throws, and verifyPurchase catches
        // the exception and returns false.
        assertFalse("malformed signature", Security.verifyPurchase(publicKey(store), PURCHASE, "not*base64"));
        // This text is not a usable X.509 key, so decoding or key generation throws, and the
        // caught exception gives false.
        assertFalse("malformed key", Security.verifyPurchase("Paste_Base64_encoded_key_here", PURCHASE, signature));
    }
}
