/*
 * Drives the settings screen as a user would, reaching it through `AppLauncher` from an open
 * document. The helpers click a preference, answer its dialog or menu, then call
 * `AppLauncher.idle()` so listeners and queued work run before assertions. Each test then checks
 * the effect where other code reads it: the preference tree's keys, the shared preferences,
 * started intents, the editor's views and the library's order. Purchases, if any, are made before
 * the settings open, so the screen is built with them in place.
 */
package net.ia.iawriter.x.preferences;

import static net.ia.iawriter.x.AppLauncher.clickPreference;
import static net.ia.iawriter.x.AppLauncher.openDocument;
import static net.ia.iawriter.x.AppLauncher.openSettings;
import static net.ia.iawriter.x.AppLauncher.settingsFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.utilities.KickstarterNagActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen, reached from the app's start: the Documents row, a document, the editor's
 * Settings item.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Taps a list entry and picks the value in its dialog. */
    private static void choose(Activity settings, String key, String value) {
        // Opening the entry first is required, because the value is picked from the dialog this
        // click shows.
        clickPreference(settings, key);
        // `findIndexOfValue` returns -1 for a value that is not among the entry values.
        int index = ((ListPreference) settingsFragment(settings).findPreference(key)).findIndexOfValue(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // Lets the preference's change handling run before the caller checks its effect.
        AppLauncher.idle();
    }

    private static List<String> keys(Activity settings) {
        // Starts a depth-first walk from the fragment's root screen.
        return keys(settingsFragment(settings).getPreferenceScreen(), new ArrayList<>());
    }

    /**
     * Adds each preference's key before descending into it, so a group's key precedes its
     * children's. Entries without a key add null, which keeps their positions visible in the
     * expected list.
     */
    private static List<String> keys(PreferenceGroup group, List<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            keys.add(preference.getKey());
            if (preference instanceof PreferenceGroup) {
                keys((PreferenceGroup) preference, keys);
            }
        }
        return keys;
    }

    private static void done(Activity settings) {
        // Sends the activity the same menu item the toolbar's Done action would.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        AppLauncher.idle();
    }

    @Test
    public void settingsShowEveryEntryAndTheEntriesOpenWhatTheyName() throws Exception {
        SettingsActivity settings = openSettings(openDocument("Note.md", "Hello").get()).get();

        // Unpaid, no subscription: the purchase entry stays, the manage entry goes.
        assertEquals(Arrays.asList("setting.general", "setting.purchaseOptions", null, null,
                null, "setting.nightMode", "setting.nightModeAbyss", "setting.focusMode", "setting.wordCount",
                "setting.fontSize", "setting.lineHeight", "setting.keyboardExtension", "setting.horizontalSwipe",
                "setting.previewTemplate", "setting.pinProtect",
                null, "setting.sortBy", "setting.changeSortOrder", "setting.hideFileExtensions",
                "setting.switchDefaultExtension",
                null, "setting.stylecheck", "setting.language", "setting.fillers", "setting.cliches",
                "setting.redundancies", "setting.custom", "setting.custompatterns",
                null, "setting.mediumToken", "setting.wordPressToken"), keys(settings));

        // The Medium token is stored obfuscated, where MediumApi reads it.
        clickPreference(settings, "setting.mediumToken");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("token-1");
        // Confirms the dialog with the typed token; `idle` then lets the save complete.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        WriterApplication app = (WriterApplication) settings.getApplication();
        assertNotEquals("token-1", app.mSharedPref.getString("setting.mediumToken", ""));
        assertTrue(app.mMediumApi.readToken());

        clickPreference(settings, "setting.purchaseOptions");
        assertEquals(BuyDialog.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // This entry has no key, so it is found by its class instead.
        clickPreference(settings, null, PrivacyPolicyPreference.class);
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(settings.getString(R.string.privacy_policy_url), privacy.getDataString());
        clickPreference(settings, "setting.wordPressToken");
        assertEquals(WordPressAuth.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boughtAppAndSubscriptionChangeTheGeneralEntries() throws Exception {
        EditorActivity editor = openDocument("Note.md", "Hello").get();
        BillingClient.testMakePurchase("buy_app");
        BillingClient.testMakePurchase("yearly_subscription");
        // Lets the purchase callbacks settle before the settings screen is built.
        AppLauncher.idle();
        SettingsActivity settings = openSettings(editor).get();

        List<String> keys = keys(settings);
        assertFalse(keys.contains("setting.purchaseOptions"));
        // The general section reflects both purchases: the buy entry is gone and the
        // manage-subscription entry is shown.
        assertTrue(keys.contains("preference_manage_subscription_key"));
        clickPreference(settings, "preference_manage_subscription_key");
        Intent manage = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertTrue(manage.getDataString(), manage.getDataString().startsWith("https://play.google.com/store/account/subscriptions"));
    }

    @Test
    public void changesTakeEffectWhereTheCodeReadsThem() throws Exception {
        // Zebra.md holds "Hello " 100 times (600 characters) against Note.md's 5, so a size sort
        // has a clear order.
        ActivityController<EditorActivity> editor = openDocument("Note.md", "Hello", "Zebra.md", "Hello ".repeat(100));
        WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
        ActivityController<SettingsActivity> settings = openSettings(editor.get());
        choose(settings.get(), "setting.fontSize", "13");
        choose(settings.get(), "setting.previewTemplate", "3");
        choose(settings.get(), "setting.sortBy", "2");
        // These four are switches, so one click each flips them.
        clickPreference(settings.get(), "setting.changeSortOrder");
        clickPreference(settings.get(), "setting.hideFileExtensions");
        clickPreference(settings.get(), "setting.keyboardExtension");
        clickPreference(settings.get(), "setting.horizontalSwipe");

        // Abyss recreates the settings screen, with night mode forced on.
        SettingsActivity before = settings.get();
        clickPreference(before, "setting.nightModeAbyss");
        assertTrue(before.isDestroyed());
        // The controller now returns the recreated activity, so later steps use `settings.get()`
        // rather than `before`.
        assertNotSame(before, settings.get());
        assertTrue(app.isNightMode());
        done(settings.get());
        assertTrue(settings.get().isFinishing());

        // Back in the editor: a new theme, the large font, no keyboard row, no swipe to preview.
        EditorActivity dayEditor = editor.get();
        // Resuming makes the editor pick up the changed theme, which recreates it; `dayEditor` is
        // the destroyed old instance.
        editor.pause().resume();
        AppLauncher.idle();
        assertTrue(dayEditor.isDestroyed());
        float large = editor.get().getResources().getDimension(R.dimen.font_size_large_13);
        // Allows a 1-pixel difference when comparing the view's text size with the font dimension.
        assertEquals(large, ((TextView) editor.get().findViewById(R.id.editor)).getTextSize(), 1f);
        assertFalse(editor.get().keyboardExtensionOn());
        long t = SystemClock.uptimeMillis();
        // A right-to-left drag from x=600 to x=100 over 40 ms; with horizontal swipe switched off
        // it must start no activity.
        editor.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        editor.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
        editor.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        assertNull(shadowOf(editor.get()).getNextStartedActivity());
        assertEquals(3, app.getPreviewTemplate());

        // Back in the library: largest first, names with their extensions.
        editor.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The library is paused and resumed so it reloads its list with the new sort and extension
        // settings.
        AppLauncher.library.pause().resume();
        AppLauncher.idle();
        List<String> texts = AppLauncher.texts(AppLauncher.library.get().findViewById(android.R.id.list));
        // The list is passed as the failure message. Checking `>= 0` rules out Zebra.md being
        // missing, which would also put its index (-1) before Note.md's.
        assertTrue(texts.toString(), texts.indexOf("Zebra.md") < texts.indexOf("Note.md") && texts.indexOf("Zebra.md") >= 0);
    }

    @Test
    public void anEmptyLineHeightConfirmedUneditedStaysAsItIs() throws Exception {
        WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
        // An empty value is stored on purpose; the later read uses a null default, so it can tell
        // a kept "" from a removed key.
        app.mSharedPref.edit().putString("setting.lineHeight", "").commit();
        SettingsActivity settings = openSettings(openDocument("Note.md", "Hello").get()).get();
        clickPreference(settings, "setting.lineHeight");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertEquals("", app.mSharedPref.getString("setting.lineHeight", null));
    }

    @Test
    public void doneAppliesTheLanguage() throws Exception {
        WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
        SettingsActivity settings = openSettings(openDocument("Note.md", "Hello").get()).get();
        choose(settings, "setting.language", "1");
        // Before Done, the chosen language is stored but not yet applied to the language manager.
        assertFalse(app.languageManager.getLanguages().contains(PatternEntity.PatternLanguage.FR.getLocale()));
        done(settings);
        // Done applies the language and finishes the screen.
        assertTrue(app.languageManager.getLanguages().contains(PatternEntity.PatternLanguage.FR.getLocale()));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void kickstarterNagIsOverSoTheEditorDoesNotStartIt() throws Exception {
        WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
        EditorActivity editor = openDocument("Note.md", "Hello").get();
        // The end date alone counts it as shown: nothing stored it, and the editor started nothing.
        assertFalse(app.mSharedPref.contains("setting.kickstarterNagDisplayed"));
        // The nag counts as shown although no preference records it.
        assertTrue(KickstarterNagActivity.kickstarterNagDisplayed());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // In the manifest, or this throws.
        app.getPackageManager().getActivityInfo(new ComponentName(app, KickstarterNagActivity.class), 0);
    }
}
