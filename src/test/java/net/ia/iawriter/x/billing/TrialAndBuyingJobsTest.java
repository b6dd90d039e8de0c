/*
 * Robolectric tests for the trial and buying rules seen from the library screen: each test sets
 * the install times relative to now, launches the library through AppLauncher, and checks the
 * cloud rows' icons, the buy label and which activity a tap starts. The purchase tests build
 * BuyDialog from the intent the library started, since Robolectric only records that intent, and
 * hand its result back to the library. BillingClient's test switches are static, so storeBack
 * clears store unavailability after every test.
 */
package net.ia.iawriter.x.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.dropbox.core.android.AuthActivity;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.buyDialog.BuyDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The trial and buying from the library: the gates in the trial, after it and once paid. */
@RunWith(RobolectricTestRunner.class)
public class TrialAndBuyingJobsTest {

    /**
     * One day in milliseconds, used to place the install time a whole number of days before now.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Its file manager gives the expected icon resource ids for each file-system id ("dropbox",
     * "drive").
     */
    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();

    @After
    public void storeBack() {
        // Unavailability is set on the class, not on a client instance, so without this reset one
        // test's setting would carry into the next.
        BillingClient.testSetBillingUnavailable(false);
    }

    /** Starts the app as installed that many days ago. */
    private ActivityController<Activity> launchInstalledDaysAgo(int days) {
        // days * DAY is computed as a long because DAY is a long; 31 days is 2,678,400,000 ms,
        // which would overflow an int.
        long installed = System.currentTimeMillis() - days * DAY;
        // Both times are equal, so the library sees a fresh install rather than an update of an
        // older install.
        AppLauncher.installed(installed, installed);
        return AppLauncher.launch();
    }

    private ListView rows(ActivityController<Activity> library) {
        return library.get().findViewById(R.id.fs_list);
    }

    /**
     * Only the attached child views are searched, so a row scrolled out of view is not found. The
     * result is the drawable's source resource id, which can be compared with getIcon or
     * getGrayIcon.
     */
    private int iconOf(ListView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppLauncher.texts(rows.getChildAt(i)).contains(name)) {
                ImageView icon = rows.getChildAt(i).findViewById(R.id.fs_icon);
                return shadowOf(icon.getDrawable()).getCreatedFromResId();
            }
        }
        // The message is the row name that matched no child, which shows which lookup failed.
        throw new AssertionError(name);
    }

    private List<String> screen(Activity activity) {
        return AppLauncher.texts(activity.getWindow().getDecorView());
    }

    private void assertDropboxLinkStarts(Activity library) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks
        // the next activity started.
        Intent next = shadowOf(library).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void inTheTrialTheCloudRowsOpenTheirFileSystem() {
        // 29 days is inside the trial and 31 days is past it, as the tests below expect.
        ActivityController<Activity> library = launchInstalledDaysAgo(29);
        assertEquals(app.mFileManager.getFs("dropbox").getIcon(), iconOf(rows(library), "Dropbox"));
        assertFalse(screen(library.get()).contains(app.getString(R.string.buy_the_app)));
        AppLauncher.clickRow(rows(library), "Dropbox");
        assertDropboxLinkStarts(library.get());
    }

    @Test
    public void afterTheTrialCloudRowsAndGatedActionsOpenBuyDialog() throws Exception {
        ActivityController<Activity> library = launchInstalledDaysAgo(31);
        ShadowActivity shadow = shadowOf(library.get());
        // After the trial the cloud rows show the grey icon instead of the full one.
        assertEquals(app.mFileManager.getFs("drive").getGrayIcon(), iconOf(rows(library), "Google Drive"));
        for (String row : new String[]{"Dropbox", "Google Drive"}) {
            AppLauncher.clickRow(rows(library), row);
            // The buy dialog is started for a result so that a purchase can return to the library,
            // as in the next test.
            Intent buy = shadow.getNextStartedActivityForResult().intent;
            assertEquals(BuyDialog.class.getName(), buy.getComponent().getClassName());
            // The fsId extra names the file system whose row was tapped.
            assertEquals(row.equals("Dropbox") ? "dropbox" : "drive", buy.getStringExtra("fsId"));
        }

        // The bottom sheet peeks with its label; opening it loads the products, then shows them.
        View label = library.get().findViewById(R.id.buy_app_label);
        assertTrue(screen(library.get()).contains(app.getString(R.string.buy_the_app)));
        label.performClick();
        // The progress bar shows before the looper idles, so the products load asynchronously and
        // are shown only after idle.
        assertEquals(View.VISIBLE, library.get().findViewById(R.id.progress_bar).getVisibility());
        AppLauncher.idle();
        assertTrue(screen(library.get()).toString(), screen(library.get()).contains("$19.99"));

        // New documents wait for the first payment.
        AppLauncher.clickRow(rows(library), "Documents");
        // Idling lets the Documents list load before the floating button is tapped.
        AppLauncher.idle();
        library.get().findViewById(R.id.fab).performClick();
        assertEquals(BuyDialog.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyDialogShowsTheProductsAndAPurchaseEntersTheFileSystemAsked() {
        ActivityController<Activity> library = launchInstalledDaysAgo(31);
        AppLauncher.clickRow(rows(library), "Dropbox");
        Intent buyIntent = shadowOf(library.get()).getNextStartedActivityForResult().intent;
        // The dialog is built from the intent the library recorded, so it sees the same fsId
        // extra.
        ActivityController<BuyDialog> buy = Robolectric.buildActivity(BuyDialog.class, buyIntent).setup();
        AppLauncher.idle();
        List<String> texts = screen(buy.get());
        assertTrue(texts.toString(), texts.containsAll(List.of("Buy the app", "$29.99",
                "Monthly subscription", "$1.99", "Yearly subscription", "$19.99")));

        // Nobody can pay through the store here: the dialog stays open.
        buy.get().findViewById(R.id.buy_app_button).performClick();
        AppLauncher.idle();
        // With no purchase in the stub, the buy button leaves the dialog open.
        assertFalse(buy.get().isFinishing());

        // A purchase made directly through the stub store completes the flow. The dialog then
        // finishes with RESULT_OK and returns the same intent object it was started with.
        BillingClient.testMakePurchase(BillingManager.PRODUCT_BUY_APP);
        AppLauncher.idle();
        assertTrue(buy.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(buy.get()).getResultCode());
        assertSame(buyIntent, shadowOf(buy.get()).getResultIntent());

        // Delivers the dialog's result to the library as Android would. The library then starts
        // the Dropbox link and restores the full icon.
        shadowOf(library.get()).receiveResult(buyIntent, Activity.RESULT_OK, buyIntent);
        assertDropboxLinkStarts(library.get());
        assertEquals(app.mFileManager.getFs("dropbox").getIcon(), iconOf(rows(library), "Dropbox"));
    }

    @Test
    public void aSubscriptionOpensTheCloudRowsAfterTheTrial() {
        // The subscription exists before launch, so the library sees it at start and shows no buy
        // label even though the trial is over.
        BillingClient.testMakePurchase(BillingManager.PRODUCT_MONTHLY);
        ActivityController<Activity> library = launchInstalledDaysAgo(31);
        assertFalse(screen(library.get()).contains(app.getString(R.string.buy_the_app)));
        AppLauncher.clickRow(rows(library), "Dropbox");
        assertDropboxLinkStarts(library.get());
    }

    @Test
    public void buyDialogShowsTheErrorWhenTheStoreIsAway() {
        // The store is made unavailable before launch, so the dialog hides its buy buttons and
        // shows the load error as its first text.
        BillingClient.testSetBillingUnavailable(true);
        ActivityController<Activity> library = launchInstalledDaysAgo(31);
        AppLauncher.clickRow(rows(library), "Google Drive");
        Intent buyIntent = shadowOf(library.get()).getNextStartedActivityForResult().intent;
        ActivityController<BuyDialog> buy = Robolectric.buildActivity(BuyDialog.class, buyIntent).setup();
        AppLauncher.idle();
        assertEquals(View.GONE, buy.get().findViewById(R.id.buy_buttons).getVisibility());
        assertTrue(screen(buy.get()).toString(),
                screen(buy.get()).get(0).startsWith("The purchase options could not be loaded"));
    }

    @Test
    public void anExistingUserStartsTheTrialFromTheBannerAfterTheTrial() {
        // First installed before the trial came, updated since.
        AppLauncher.installed(Instant.parse("2020-06-01T00:00:00Z").toEpochMilli(), System.currentTimeMillis() - DAY);
        ActivityController<Activity> library = AppLauncher.launch();
        // Two seconds of main-looper time pass before the banner is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = library.get().getWindow().getDecorView();
        assertTrue(AppLauncher.texts(root).toString(), AppLauncher.texts(root).contains(app.getString(R.string.banner_existing_user_text)));

        // Starting the trial from the banner shows the full TRIAL_DAYS remaining and opens the
        // cloud rows.
        AppLauncher.clickText(root, app.getString(R.string.banner_start_trial));
        assertTrue(AppLauncher.texts(root).toString(),
                AppLauncher.texts(root).contains(app.getString(R.string.trial_remaining, BillingManager.TRIAL_DAYS)));
        AppLauncher.clickRow(rows(library), "Dropbox");
        assertDropboxLinkStarts(library.get());
    }

    @Test
    public void trialBannersShowAndDismissAndBuyOpensBuyDialog() {
        // Installed one hour ago, so the whole trial is still left and the welcome banner applies.
        long installed = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        AppLauncher.installed(installed, installed);
        ActivityController<Activity> library = AppLauncher.launch();
        View root = library.get().getWindow().getDecorView();
        String welcome = app.getString(R.string.banner_new_user_text);
        String daysLeft = app.getString(R.string.trial_remaining, BillingManager.TRIAL_DAYS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppLauncher.texts(root).toString(), AppLauncher.texts(root).contains(welcome));

        // "Got it" replaces the welcome banner with the days-left banner, and that banner has its
        // own buy and dismiss actions.
        AppLauncher.clickText(root, app.getString(R.string.banner_got_it));
        assertFalse(AppLauncher.texts(root).contains(welcome));
        assertTrue(AppLauncher.texts(root).toString(), AppLauncher.texts(root).contains(daysLeft));
        AppLauncher.clickText(root, app.getString(R.string.buy_the_app));
        assertEquals(BuyDialog.class.getName(),
                shadowOf(library.get()).getNextStartedActivity().getComponent().getClassName());
        AppLauncher.clickText(root, app.getString(R.string.banner_dismiss));
        assertFalse(AppLauncher.texts(root).contains(daysLeft));
    }
}
