/*
 * Connects the application settings to StyleCheck. It builds the pattern repository over a file
 * store, keeps the set of enabled categories, and generates custom patterns through
 * PatternExpanderManager. init must run before searching: until setupCategories fills the set,
 * searches get no categories and return the empty result. getSearchResult passes the current
 * languages, categories and custom patterns to StyleCheck, and turns any exception into a logged
 * error and the empty result.
 */
package net.ia.iawriter.x.stylecheck;

import android.preference.PreferenceManager;

import java.util.EnumSet;
import java.util.HashSet;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.stylecheck.expander.PatternExpanderManager;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.stylecheck.pattern.PatternFileStore;
import net.ia.iawriter.x.stylecheck.pattern.PatternRepository;

import timber.log.Timber;

public class StyleCheckManager {

    private final StyleCheck styleCheck;
    /**
     * Handed to every search through getCurrentCategories, which returns this set itself rather
     * than a copy.
     */
    private final EnumSet<PatternEntity.PatternCategory> selectedCategories = EnumSet.noneOf(PatternEntity.PatternCategory.class);
    private final WriterApplication mApplication;
    private final PatternExpanderManager patternExpanderManager;

    public StyleCheckManager(final WriterApplication iaWriterApplication) {
        mApplication = iaWriterApplication;
        this.styleCheck = new StyleCheck(new PatternRepository(new PatternFileStore(iaWriterApplication)));
        patternExpanderManager = new PatternExpanderManager(iaWriterApplication, PreferenceManager.getDefaultSharedPreferences(iaWriterApplication));
    }

    public void init() {
        styleCheck.initPatterns();
        setupCategories();
    }

    /**
     * Rebuilds the set from the four application flags; call it again after those settings change
     * so later searches see them.
     */
    public void setupCategories() {
        selectedCategories.clear();
        if (mApplication.isClichesChecked()) {
            selectedCategories.add(PatternEntity.PatternCategory.CLICHES);
        }
        if (mApplication.isFillersChecked()) {
            selectedCategories.add(PatternEntity.PatternCategory.FILLERS);
        }
        if (mApplication.isRedundanciesChecked()) {
            selectedCategories.add(PatternEntity.PatternCategory.REDUNDANCIES);
        }
        if (mApplication.isCustomPatternsChecked()) {
            selectedCategories.add(PatternEntity.PatternCategory.CUSTOM);
        }
    }

    /**
     * Passes true, while each search passes false to the same method.
     */
    public void regenerateCustomPatterns() {
        patternExpanderManager.generateAllCustomPatternEntity(true);
    }

    public StyleCheckResult getSearchResult(final String text) {
        try {
            // The language list is copied into a new HashSet for this call.
            return styleCheck.search(text,
                    new HashSet<>(mApplication.languageManager.getLanguages()),
                    getCurrentCategories(),
                    patternExpanderManager.generateAllCustomPatternEntity(false)
            );
        } catch (Exception e) {
            Timber.e(e, "Search Error");
        }
        return StyleCheckResult.getEMPTY();
    }

    private EnumSet<PatternEntity.PatternCategory> getCurrentCategories() {
        return selectedCategories;
    }
}
