package net.ia.iawriter.x.pinprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.widget.TextView;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.preferences.SettingsActivity;
import net.ia.iawriter.x.preferences.SignInPreference;
import net.ia.iawriter.x.security.WriterObfuscator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The PIN lock: defined from the settings screen, asked for after more than 10 s away.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockJobsTest {

    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();

    private static final int[] NUMBERS = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
            R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9};

    /** The PIN screen the activity started, or null when it started none. */
    private static PinProtectActivity pinScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(PinProtectActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PinProtectActivity.class, next).setup().get();
    }

    /** Taps the digits, then Next. */
    private static void enter(PinProtectActivity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            pin.findViewById(NUMBERS[digit - '0']).performClick();
        }
        pin.findViewById(R.id.next).performClick();
    }

    private static String prompt(PinProtectActivity pin) {
        return ((TextView) pin.findViewById(R.id.input_prompt)).getText().toString();
    }

    /** Leaves the screen for the given time and comes back. */
    private void away(ActivityController<?> screen, long millis) {
        screen.pause();
        // The pause is dated that long ago, as if the user had been away since.
        app.mLastPause -= millis;
        screen.resume();
    }

    @Test
    public void switchingPinProtectOnDefinesAPinTwiceThenLocksAfterTenSeconds() throws Exception {
        ActivityController<EditorActivity> editor = AppLauncher.openDocument("Note.md", "Hello");
        ActivityController<SettingsActivity> settings = AppLauncher.openSettings(editor.get());
        AppLauncher.clickPreference(settings.get(), "setting.pinProtect");
        PinProtectActivity define = pinScreen(settings.get());
        assertEquals(define.getString(R.string.pin_define_pin), prompt(define));

        // A mismatch is refused and asks again.
        enter(define, "1234");
        assertEquals(define.getString(R.string.pin_confirm_pin), prompt(define));
        enter(define, "4321");
        assertEquals(define.getString(R.string.pin_no_match), ShadowToast.getTextOfLatestToast());
        assertEquals(define.getString(R.string.pin_define_pin), prompt(define));
        assertFalse(define.isFinishing());

        enter(define, "1234");
        enter(define, "1234");
        assertTrue(define.isFinishing());
        String stored = app.mSharedPref.getString("setting.pinProtectPin", "");
        assertNotEquals("1234", stored);
        assertEquals("1234", new WriterObfuscator().deobfuscate(stored));
        assertTrue(app.isPinProtected());

        // Back to the settings, then to the editor, at once: no PIN asked.
        settings.pause().resume();
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        settings.pause();
        editor.pause().resume();
        assertNull(shadowOf(editor.get()).getNextStartedActivity());

        // Eleven seconds away: the PIN is asked, a wrong one refused, the right one lets in.
        away(editor, 11_000);
        PinProtectActivity unlock = pinScreen(editor.get());
        assertEquals(unlock.getString(R.string.pin_input_pin), prompt(unlock));
        for (char digit : "0000".toCharArray()) {
            unlock.findViewById(NUMBERS[digit - '0']).performClick();
        }
        assertEquals(unlock.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        assertTrue(app.mIsLocked);
        enter(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertFalse(app.mIsLocked);
    }

    @Test
    public void backWhileDefiningTurnsTheSettingOff() throws Exception {
        ActivityController<SettingsActivity> settings =
                AppLauncher.openSettings(AppLauncher.openDocument("Note.md", "Hello").get());
        AppLauncher.clickPreference(settings.get(), "setting.pinProtect");
        PinProtectActivity define = pinScreen(settings.get());
        enter(define, "1234");
        define.onBackPressed();
        assertTrue(define.isFinishing());
        assertFalse(app.mSharedPref.getBoolean("setting.pinProtect", true));
        assertFalse(app.isPinProtected());
        settings.pause().resume();
        SwitchPreference pinProtect = (SwitchPreference) AppLauncher.settingsFragment(settings.get()).findPreference("setting.pinProtect");
        assertFalse(pinProtect.isChecked());
    }

    @Test
    public void theLockFollowsTheTimeAwayTheTicketAndTheStoredPin() throws Exception {
        // A switch without a PIN does not lock.
        app.mSharedPref.edit().putBoolean("setting.pinProtect", true).commit();
        ActivityController<FileListActivity> library = AppLauncher.launch();
        assertNull(shadowOf(library.get()).getNextStartedActivity());

        // With a PIN, coming back after 9 s passes, after 11 s locks.
        app.mSharedPref.edit().putString("setting.pinProtectPin", new WriterObfuscator().obfuscate("2468")).commit();
        away(library, 9_000);
        assertNull(shadowOf(library.get()).getNextStartedActivity());
        away(library, 11_000);
        PinProtectActivity unlock = pinScreen(library.get());

        // Back from the PIN screen leaves the app locked: the next return asks again at once.
        unlock.onBackPressed();
        away(library, 0);
        unlock = pinScreen(library.get());
        enter(unlock, "2468");
        assertFalse(app.mIsLocked);

        // A hand-off of the app's own (here sign-in from the settings) excuses up to 30 s, once.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        AppLauncher.clickPreference(settings.get(), null, SignInPreference.class);
        assertTrue(app.mOutOfJailTicket);
        shadowOf(settings.get()).getNextStartedActivity();
        away(settings, 20_000);
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        assertFalse(app.mOutOfJailTicket);
        away(settings, 11_000);
        assertTrue(pinScreen(settings.get()) != null);
    }
}
