/*
 * Checks that purchase data was signed with the private half of an RSA public key, supplied as
 * Base64 X.509 encoding, using a Base64 signature and SHA1withRSA. verifyPurchase is the entry
 * point: it rejects empty inputs, decodes the key, then verifies.
 */
package IAP;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    /**
     * Flag 0 is Base64.DEFAULT. A key that decodes but is not a valid X.509 RSA key becomes an
     * IOException; a missing RSA algorithm becomes a RuntimeException.
     */
    public static PublicKey decodePublicKey(String key) throws IOException {
        try {
            byte[] decoded = Base64.decode(key, 0);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidKeySpecException ex) {
            String errorMsg = "Invalid key specification: " + ex;
            throw new IOException(errorMsg);
        }
    }

    /**
     * Returns false for a signature that is not valid Base64, a key rejected by initVerify, a
     * malformed signature, or a mismatch. The signed data is hashed as bytes in the platform
     * default charset.
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signatureStr) {
        Signature signature;

        byte[] decoded;
        try {
            decoded = Base64.decode(signatureStr, 0);
        } catch (IllegalArgumentException ex) {
            return false;
        }

        try {
            signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(signedData.getBytes());
            if (!signature.verify(decoded)) {
                return false;
            }

            return true;
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidKeyException ex) {

        } catch (SignatureException ex) {

        }

        return false;
    }

    /**
     * A null or empty value for any argument returns false before the key is decoded.
     */
    public static boolean verifyPurchase(String base64Key, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey publicKey = SignatureVerifier.decodePublicKey(base64Key);
        return SignatureVerifier.verifySignature(publicKey, signedData, signature);
    }
}
