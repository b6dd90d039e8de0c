/*
 * Tests the Play Integrity licence check in `AttestationCallPlayIntegrity` and what happens at app
 * start. The first test calls the check directly, once online and once with the network switched
 * to disconnected. The second swaps `IntegrityManagerFactory.create` for a shadow that records the
 * token request and answers with a fixed token. That lets the test see that launching the app
 * sends a request with a nonce and that the refusal kills the process.
 */
package net.ia.iawriter.x.playIntegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import net.ia.iawriter.x.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenceVerdictJobTest {

    @Test
    public void offlineAnswersTrueAndOnlineNeverAnswersLicensedWithoutPlay() {
        Activity activity = AppLauncher.<Activity>launch().get();
        AttestationCallPlayIntegrity call = AttestationCallPlayIntegrity.getInstance(activity);
        List<Boolean> answers = new ArrayList<>();

        // Online (Robolectric's default network): Play Store is not installed here, so the
        // integrity request fails and no answer comes.
        call.checkAppLicensingVerdict(answers::add);
        // Lets the failing integrity request settle, so the empty list shows that no callback ran
        // at all.
        AppLauncher.idle();
        assertEquals(Collections.emptyList(), answers);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network disconnected, which sends the check down its offline path.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        call.checkAppLicensingVerdict(answers::add);
        // No idle is needed: the offline answer arrives synchronously, inside the call.
        assertEquals(Collections.singletonList(true), answers);
    }

    /**
     * `instrumentedPackages` makes Robolectric instrument the Play integrity library, which its
     * shadows otherwise would not reach.
     */
    @Test
    @Config(shadows = RefusingIntegrityManagerFactory.class,
            instrumentedPackages = "com.google.android.play.core.integrity")
    public void theStartAsksForTheVerdictAndARefusalEndsTheApp() {
        // The launch alone triggers the verdict request, with no call from the test.
        AppLauncher.launch();

        assertNotNull(RefusingIntegrityManagerFactory.request.nonce());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The test's fake for Play's integrity manager: it answers every request with a token that
     * was not made for this app (no licence), so the app's check answers false.
     */
    @Implements(IntegrityManagerFactory.class)
    public static class RefusingIntegrityManagerFactory {
        /**
         * Static because the shadowed `create` is static; it is written on each request and is not
         * reset between tests.
         */
        static IntegrityTokenRequest request;

        @Implementation
        protected static IntegrityManager create(Context context) {
            // `IntegrityManager` is built as a lambda over its token-request method, returning an
            // already-completed task.
            return tokenRequest -> {
                request = tokenRequest;
                return Tasks.forResult(new IntegrityTokenResponse() {
                    @Override
                    public Task<Integer> showDialog(Activity activity, int code) {
                        // Reports a dialog result of 0 without showing anything.
                        return Tasks.forResult(0);
                    }

                    @Override
                    public String token() {
                        // The same fixed token string is returned for every request.
                        return "eyJhbGciOiJkaXIiLCJlbmMiOiJBMjU2R0NNIn0..bm9uY2U.dW5saWNlbnNlZA.dGFn";
                    }
                });
            };
        }
    }
}
