package app.billing;

import android.text.TextUtils;
import android.util.Base64;

import app.core.AppLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a Play purchase: its original JSON must carry a valid SHA1withRSA signature of the app's key. */
public class SignatureVerifier {

    /**
     * @param base64PublicKey the app's Play licence key (X.509, base64)
     * @param signedData      Purchase.getOriginalJson()
     * @param signature       Purchase.getSignature() (base64)
     * @return true only when the signature verifies
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }
}
