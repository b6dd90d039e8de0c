/*
 * Runs the app's settings screen and defines the shared-preference keys and stored values the
 * settings use. onCreate reads two purchase flags from the launching intent, applies a day, night
 * or abyss theme from the application, and adds a SettingsFragment to the layout. onResume
 * rebuilds the preference screen from XML each time, removes the subscription or purchase entries
 * according to those flags, and registers for preference changes; onPause unregisters. Each change
 * to a "setting." key is sent to analytics through getAction, and a few keys also start pin setup
 * or switch the theme. The done menu item refreshes language and style-check state before
 * finishing.
 */
package net.ia.iawriter.x.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import net.ia.iawriter.x.Analytics.Action;
import net.ia.iawriter.x.Analytics.Analytics;
import net.ia.iawriter.x.Analytics.Screen;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.pinprotect.PinProtectActivity;
import net.ia.iawriter.x.utilities.WriterActivity;

public class SettingsActivity extends WriterActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Language
     */
    public static final String KEY_STYLECHECK_LANGUAGE = "setting.language";

    /**
     * Keys
     */
    public static final String KEY_STYLECHECK = "setting.stylecheck";
    /**
     * getAction reports changes to cliches, fillers, redundancies and the custom toggle all as the
     * same fillers action.
     */
    public static final String KEY_STYLECHECK_CLICHES = "setting.cliches";
    public static final String KEY_STYLECHECK_FILLERS = "setting.fillers";
    public static final String KEY_STYLECHECK_REDUNDANCIES = "setting.redundancies";

    /**
     * Custom patterns
     */
    public static final String KEY_STYLECHECK_CUSTOM = "setting.custom";
    /**
     * This key has no case in getAction, so its changes still pass the "setting." prefix test but
     * are reported as the unknown action.
     */
    public static final String KEY_STYLECHECK_CUSTOM_PATTERN = "setting.custompatterns";

    /**
     * Preview templates
     */
    public static final String KEY_PREVIEW_TEMPLATE = "setting.previewTemplate";

    /**
     * Preference final used to indicate word count should be enabled
     */
    public static final String KEY_WORD_COUNT = "setting.wordCount";

    /**
     * Preference final used to indicate font size should be small, medium or large
     */
    public static final String KEY_FONT_SIZE = "setting.fontSize";
    /**
     * Font sizes are stored as strings: "1" to "5" are the small steps, "6" is medium, "7" to "13"
     * are the larger steps, and "0" (FONT_SIZE_IDEAL) is separate from that scale.
     */
    public static final String FONT_SIZE_SMALL_1 = "1";
    public static final String FONT_SIZE_SMALL_2 = "2";
    public static final String FONT_SIZE_SMALL_3 = "3";
    public static final String FONT_SIZE_SMALL_4 = "4";
    public static final String FONT_SIZE_SMALL_5 = "5";
    public static final String FONT_SIZE_MEDIUM = "6";
    public static final String FONT_SIZE_LARGE_1 = "7";
    public static final String FONT_SIZE_LARGE_2 = "8";
    public static final String FONT_SIZE_LARGE_3 = "9";
    public static final String FONT_SIZE_LARGE_4 = "10";
    public static final String FONT_SIZE_LARGE_5 = "11";
    public static final String FONT_SIZE_LARGE_6 = "12";
    public static final String FONT_SIZE_LARGE_7 = "13";
    public static final String FONT_SIZE_IDEAL = "0";

    /**
     * Night mode
     */
    public static final String KEY_NIGHT_MODE = "setting.nightMode";

    /**
     * Night mode abyss theme
     */
    public static final String KEY_NIGHT_MODE_ABYSS = "setting.nightModeAbyss";

    /**
     * Horizontal swipe
     */
    public static final String KEY_HORIZONTAL_SWIPE = "setting.horizontalSwipe";

    /**
     * Hide file extensions from UI
     */
    public static final String KEY_HIDE_FILE_EXTENSIONS = "setting.hideFileExtensions";

    /**
     * Last filename
     */
    public static final String KEY_LAST_FILE_NAME = "setting.lastFileName";

    /**
     * Last file directory
     */
    public static final String KEY_LAST_FILE_DIRECTORY = "setting.lastFileDirectory";

    /**
     * Last file system
     */
    public static final String KEY_LAST_FILE_SYSTEM = "setting.lastFileSystem";

    /**
     * Sort by
     */
    public static final String KEY_SORT_BY = "setting.sortBy";
    /**
     * Sort orders are stored as the strings "0" to "2", not as integers.
     */
    public static final String SORT_ORDER_NAME = "0";
    public static final String SORT_ORDER_DATE = "1";
    public static final String SORT_ORDER_SIZE = "2";

    /**
     * Keyboard extension
     */
    public static final String KEY_KEYBOARD_EXTENSION = "setting.keyboardExtension";

    /**
     * WordPress
     */
    public static final String KEY_WORDPRESS_TOKEN = "setting.wordPressToken";
    public static final String KEY_WORDPRESS_BLOG_URL = "setting.wordPressBlogUrl";
    public static final String KEY_WORDPRESS_BLOG_ID = "setting.wordPressBlogId";

    /**
     * Other settings
     */

    public static final String KEY_CHANGE_SORT_ORDER = "setting.changeSortOrder";
    public static final String KEY_FOCUS_MODE = "setting.focusMode";
    public static final String KEY_ICONIC_INFO_DISPLAYED= "setting.iconicInfoDisplayed";
    public static final String KEY_TEXT_COUNT_BACKUP= "setting.textCountBackup";
    public static final String KEY_SWITCH_DEFAULT_EXTENSION= "setting.switchDefaultExtension";
    public static final String KEY_DRIVE_ACCOUNT_NAME= "setting.driveAccountName";
    public static final String KEY_MEDIUM_TOKEN= "setting.mediumToken";
    public static final String KEY_DROPBOX_TOKEN= "setting.dropboxToken";
    /**
     * These three Dropbox keys have no case in getAction, so their changes are reported as the
     * unknown action; only KEY_DROPBOX_TOKEN gets its own action.
     */
    public static final String KEY_DROPBOX_EXP= "setting.dropboxToken.exp";
    public static final String KEY_DROPBOX_RTOKEN= "setting.dropboxToken.r";
    public static final String KEY_DROPBOX_APPKEY= "setting.dropboxToken.app";
    public static final String KEY_DROPBOX_LINKED_FLAG= "setting.dropboxLinkedFlag";
    /**
     * Switching this on starts PinProtectActivity in define-pin mode from
     * onSharedPreferenceChanged; switching it off does nothing in this class.
     */
    public static final String KEY_PIN_PROTECT= "setting.pinProtect";
    public static final String KEY_PIN_PROTECT_PIN= "setting.pinProtectPin";

    private WriterApplication mApplication;
    private Analytics mTracker;
    /**
     * It is created in onCreate but gets its preferences only in onResume, which reloads them on
     * every resume.
     */
    private PreferenceFragment mPreferenceFragment;
    /**
     * Both flags are set from intent extras in onCreate and read in onResume to decide which
     * purchase-related entries to remove.
     */
    private Boolean isYearlyAndMonthLy;
    private Boolean isProductPurchased;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // A missing extra defaults to true, so the manage-subscription entry is kept unless the
        // caller passes false; a missing PRODUCT_PURCHASED defaults to false and keeps the
        // purchase options.
        isYearlyAndMonthLy = i.getBooleanExtra("net.ia.iawriter.IS_YEARLYANDMONTHLY", true);
        isProductPurchased = i.getBooleanExtra("PRODUCT_PURCHASED", false);

        mApplication = (WriterApplication) getApplication();
        mTracker = mApplication.getDefaultTracker();

        // The theme has to be set before setContentView so the layout inflates with it, and it is
        // chosen only here, which is why a change to abyss mode calls recreate.
        if (mApplication.isNightMode()) {
            if (mApplication.isNightModeAbyssSelected())
                setTheme(R.style.WriterAppThemeAbyss);
            else
                setTheme(R.style.WriterAppThemeNight);
        }
        else
            setTheme(R.style.WriterAppThemeDay);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Spannable text = new SpannableString(getString(R.string.settings));
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(
                    this,
                    R.style.ActionBarTitle);
            // The span covers the whole title, from 0 to its length, so the ActionBarTitle style
            // applies to every character.
            text.setSpan(textAppearanceSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);
        }

        // Add the fragment to the 'settings_container' layout
        mPreferenceFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings_container, mPreferenceFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // addPreferencesFromResource inflates into the existing screen, so clearing it first keeps
        // repeated resumes from stacking duplicate copies of the XML preferences.
        mPreferenceFragment.setPreferenceScreen(null);
        mPreferenceFragment.addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen preferenceScreen = mPreferenceFragment.getPreferenceScreen();
        // Both removable entries must sit inside the "setting.general" category, because
        // removePreference is called on that category and not on the root screen.
        if (!isYearlyAndMonthLy) {
            Preference preference = preferenceScreen.findPreference("preference_manage_subscription_key");
            PreferenceCategory targetCategory = (PreferenceCategory)preferenceScreen.findPreference("setting.general");
            targetCategory.removePreference(preference);
        }
        if (isProductPurchased) {
            Preference preference = preferenceScreen.findPreference("setting.purchaseOptions");
            PreferenceCategory targetCategory = (PreferenceCategory)preferenceScreen.findPreference("setting.general");
            targetCategory.removePreference(preference);
        }
        // The slide-up animation is applied here, and onPause applies the slide-down one.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        mTracker.screenEntered(Screen.SETTINGS);
        // The listener is active only between onResume and onPause, so changes made while the
        // screen is hidden are neither reported nor acted on.
        mApplication.mSharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        mApplication.mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Sends an analytics action for each setting change and reacts to some of them.
     * @param sharedPreferences the changed preferences
     * @param key the key of the changed preference
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Keys without the "setting." prefix skip analytics but still reach the switch below,
        // though none of its cases match them.
        if (key.startsWith("setting."))
            mTracker.sendAction(getAction(key));
        switch (key) {
            case KEY_WORDPRESS_TOKEN:
            case KEY_WORDPRESS_BLOG_URL:
            case KEY_WORDPRESS_BLOG_ID:
                // Each of the three WordPress keys feeds the token preference's current getSummary
                // back into setSummary, so the shown summary is refreshed after any of them
                // changes.
                mPreferenceFragment.findPreference(KEY_WORDPRESS_TOKEN).setSummary(
                        mPreferenceFragment.findPreference(KEY_WORDPRESS_TOKEN).getSummary());
                break;
            case KEY_PIN_PROTECT:
                // Only turning protection on opens the pin definition screen, with the "definePin"
                // extra set to true.
                boolean b = sharedPreferences.getBoolean(KEY_PIN_PROTECT, false);
                if (b) {
                    Intent i = new Intent(this, PinProtectActivity.class);
                    i.putExtra("definePin", true);
                    startActivity(i);
                }
                break;
            case KEY_NIGHT_MODE_ABYSS:
                // Night mode is kept in step with the abyss choice. Selecting abyss turns night
                // mode on if it is off, and clearing abyss turns it off if it is on. recreate then
                // reruns onCreate, which picks the matching theme.
                if (mApplication.isNightModeAbyssSelected()) {
                    if (!mApplication.isNightMode()) {
                        mApplication.toggleNightMode();
                    }
                }
                else {
                    if (mApplication.isNightMode()) {
                        mApplication.toggleNightMode();
                    }
                }
                this.recreate();
                break;
        }
    }

    /**
     * Mapping of preference change keys to analytics Actions.
     * @param key the key whose change needs to be mapped
     * @return the analytics Action, best suited for the key
     */
    private Action getAction(final String key) {
        // Most keys map one to one to their own action, and any key without a case, for example a
        // Dropbox expiry key, falls to PREFERENCE_CHANGE_UNKOWN.
        Action action;
        switch (key) {
            case KEY_WORDPRESS_TOKEN:
                action = Action.PREFERENCE_CHANGE_WORDPRESS_TOKEN;
                break;
            case KEY_WORDPRESS_BLOG_URL:
                action = Action.PREFERENCE_CHANGE_WORDPRESS_BLOG_URL;
                break;
            case KEY_WORDPRESS_BLOG_ID:
                action = Action.PREFERENCE_CHANGE_WORDPRESS_BLOG_ID;
                break;
            case KEY_DROPBOX_TOKEN:
                action = Action.PREFERENCE_CHANGE_DROPBOX_TOKEN;
                break;
            case KEY_DROPBOX_LINKED_FLAG:
                action = Action.PREFERENCE_CHANGE_DROPBOX_LINKED_FLAG;
                break;
            case KEY_DRIVE_ACCOUNT_NAME:
                action = Action.PREFERENCE_CHANGE_DRIVE_ACCOUNT_NAME;
                break;
            case KEY_HORIZONTAL_SWIPE:
                action = Action.PREFERENCE_CHANGE_HORIZONTAL_SWIPE;
                break;
            case KEY_NIGHT_MODE:
                action = Action.PREFERENCE_CHANGE_NIGHT_MODE;
                break;
            case KEY_NIGHT_MODE_ABYSS:
                action = Action.PREFERENCE_CHANGE_NIGHT_MODE_ABYSS;
                break;
            case KEY_SORT_BY:
                action = Action.PREFERENCE_CHANGE_SORT_BY;
                break;
            case KEY_LAST_FILE_DIRECTORY:
                action = Action.PREFERENCE_CHANGE_LAST_FILE_DIRECTORY;
                break;
            case KEY_LAST_FILE_NAME:
                action = Action.PREFERENCE_CHANGE_LAST_FILE_NAME;
                break;
            case KEY_LAST_FILE_SYSTEM:
                action = Action.PREFERENCE_CHANGE_LAST_FILE_SYSTEM;
                break;
            case KEY_PIN_PROTECT:
                action = Action.PREFERENCE_CHANGE_PIN_PROTECT;
                break;
            case KEY_PIN_PROTECT_PIN:
                action = Action.PREFERENCE_CHANGE_PIN_PROTECT_PIN;
                break;
            case KEY_SWITCH_DEFAULT_EXTENSION:
                action = Action.PREFERENCE_CHANGE_SWITCH_DEFAULT_EXTENSION;
                break;
            case KEY_WORD_COUNT:
                action = Action.PREFERENCE_CHANGE_WORD_COUNT;
                break;
            case KEY_ICONIC_INFO_DISPLAYED:
                action = Action.PREFERENCE_CHANGE_ICONIC_INFO_DISPLAYED;
                break;
            case KEY_FONT_SIZE:
                action = Action.PREFERENCE_CHANGE_FONT_SIZE;
                break;
            case KEY_KEYBOARD_EXTENSION:
                action = Action.PREFERENCE_CHANGE_KEYBOARD_EXTENSION;
                break;
            case KEY_STYLECHECK_FILLERS:
            case KEY_STYLECHECK_CUSTOM:
            case KEY_STYLECHECK_REDUNDANCIES:
                action = Action.PREFERENCE_CHANGE_FILLERS;
                break;
            case KEY_HIDE_FILE_EXTENSIONS:
                action = Action.PREFERENCE_CHANGE_HIDE_FILE_EXTENSIONS;
                break;
            case KEY_CHANGE_SORT_ORDER:
                action = Action.PREFERENCE_CHANGE_CHANGE_SORT_ORDER;
                break;
            case KEY_FOCUS_MODE:
                action = Action.PREFERENCE_CHANGE_FOCUS_MODE;
                break;
            case KEY_TEXT_COUNT_BACKUP:
                action = Action.PREFERENCE_CHANGE_TEXT_COUNT_BACKUP;
                break;
            // Cliches are listed apart from the other style-check keys but report the same fillers
            // action.
            case KEY_STYLECHECK_CLICHES:
                action = Action.PREFERENCE_CHANGE_FILLERS;
                break;
            case KEY_PREVIEW_TEMPLATE:
                action = Action.PREFERENCE_CHANGE_PREVIEW_TEMPLATE;
                break;
            case KEY_MEDIUM_TOKEN:
                action = Action.PREFERENCE_CHANGE_MEDIUM_TOKEN;
                break;
            default:
                action = Action.PREFERENCE_CHANGE_UNKOWN;
                break;
        }
        return action;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Done saves the selected language and regenerates the custom style-check patterns before
        // closing, so pattern edits made on this screen take effect after it closes. Any other
        // item goes to the superclass.
        if (item.getItemId() == R.id.action_done) {
            mApplication.languageManager.addSelectedLanguage();
            mApplication.mStyleCheckManager.regenerateCustomPatterns();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
