package net.ia.iawriter.x.stylecheck.pattern;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.security.StyleCheckSecurityManager;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternCategory;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternLanguage;

import timber.log.Timber;

/**
 * Finds pattern resources in R.raw by name and reads them into lines.
 */
public class PatternFileStore {
    private final Context context;

    public PatternFileStore(Context context) {
        this.context = context;
    }

    /**
     * Replaces Turkish special characters with their plain Latin counterparts
     *
     * @param string String to fix
     * @return String without these special characters
     */
    public static String clearTurkishChars(String string) {
        // The two arrays are index-aligned and must stay the same length. Under a Turkish default
        // locale, upper-casing "fillers" gives a dotted capital I. Mapping it back to 'I' lets
        // PatternCategory.valueOf still match.
        char[] turkishChars = {0x131, 0x130, 0xFC, 0xDC, 0xF6, 0xD6, 0x15F, 0x15E, 0xE7, 0xC7, 0x11F, 0x11E};
        char[] replacements = {'i', 'I', 'u', 'U', 'o', 'O', 's', 'S', 'c', 'C', 'g', 'G'};
        for (int i = 0; i < turkishChars.length; i++) {
            // replaceAll takes a regex, but none of these single characters is special in one.
            string = string.replaceAll(new String(new char[]{turkishChars[i]}), new String(new char[]{replacements[i]}));
        }
        return string;
    }

    /**
     * @param language The language of the pattern
     * @param category The category of the pattern
     * @return a list of patterns in the desired language and category
     */
    public List<String> getPatternFile(PatternLanguage language, PatternCategory category) {
        // Resource names look like patternsc_<category>_<language>_enc..., e.g.
        // "patternsc_fillers_en_enc" gives FILLERS and EN.
        Class<R.raw> resClass = R.raw.class;
        Field[] patternFiles = resClass
                .getFields();
        for (Field f : patternFiles) {
            try {
                if (!f.getName().startsWith("patternsc_") || !f.getName().contains("_enc"))
                    continue;
                String[] fileParts = f.getName().split("_");
                // Only IllegalAccessException is caught. An unknown segment makes valueOf throw
                // out of this method, and a name with too few parts throws on indexing.
                PatternLanguage lang = PatternLanguage.valueOf(clearTurkishChars(fileParts[2].toUpperCase()));
                PatternCategory cat = PatternCategory.valueOf(clearTurkishChars(fileParts[1].toUpperCase()));
                if (lang == language && cat == category) {
                    // For a static field, the receiver passed to getInt is ignored, so this reads
                    // the resource id.
                    return loadFile(f.getInt(f), f.getName());
                }
            } catch (IllegalAccessException e) {
                Timber.e(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Load, decrypt and split a pattern file
     *
     * @param resource Resource id of the pattern file
     * @param name     Name of the file to load (not really used)
     * @return A list of patterns contained in the pattern file
     */
    private List<String> loadFile(int resource, String name) {
        String enryptedFileContent = loadEnryptedFile(resource, name);
        StyleCheckSecurityManager secManager = new StyleCheckSecurityManager();
        String decryptedFileContent = secManager.decrypt(enryptedFileContent);
        //Special handling for test files
        if (decryptedFileContent.equals("")) {
            return loadTestFile(resource, name);
        }
        // Trailing empty lines are dropped by split.
        String[] patternsInFile = decryptedFileContent.split("\n");
        return new ArrayList<>(Arrays.asList(patternsInFile));
    }

    /**
     * Load an encrypted pattern file
     *
     * @param resource Resource id of the pattern file
     * @param name     Name of the file to load (not really used)
     * @return The encrypted content of the pattern file with line breaks removed
     */
    private String loadEnryptedFile(int resource, String name) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(resource), StandardCharsets.UTF_8))) {

            String line;

            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so the content reaches decrypt as one unbroken
                // string.
                sb.append(line);
            }
        } catch (IOException e) {
            // On a read error, whatever was read so far is still returned and passed to decrypt.
            Timber.e(e);
        }
        return sb.toString();
    }

    /**
     * Load a test pattern file
     *
     * @param resource Resource id of the pattern file
     * @param name     Name of the file to load (not really used)
     * @return A list of patterns contained in the file
     */
    private List<String> loadTestFile(int resource, String name) {
        List<String> patterns = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(resource), StandardCharsets.UTF_8))) {

            String line;

            while ((line = reader.readLine()) != null) {
                patterns.add(line);
            }
        } catch (IOException e) {
            // On a read error, the lines read so far are returned.
            e.printStackTrace();
        }
        return patterns;
    }
}
