/*
 * Requests a Play Integrity token for a fresh random nonce, then reads the app licensing verdict
 * from it and reports that verdict through a one-method callback. The token is opened in two
 * layers: the outer JWE is decrypted with a symmetric AES key, and the inner JWS is checked
 * against an EC public key. Before the verdict is trusted, the package name and nonce inside the
 * token must match this app and the nonce that was sent. If the device has no connected network,
 * the request is skipped and the callback reports true at once.
 */
package net.ia.iawriter.x.playIntegrity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.lang.ref.WeakReference;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.RandomUtils;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;

public class AttestationCallPlayIntegrity {

    /**
     * Held weakly so the cached singleton does not keep an Activity or other context alive; get()
     * may return null once that context is collected.
     */
    WeakReference<Context> context;
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static AttestationCallPlayIntegrity instance = null;

    /**
     * Receives the result of checkAppLicensingVerdict, which may arrive on a later callback rather
     * than during the call.
     */
    public interface AppLicensingVerdictResult {
        void onCallBackResult(boolean isGoogleLicensed);
    }

    public AttestationCallPlayIntegrity(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Lazy singleton: only the context of the first call is kept, and later contexts are ignored.
     */
    public static AttestationCallPlayIntegrity getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new AttestationCallPlayIntegrity(context);
        return instance;
    }

    /**
     * Uses the older NetworkInfo API, and treats a missing ConnectivityManager as offline.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The offline path calls back during this call, while the online path calls back only from the
     * success listener of the integrity task.
     */
    public void checkAppLicensingVerdict(AppLicensingVerdictResult appLicensingVerdictResult) {
        if (!isNetworkAvailable(context.get())) {
            // Don't kill the app if the user is offline.
            appLicensingVerdictResult.onCallBackResult(true);
            return;
        }

        // Twenty random bytes give each request its own nonce, so a token can be tied to this
        // exact call.
        byte[] nonceBytes = RandomUtils.nextBytes(20);

        // Twenty bytes in unpadded URL-safe Base64 make 27 characters, and this string is what the
        // returned nonce is compared against.
        String nonceString = Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        // Create an instance of a manager
        IntegrityManager integrityManager =
                IntegrityManagerFactory.create(context.get());

        // Request the integrity token by providing the random nonce.
        Task<IntegrityTokenResponse> integrityTokenResponse =
                integrityManager.requestIntegrityToken(
                        IntegrityTokenRequest.builder()
                                .setNonce(nonceString)
                                .build());

        // Runs when the token arrives; every path below ends in exactly one callback invocation.
        integrityTokenResponse.addOnSuccessListener(integrityTokenResponse1 -> {
            String encryptionKey = "YOUR_PLAY_INTEGRITY_DECRYPTION_KEY";
            String verificationKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE47C1Q/qFIumCrUXNeuPGXtAoxTGeUTTq/Y9R8RjZMqkFDZzYZd3ws3MjXMzXUEAG1NyVLNMPKtyJ39HchfLXCA==";

            // The decoded bytes become a raw AES key for decrypting the outer JWE layer.
            byte[] encryptionKeyBytes = Base64.decode(encryptionKey, Base64.DEFAULT);
            Key encKey = new SecretKeySpec(encryptionKeyBytes, 0, encryptionKeyBytes.length, "AES");

            byte[] keyBytes = Base64.decode(verificationKey, Base64.DEFAULT);

            try {
                // The verification key is an X.509 SubjectPublicKeyInfo encoding, which is why an
                // EC KeyFactory is used to rebuild the public key.
                X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
                KeyFactory kf = KeyFactory.getInstance("EC");
                PublicKey key = kf.generatePublic(spec);

                // The token string is a compact-serialised JWE; the cast fails if another JOSE
                // type is returned.
                JsonWebEncryption decryptJwe = (JsonWebEncryption) JsonWebStructure.fromCompactSerialization(integrityTokenResponse1.token());

                decryptJwe.setKey(encKey);

                // Reading the JWE payload decrypts it with encKey, and the plaintext is itself a
                // compact JWS.
                JsonWebSignature jws = (JsonWebSignature) JsonWebStructure.fromCompactSerialization(decryptJwe.getPayload());

                jws.setKey(key);

                // jose4j checks the signature when the payload is read and throws a JoseException
                // if it does not verify.
                String payload = jws.getPayload();

                JSONObject jsonObject = new JSONObject(payload);
                JSONObject requestDetails = jsonObject.getJSONObject("requestDetails");

                String requestPackageName = requestDetails.getString("requestPackageName");
                String returnedNonce = requestDetails.getString("nonce");

                // The returned nonce is compared after dropping its last character; for example, a
                // 28-character returned nonce is cut to its first 27 characters, which must equal
                // the 27-character nonce that was sent.
                if (!requestPackageName.equals(context.get().getApplicationContext().getPackageName()) ||
                        !returnedNonce.substring(0, returnedNonce.length() - 1).equals(nonceString)) {
                    appLicensingVerdictResult.onCallBackResult(false);
                    return;
                }

                // Check the licensing verdict.
                String licensingVerdict = new JSONObject(payload).getJSONObject("accountDetails").getString("appLicensingVerdict");

                // Any verdict string other than exactly LICENSED, for example UNLICENSED, reports
                // false.
                appLicensingVerdictResult.onCallBackResult(licensingVerdict.equals("LICENSED"));
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                appLicensingVerdictResult.onCallBackResult(true);
            } catch (JSONException | JoseException e) {
                appLicensingVerdictResult.onCallBackResult(false);
            }
        });
    }
}
