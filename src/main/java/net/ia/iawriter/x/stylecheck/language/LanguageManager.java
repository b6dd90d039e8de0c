package net.ia.iawriter.x.stylecheck.language;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;

/**
 * Collects the locales the style check should cover: every enabled keyboard language mapped onto
 * EN, DE or FR, plus the language chosen in the settings.
 */
public class LanguageManager {

    // A list of languages that the user used to write the text to be checked
    private List<Locale> languages = new ArrayList<>();

    private final WriterApplication mApplication;

    public LanguageManager(WriterApplication application) {
        mApplication = application;
        addSelectedLanguage();
    }

    /**
     * Looks up the currently used locales on the device and the language configured in the settings
     */
    public void addSelectedLanguage() {
        Locale localeForStyleCheck = getLocaleForStyleCheck();
        // The settings locale is read before the list is cleared, and the list is rebuilt from
        // scratch, so repeated calls never pile up entries.
        languages.clear();
        getInputLanguages();
        // The settings language is appended only when no keyboard already contributed it.
        if (!languages.contains(localeForStyleCheck)) {
            languages.add(localeForStyleCheck);
        }
    }

    /**
     * @return Locale based on the configured language in the settings
     */
    private Locale getLocaleForStyleCheck() {
        String stringRes = mApplication.mSharedPref.getString("setting.language", "0");
        int selectedLanguage;
        // The stored setting maps "0" to EN, "1" to FR and "2" to DE. Any other value lands on -1
        // and falls through to EN below.
        switch (stringRes) {
            case "0":
                selectedLanguage = 2;
                break;
            case "1":
                selectedLanguage = 0;
                break;
            case "2":
                selectedLanguage = 1;
                break;
            default:
                selectedLanguage = -1;
        }
        switch (selectedLanguage) {
            case 0:
                return PatternEntity.PatternLanguage.FR.getLocale();
            case 1:
                return PatternEntity.PatternLanguage.DE.getLocale();
            default:
                return PatternEntity.PatternLanguage.EN.getLocale();
        }
    }

    /**
     * Queries the locales installed on the device for various input methods and adds the
     * corresponding languages to the list of languages
     */
    private void getInputLanguages() {
        InputMethodManager imm = (InputMethodManager) mApplication.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledInputMethods = imm.getEnabledInputMethodList();
        for (InputMethodInfo imi : enabledInputMethods) {
            List<InputMethodSubtype> subtypes = imm.getEnabledInputMethodSubtypeList(imi, true);
            for (InputMethodSubtype lang : subtypes) {
                // Only keyboard subtypes count; other input modes are skipped.
                if (lang.getMode().equals("keyboard")) {
                    String locale = lang.getLocale();
                    // Matching is by language-code prefix, so a keyboard locale of "en_US" yields
                    // EN.
                    if (locale.startsWith(PatternEntity.PatternLanguage.EN.getLocale().getLanguage())) {
                        languages.add(PatternEntity.PatternLanguage.EN.getLocale());
                    } else if (locale.startsWith(PatternEntity.PatternLanguage.DE.getLocale().getLanguage())) {
                        languages.add(PatternEntity.PatternLanguage.DE.getLocale());
                    } else if (locale.startsWith(PatternEntity.PatternLanguage.FR.getLocale().getLanguage())) {
                        languages.add(PatternEntity.PatternLanguage.FR.getLocale());
                    } else if (!languages.contains(PatternEntity.PatternLanguage.EN.getLocale())) {
                        languages.add(PatternEntity.PatternLanguage.EN.getLocale());
                    }
                }
            }
        }
    }

    /**
     * @return the list of locales collected by {@link #addSelectedLanguage}
     */
    public List<Locale> getLanguages() {
        // Returns the live list, so a later addSelectedLanguage call changes what callers hold.
        return languages;
    }
}
