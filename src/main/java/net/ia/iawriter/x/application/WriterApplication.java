package net.ia.iawriter.x.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.work.Configuration;

import net.ia.iawriter.x.Analytics.Analytics;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.di.AppComponent;
import net.ia.iawriter.x.di.DaggerAppComponent;
import net.ia.iawriter.x.export.MediumApi;
import net.ia.iawriter.x.export.WordPressApi;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.filelist.FileListFragment;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.firebase.CollaborationHelper;
import net.ia.iawriter.x.markdown.MarkdownParser;
import net.ia.iawriter.x.playIntegrity.AttestationCallPlayIntegrity;
import net.ia.iawriter.x.preferences.SettingsActivity;
import net.ia.iawriter.x.security.WriterObfuscator;
import net.ia.iawriter.x.stylecheck.StyleCheckManager;
import net.ia.iawriter.x.stylecheck.language.LanguageManager;
import net.ia.iawriter.x.utilities.TypographyHelper;
import net.ia.iawriter.x.utilities.WriterActivity;

import timber.log.Timber;

/**
 * Holds the app-wide parts (settings, file manager, parsers, style check, publishing APIs, the
 * Dagger component), the shared file list state, the PIN lock state and the settings getters.
 * Settings live in the default shared preferences under the "setting." keys.
 */
public class WriterApplication extends Application implements Configuration.Provider {

    private static WriterApplication sInstance;

    public AppComponent component;
    public SharedPreferences mSharedPref;
    public TypographyHelper mTypographyHelper;
    public MarkdownParser mMarkdownParser;
    public FileManager mFileManager;
    public LanguageManager languageManager;
    public StyleCheckManager mStyleCheckManager;
    public CollaborationHelper mCollaborationHelper;
    public MediumApi mMediumApi;
    public WordPressApi mWordPressApi;

    /**
     * Set here, not in onCreate, because the FileManager constructor may already switch it to
     * MODE_LIST_FILES when it restores the last file.
     */
    public int mFileListMode = FileListActivity.MODE_SELECT_FILE_SYSTEM;
    public FileListFragment.ListViewRestoreState mFileListRestoreState = null;
    public String mFileListSearchTerm = "";
    /**
     * Id of the text published last, marked in the collaboration list.
     */
    public String mCollaborationRecentlyCreated = null;
    public WebView mExportWebView = null;

    /**
     * PIN lock state, kept by WriterActivity and PinProtectActivity. mLastPause starts at 0, so a
     * protected app asks for the PIN on its first resume.
     */
    public boolean mOutOfJailTicket = false;
    public long mLastPause = 0;
    public boolean mIsLocked = false;

    private WriterActivity mActiveActivity = null;
    private String mInjectText = null;
    private Analytics mTracker = null;

    public static Context getContext() {
        return sInstance;
    }

    /**
     * Resolves a colour attribute of the theme the night and abyss settings select now.
     */
    public static int getThemeColor(int attr) {
        sInstance.updateTheme();
        TypedArray a = sInstance.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Each part is built after the ones its constructor reads: TypographyHelper needs getContext(),
     * MarkdownParser the typography helper and the theme, FileManager the preferences, the rest
     * the preferences. WorkManager starts on its first use with getWorkManagerConfiguration().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Timber.plant(new Timber.DebugTree());

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        updateTheme();

        mTypographyHelper = new TypographyHelper(this);
        mMarkdownParser = new MarkdownParser(this);
        mFileManager = new FileManager(this);
        languageManager = new LanguageManager(this);
        mStyleCheckManager = new StyleCheckManager(this);
        mStyleCheckManager.init();
        mCollaborationHelper = new CollaborationHelper(this);
        mMediumApi = new MediumApi(this);
        mWordPressApi = new WordPressApi(this);

        component = DaggerAppComponent.builder().application(this).build();
        new AttestationCallPlayIntegrity(this).checkAppLicensingVerdict(licensed -> {
            if (!licensed) android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private void updateTheme() {
        if (isNightMode()) {
            setTheme(isNightModeAbyssSelected() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight);
        } else {
            setTheme(R.style.WriterAppThemeDay);
        }
    }

    public synchronized Analytics getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Analytics();
        }
        return mTracker;
    }

    public void toast(int resId, int length) {
        Toast.makeText(this, resId, length).show();
    }

    public void toast(String text, int length) {
        Toast.makeText(this, text, length).show();
    }

    public void registerActiveActivity(WriterActivity activity) {
        mActiveActivity = activity;
    }

    /**
     * Only the registered activity clears the record, so a late pause of another one leaves it.
     */
    public void deregisterActiveActivity(WriterActivity activity) {
        if (mActiveActivity == activity) {
            mActiveActivity = null;
        }
    }

    public WriterActivity getActiveActivity() {
        return mActiveActivity;
    }

    /**
     * Text for the editor to open as a new document; getInjectText hands it out once.
     */
    public void injectText(String text) {
        mInjectText = text;
    }

    public boolean hasInjectText() {
        return mInjectText != null;
    }

    public String getInjectText() {
        String text = mInjectText;
        mInjectText = null;
        return text;
    }

    public boolean isNightMode() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_NIGHT_MODE, false);
    }

    public void toggleNightMode() {
        toggle(SettingsActivity.KEY_NIGHT_MODE, isNightMode());
        updateTheme();
    }

    public boolean isNightModeAbyssSelected() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_NIGHT_MODE_ABYSS, false);
    }

    public boolean isFocusMode() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_FOCUS_MODE, false);
    }

    public void toggleFocusMode() {
        toggle(SettingsActivity.KEY_FOCUS_MODE, isFocusMode());
    }

    public boolean countWords() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_WORD_COUNT, false);
    }

    public void toggleWordCount() {
        toggle(SettingsActivity.KEY_WORD_COUNT, countWords());
    }

    public boolean isStylecheck() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_STYLECHECK, false);
    }

    public void toggleStylecheck() {
        toggle(SettingsActivity.KEY_STYLECHECK, isStylecheck());
    }

    public boolean isClichesChecked() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_STYLECHECK_CLICHES, true);
    }

    public boolean isFillersChecked() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_STYLECHECK_FILLERS, true);
    }

    public boolean isRedundanciesChecked() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_STYLECHECK_REDUNDANCIES, true);
    }

    public boolean isCustomPatternsChecked() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_STYLECHECK_CUSTOM, true);
    }

    public boolean horizontalSwipeOn() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_HORIZONTAL_SWIPE, true);
    }

    /**
     * The TemplateType ordinal, stored as a string like the other list settings.
     */
    public int getPreviewTemplate() {
        return Integer.parseInt(mSharedPref.getString(SettingsActivity.KEY_PREVIEW_TEMPLATE, "0"));
    }

    public void setPreviewTemplate(int template) {
        mSharedPref.edit().putString(SettingsActivity.KEY_PREVIEW_TEMPLATE, String.valueOf(template)).apply();
    }

    /**
     * Protection needs both the switch and a PIN; the switch is on alone while a PIN is defined.
     */
    public boolean isPinProtected() {
        return mSharedPref.getBoolean(SettingsActivity.KEY_PIN_PROTECT, false) && !getPin().isEmpty();
    }

    /**
     * The PIN is stored obfuscated; an unset or unreadable value gives "".
     */
    public String getPin() {
        return new WriterObfuscator().deobfuscate(mSharedPref.getString(SettingsActivity.KEY_PIN_PROTECT_PIN, ""));
    }

    private void toggle(String key, boolean current) {
        mSharedPref.edit().putBoolean(key, !current).apply();
    }
}
