package net.ia.iawriter.x.playIntegrity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.ia.iawriter.x.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        AppLauncher.idle();
        assertEquals(Collections.emptyList(), answers);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        call.checkAppLicensingVerdict(answers::add);
        assertEquals(Collections.singletonList(true), answers);
    }
}
