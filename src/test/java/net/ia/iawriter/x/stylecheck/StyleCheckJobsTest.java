/*
 * Exercises the style check through the editor under Robolectric. The options item toggles the
 * check. type appends to the editor's Editable and idles so the live check runs again. marked
 * reads the result as the struck-through ranges in text order, and each must also carry a grey
 * colour span over the same range. Settings change through openSettings, which pauses and stops
 * the editor before building SettingsActivity, and done, which presses Done and then restarts and
 * resumes the editor; the tests then type so a new check runs. KeyboardShadow supplies an enabled
 * keyboard's subtypes, and custom patterns are edited in CustomPatternActivity and read back from
 * shared preferences.
 */
package net.ia.iawriter.x.stylecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.editor.WriterEditText;
import net.ia.iawriter.x.markdown.StylecheckForegroundColorSpan;
import net.ia.iawriter.x.markdown.StylecheckStrikethroughSpan;
import net.ia.iawriter.x.preferences.SettingsActivity;
import net.ia.iawriter.x.stylecheck.view.CustomPatternActivity;
import net.ia.iawriter.x.stylecheck.view.StyleCheckCustomPatternHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The style check from the app's start: the Documents row, a document, the editor's Style check
 * item, the live marks, and the settings that choose what is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleCheckJobsTest {

    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();

    @Test
    public void styleCheckItemMarksEveryEditAndKeepsOtherSpans() throws Exception {
        // The heading covers 0 to 7 and the newline sits at 7, so Basically spans 8 to 17 and
        // "Basically, " spans 8 to 19.
        ActivityController<EditorActivity> editor = AppLauncher.openDocument("Draft.md", "# Notes\nBasically, yes.");
        clickStyleCheck(editor.get());
        assertTrue(app.isStylecheck());
        WriterEditText text = editor.get().findViewById(R.id.editor);
        assertEquals(Arrays.asList("Basically"), marked(text));
        // Every span over the heading, of any type, is kept from before the edits, so later checks
        // can show each one is still attached.
        Object[] heading = text.getText().getSpans(0, 7, Object.class);
        assertTrue(heading.length > 0);

        type(text, " It was really good.");
        assertEquals(Arrays.asList("Basically", "really"), marked(text));
        // Deleting a marked word re-runs the check; only the style-check spans are replaced.
        text.getText().delete(8, 19);
        AppLauncher.idle();
        assertEquals(Arrays.asList("really"), marked(text));
        // getSpanStart returns -1 for a span no longer in the text, so a non-negative start means
        // the heading span survived.
        for (Object span : heading) {
            assertTrue(span.toString(), text.getText().getSpanStart(span) >= 0);
        }

        clickStyleCheck(editor.get());
        assertFalse(app.isStylecheck());
        text = editor.get().findViewById(R.id.editor);
        type(text, " Basically.");
        // The empty list shows that turning the check off also removed the earlier mark on really.
        assertEquals(new ArrayList<String>(), marked(text));
    }

    @Test
    @Config(shadows = KeyboardShadow.class)
    public void categoriesAndLanguagesChooseWhatIsChecked() throws Exception {
        ActivityController<EditorActivity> editor = AppLauncher.openDocument("Draft.md", "");
        clickStyleCheck(editor.get());
        WriterEditText text = editor.get().findViewById(R.id.editor);
        type(text, "Basically, at the end of the day it is a free gift. ");
        List<String> all = marked(text);
        // containsAll rather than equality, so the assertion does not depend on other words
        // English patterns might mark.
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Basically", "at the end of the day", "free")));

        // Fillers off: the filler goes, the others stay.
        PreferenceFragment settings = openSettings(editor);
        // Fillers were on, since Basically was marked, so this click turns them off.
        AppLauncher.clickPreference(settings.getActivity(), "setting.fillers");
        done(editor, settings);
        // French and German text while English is still the only language, so only the two
        // remaining English marks are expected.
        type(text, "C'est au final un weißer Schimmel.");
        assertEquals(Arrays.asList("at the end of the day", "free"), marked(text));

        // French chosen and a German keyboard enabled: English patterns no longer apply.
        settings = openSettings(editor);
        ((ListPreference) settings.findPreference("setting.language")).setValue("1");
        // A keyboard with package kbd, no settings activity and the label Keyboard; its language
        // comes from KeyboardShadow.
        InputMethodInfo keyboard = new InputMethodInfo("kbd", "kbd.Keyboard", "Keyboard", null);
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(keyboard));
        KeyboardShadow.subtypes = Collections.singletonList(new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeLocale("de_DE").setSubtypeMode("keyboard").build());
        done(editor, settings);
        type(text, " ");
        // Neither "at the end of the day" nor free is marked any more, though both are still in
        // the text.
        assertEquals(Arrays.asList("au final", "weißer"), marked(text));

        // Every category off: nothing is marked.
        settings = openSettings(editor);
        // Fillers are already off, so toggling these three leaves every category off.
        for (String key : new String[]{"setting.cliches", "setting.redundancies", "setting.custom"}) {
            AppLauncher.clickPreference(settings.getActivity(), key);
        }
        done(editor, settings);
        type(text, " ");
        assertEquals(new ArrayList<String>(), marked(text));
    }

    /** The enabled keyboard languages, which Robolectric's InputMethodManager does not keep. */
    @Implements(InputMethodManager.class)
    public static class KeyboardShadow extends ShadowInputMethodManager {
        /**
         * Static so the test can set it before the shadow is used. The shadow returns it for any
         * keyboard, and the empty default means no keyboard languages.
         */
        static List<InputMethodSubtype> subtypes = Collections.emptyList();

        @Implementation
        protected List<InputMethodSubtype> getEnabledInputMethodSubtypeList(InputMethodInfo info, boolean implicit) {
            return subtypes;
        }
    }

    @Test
    public void customPatternsFromSettingsTakeEffectAfterDone() throws Exception {
        ActivityController<EditorActivity> editor = AppLauncher.openDocument("Draft.md", "A flim flam idea, zorp green. Zorp greenish.");
        clickStyleCheck(editor.get());
        WriterEditText text = editor.get().findViewById(R.id.editor);
        assertEquals(new ArrayList<String>(), marked(text));
        PreferenceFragment settings = openSettings(editor);
        AppLauncher.clickPreference(settings.getActivity(), "setting.custompatterns");
        // This preference starts CustomPatternActivity instead of holding a value.
        Intent hostIntent = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(CustomPatternActivity.class.getName(), hostIntent.getComponent().getClassName());
        Activity host = Robolectric.buildActivity(CustomPatternActivity.class, hostIntent).setup().get();

        // Each add puts a new row at position 0, which then gets the text. After the loop, rows 0
        // to 4 hold dropped, the blank, the slash pattern, -flam and flim flam. So deleting row 0
        // removes dropped, and editing row 3 changes flim flam.
        String[] patterns = {"flim flam", "-flam", "/\\b~~zorp~~ (blue|green)\\b/", "  ", "dropped"};
        for (String pattern : patterns) {
            // idle lets the list bind the new row before row reads it.
            host.findViewById(R.id.custom_pattern_add).performClick();
            AppLauncher.idle();
            ((EditText) row(host, 0).findViewById(R.id.edit_text)).setText(pattern);
        }
        // Newest first: delete the top row, edit the oldest one; the blank row is not stored.
        row(host, 0).findViewById(R.id.action_delete).performClick();
        AppLauncher.idle();
        ((EditText) row(host, 3).findViewById(R.id.edit_text)).setText("flim flam idea");
        // Stored oldest first, the reverse of the list's order, and without the blank row. The
        // JSON encoding doubles each backslash of the pattern.
        assertEquals("[\"flim flam idea\",\"-flam\",\"/\\\\b~~zorp~~ (blue|green)\\\\b/\"]",
                app.mSharedPref.getString("CUSTOM_PATTERNS_KEY", null));
        host.findViewById(R.id.custom_pattern_help).performClick();
        Intent helpIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(StyleCheckCustomPatternHelpActivity.class.getName(), helpIntent.getComponent().getClassName());
        Activity help = Robolectric.buildActivity(StyleCheckCustomPatternHelpActivity.class, helpIntent).setup().get();
        assertTrue(AppLauncher.texts(help.getWindow().getDecorView()).contains(help.getString(R.string.custom_pattern_help_text)));
        host.finish();

        done(editor, settings);
        // In "A flim flam idea, zorp green. Zorp greenish." the rule flim flam idea matches. Of
        // the slash pattern's match, only zorp, the part between the tildes, is marked.
        type(text, " ");
        // The exception "flam" splits the rule in two pieces, each marked; \b keeps "greenish" out.
        assertEquals(Arrays.asList("flim ", " idea", "zorp"), marked(text));
    }

    /**
     * Toggles the check on or off, then idle runs whatever the toggle queued.
     */
    private void clickStyleCheck(EditorActivity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_stylecheck));
        AppLauncher.idle();
    }

    /**
     * The editor is paused and stopped as when settings cover it, so done can bring it back
     * through restart and resume.
     */
    private PreferenceFragment openSettings(ActivityController<EditorActivity> editor) {
        editor.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        editor.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return AppLauncher.settingsFragment(settings);
    }

    private void done(ActivityController<EditorActivity> editor, PreferenceFragment settings) {
        settings.getActivity().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        editor.restart().resume();
        AppLauncher.idle();
    }

    /**
     * Inserting at the end of the Editable fires its text watchers as typing would; idle then lets
     * queued work run.
     */
    private void type(WriterEditText text, String typed) {
        text.getText().insert(text.length(), typed);
        AppLauncher.idle();
    }

    /**
     * Robolectric does no layout pass by itself, so the list is measured and laid out at 480 by
     * 1600 to bind holders. findViewHolderForAdapterPosition returns null for a position with no
     * bound holder.
     */
    private static android.view.View row(Activity host, int position) {
        RecyclerView list = host.findViewById(R.id.custom_pattern_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The struck-through pieces in text order, each checked to be greyed over the same range. */
    private static List<String> marked(WriterEditText text) {
        Spanned spanned = text.getText();
        StylecheckStrikethroughSpan[] strikes = spanned.getSpans(0, spanned.length(), StylecheckStrikethroughSpan.class);
        // getSpans does not promise text order, so the strikes are sorted by start. Starts are
        // never negative, so the subtraction cannot overflow.
        Arrays.sort(strikes, (a, b) -> spanned.getSpanStart(a) - spanned.getSpanStart(b));
        List<String> pieces = new ArrayList<>();
        for (StylecheckStrikethroughSpan strike : strikes) {
            int start = spanned.getSpanStart(strike);
            int end = spanned.getSpanEnd(strike);
            boolean grey = false;
            // Any one colour span with exactly the strike's range and Color.GRAY is enough; a
            // wider or narrower grey span does not count.
            for (StylecheckForegroundColorSpan colour : spanned.getSpans(start, end, StylecheckForegroundColorSpan.class)) {
                grey |= spanned.getSpanStart(colour) == start && spanned.getSpanEnd(colour) == end
                        && colour.getForegroundColor() == Color.GRAY;
            }
            assertTrue(grey);
            pieces.add(spanned.subSequence(start, end).toString());
        }
        return pieces;
    }
}
