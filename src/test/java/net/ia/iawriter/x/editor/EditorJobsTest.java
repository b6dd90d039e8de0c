/*
 * Robolectric tests that open EditorActivity from the file list and drive it the way a user does:
 * by replacing text in the Editable, sending key-down events to onKeyPreIme, tapping touches,
 * menus and the keyboard extension row. The tests then check the text, selection, spans, and the
 * file written to the app's files directory. open and openRow route through start, which refreshes
 * the shared controller, editor and text fields; any test that recreates the activity must fetch
 * editor and text again. Saves are read from disk only after runServices has run. The autosave
 * timers are read and fired by reflection on java.util.Timer's private fields.
 */
package net.ia.iawriter.x.editor;

import static net.ia.iawriter.x.AppLauncher.clickPopupItem;
import static net.ia.iawriter.x.AppLauncher.runServices;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.editor.searchDialog.ActionShowHelpDialog;
import net.ia.iawriter.x.editor.searchDialog.ActionWhatNewDialog;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.keyboard.KeyboardExtensionView;
import net.ia.iawriter.x.markdown.MDForegroundColorSpan;
import net.ia.iawriter.x.markdown.MDLeadingMarginSpanStandard;
import net.ia.iawriter.x.preferences.SettingsActivity;
import net.ia.iawriter.x.preview.PreviewActivity;
import net.ia.iawriter.x.utilities.TypographyHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/**
 * The editor's jobs, each from the app's start: the launcher, the Documents row and a document's
 * row open EditorActivity as the file list does. Then the rules those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

    /**
     * The app's files directory holds every document these tests write and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file list that opened the editor; openRow taps rows in it again after the editor is
     * closed.
     */
    private FileListActivity list;
    private ActivityController<EditorActivity> controller;
    private EditorActivity editor;
    /**
     * The editor's WriterEditText; it is replaced each time start runs.
     */
    private WriterEditText text;

    /** From the app's start: the launcher, the Documents row, then the document's row. */
    private void open(String name, String content) throws Exception {
        // Opens the document through the file list as the launcher would; list is then taken from
        // the same launch for later openRow calls.
        start(AppLauncher.openDocument(name, content));
        list = AppLauncher.library.get();
    }

    /** Taps the document's row in the list. */
    private void openRow(String name) {
        // Rows show names without the ".md" suffix, so "Note.md" is looked up as "Note".
        AppLauncher.clickRow(list.findViewById(android.R.id.list), name.replace(".md", ""));
        start(AppLauncher.editor(list));
    }

    private void start(ActivityController<EditorActivity> opened) {
        controller = opened;
        editor = controller.get();
        // All typing, selection and key helpers below act on this view.
        text = editor.findViewById(R.id.editor);
    }

    private File file(String name) {
        // Documents are plain files in the files directory, so tests can write and read them
        // without going through the editor.
        return new File(app.getFilesDir(), name);
    }

    private void write(String name, String content) throws Exception {
        // Writes bypass the editor entirely, for setting up other files or changing the open file
        // from outside. UTF-8 is used both ways.
        Files.write(file(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void pauseEditor() {
        // Only a resumed editor is paused, so a test that already paused, finished or never opened
        // an editor is left as it is.
        if (editor != null && editor.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
    }

    /**
     * Runs at once the task the editor's java.util.Timer in the named field holds, and returns
     * the delay and period it was scheduled with, in ms.
     */
    private long[] fire(String timerField) throws Exception {
        // timerField names a private Timer field of EditorActivity, such as "textChangedTimer" or
        // "mTimer".
        Timer timer = (Timer) field(EditorActivity.class, timerField).get(editor);
        // Timer keeps its tasks in a private queue object.
        Object queue = field(Timer.class, "queue").get(timer);
        // That queue stores tasks in a 1-based heap array, so index 1 is the earliest task and
        // index 0 is unused; only the first scheduled task is taken.
        TimerTask task = ((TimerTask[]) field(queue.getClass(), "queue").get(queue))[1];
        // Delay is the time left until the next run, measured a little after scheduling, so it
        // comes out slightly under the value requested.
        long delay = field(TimerTask.class, "nextExecutionTime").getLong(task) - System.currentTimeMillis();
        // TimerTask stores a fixed-delay period as a negative number and a one-shot task as 0.
        // Negating turns schedule(task, d, 120000) into 120000 and leaves a one-shot task at 0.
        long period = -field(TimerTask.class, "period").getLong(task);
        // The timer is cancelled before running the task here, so its own thread cannot run the
        // same task a second time.
        timer.cancel();
        task.run();
        // The task's save work is finished before the caller reads the file.
        runServices();
        return new long[]{delay, period};
    }

    /**
     * setAccessible is needed because both the editor's timers and the JDK's Timer internals are
     * private.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void key(int code, int meta) {
        // Only ACTION_DOWN is sent, straight to onKeyPreIme, where the editor handles its
        // shortcuts before any input method. meta carries modifiers such as META_CTRL_ON.
        text.onKeyPreIme(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
    }

    private void type(String s) {
        // Replacing the selection is what a keyboard does, so the Editable's watchers run. With no
        // selection the string is inserted at the cursor.
        text.getText().replace(text.getSelectionStart(), text.getSelectionEnd(), s);
    }

    @Test
    public void opensTypesAndSavesOnPauseThenTheCursorComesBack() throws Exception {
        open("Note.md", "# Title\n\nSome text.\n");
        assertEquals("# Title\n\nSome text.\n", text.getText().toString());
        // Offset 8 is the empty line after "# Title\n", so the typed text fills that line.
        text.setSelection(8);
        type("New ");
        controller.pause();
        runServices();
        assertEquals("# Title\nNew \nSome text.\n", read("Note.md"));
        controller.stop().destroy();
        openRow("Note.md");
        // After a full stop, destroy and reopen, the cursor is back where typing left it: 8 + 4 =
        // 12.
        assertEquals(12, text.getSelectionStart());
    }

    @Test
    public void savesAfterAPauseInTypingEveryTwoMinutesOnRotationAndWithCtrlS() throws Exception {
        open("Timed.md", "a\n");
        text.setSelection(1);
        type("b");
        // Typing starts a one-shot save about 15 s later (period 0, within 1 s).
        long[] timer = fire("textChangedTimer");
        assertEquals(15000, timer[0], 1000);
        assertEquals(0, timer[1]);
        assertEquals("ab\n", read("Timed.md"));
        type("c");
        // mTimer repeats every 120 s with fixed delay, and its first run comes within 120 s.
        timer = fire("mTimer");
        assertEquals(120000, timer[1]);
        assertTrue(timer[0] <= 120000);
        assertEquals("abc\n", read("Timed.md"));
        type("d");
        key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
        // Ctrl+S saves after the main looper runs for 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        runServices();
        assertEquals("abcd\n", read("Timed.md"));
        type("e");
        // A copy of the current configuration with only the orientation changed, so
        // configurationChange sees a real change and the editor saves.
        Configuration landscape = new Configuration(editor.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        runServices();
        assertEquals("abcde\n", read("Timed.md"));
    }

    @Test
    public void anOutsideChangeReloadsOnlyWhenNothingIsUnsaved() throws Exception {
        open("Shared.md", "one\n");
        write("Shared.md", "two\n");
        fileChangedOutside();
        // The editor has no unsaved text, so the outside change is loaded.
        assertEquals("two\n", text.getText().toString());
        type("mine ");
        write("Shared.md", "three\n");
        fileChangedOutside();
        // With "mine " unsaved, the later outside change to "three" is ignored and the typed text
        // is kept.
        assertEquals("mine two\n", text.getText().toString());
    }

    /** What a file system does when the open file changed: calls the editor's file listener. */
    private void fileChangedOutside() throws Exception {
        // The listener field of the application's file manager is the one the editor registered
        // for the open file.
        Object manager = ((WriterApplication) app).mFileManager;
        ((FileSystem.Listener) field(manager.getClass(), "mFileListener").get(manager)).onChange();
        runServices();
    }

    @Test
    public void backAndARightSwipeReturnToTheList() throws Exception {
        open("Back.md", "text\n");
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // The finishing editor is paused before its row is tapped again, as Android would do.
        controller.pause();
        openRow("Back.md");
        text.setSelection(0);
        type("more ");
        long t = SystemClock.uptimeMillis();
        // A 400 px move to the right at the same height within 40 ms counts as a right swipe that
        // finishes the editor. The typed text is still saved.
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 400, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 450, 400, 0));
        assertTrue(editor.isFinishing());
        runServices();
        assertEquals("more text\n", read("Back.md"));
    }

    @Test
    public void theTextSurvivesARecreate() throws Exception {
        open("Keep.md", "kept\n");
        text.setSelection(4);
        type(" and typed");
        // recreate replaces the activity instance, so editor and text are fetched again; the old
        // references point at the destroyed views.
        controller.recreate();
        editor = controller.get();
        text = editor.findViewById(R.id.editor);
        runServices();
        assertEquals("kept and typed\n", text.getText().toString());
    }

    @Test
    public void markdownIsHighlightedAsYouTypeInTheMonoFonts() throws Exception {
        open("Marks.md", "");
        TypographyHelper fonts = ((WriterApplication) app).mTypographyHelper;
        // Text is set in the mono regular face by default.
        assertSame(fonts.iAWriterMonoSpaceRegular, text.getTypeface());
        // All the Markdown is inserted in one replace, and highlighting still covers every mark.
        type("# Head\n- item *em* **strong** [a](http://x.y) `code`\n<!-- note --> ==mark==");
        Editable e = text.getText();
        // Offset 2 is the "H" of "# Head", which is in the heading's bold face.
        assertEquals(fonts.iAWriterMonoSpaceBold, face(e, 2));
        // "# Head\n" takes 7 characters, so offset 10 falls inside the "- item" line, which
        // carries exactly one leading margin span.
        assertEquals(1, e.getSpans(10, 10, MDLeadingMarginSpanStandard.class).length);
        assertEquals(fonts.iAWriterMonoSpaceItalic, face(e, e.toString().indexOf("em*")));
        assertEquals(fonts.iAWriterMonoSpaceBold, face(e, e.toString().indexOf("strong")));
        // Between "[a" and " `" the link has exactly two markdown colour spans.
        assertEquals(2, e.getSpans(e.toString().indexOf("[a"), e.toString().indexOf(" `"), MDForegroundColorSpan.class).length);
        // A zero-width query at "note" returns only spans that cover it. ForegroundColorSpan also
        // matches MDForegroundColorSpan.
        assertEquals(1, e.getSpans(e.toString().indexOf("note"), e.toString().indexOf("note"), ForegroundColorSpan.class).length);
        // length - 3 is the "k" of "==mark==", which sits under the background span.
        assertEquals(1, e.getSpans(e.length() - 3, e.length() - 3, BackgroundColorSpan.class).length);
        // Taking a marker away takes the highlight away.
        e.delete(e.length() - 1, e.length());
        e.delete(e.toString().indexOf("-->"), e.toString().indexOf("-->") + 1);
        assertEquals(0, e.getSpans(e.length() - 3, e.length() - 3, BackgroundColorSpan.class).length);
        assertEquals(0, e.getSpans(e.toString().indexOf("note"), e.toString().indexOf("note"), ForegroundColorSpan.class).length);
    }

    /**
     * Every typeface span at the character is applied to one paint; a face is returned only when
     * exactly one span covers the character, so no span or overlapping spans give null.
     */
    private static Typeface face(Editable e, int at) {
        TypographyHelper.CustomTypefaceSpan[] spans = e.getSpans(at, at + 1, TypographyHelper.CustomTypefaceSpan.class);
        TextPaint paint = new TextPaint();
        for (TypographyHelper.CustomTypefaceSpan span : spans) {
            span.updateDrawState(paint);
        }
        return spans.length == 1 ? paint.getTypeface() : null;
    }

    @Test
    public void formattingFromTheMenuTheCtrlKeysAndTheKeyboardRow() throws Exception {
        // A URL is put on the clipboard so that the link job can wrap the word with it.
        open("Format.md", "");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("url", "https://example.com"));
        // menu item, Ctrl key and its meta state, keyboard row code, text before, text after
        Object[][] jobs = {
                {R.id.action_bold, KeyEvent.KEYCODE_B, 0, 30, "word", "**word**"},
                {R.id.action_emphasis, KeyEvent.KEYCODE_I, 0, 37, "word", "*word*"},
                {R.id.action_strikethrough, KeyEvent.KEYCODE_MINUS, 0, 69, "word", "~~word~~"},
                {R.id.action_heading_1, KeyEvent.KEYCODE_1, 0, 8, "word", "# word"},
                {R.id.action_link, KeyEvent.KEYCODE_K, 0, 39, "word", "[word](https://example.com)"},
                {R.id.action_footnote, KeyEvent.KEYCODE_K, KeyEvent.META_SHIFT_ON, 34, "word", "[^word]"},
                {R.id.action_list, KeyEvent.KEYCODE_L, 0, 40, "word", "- word"},
                {R.id.action_ordered_list, KeyEvent.KEYCODE_L, KeyEvent.META_SHIFT_ON, 43, "word", "1. word"},
                {R.id.action_task_list, KeyEvent.KEYCODE_L, KeyEvent.META_ALT_ON, 48, "word", "- [ ] word"},
                {R.id.action_checkmark, KeyEvent.KEYCODE_PERIOD, 0, 56, "- [ ] word", "- [x] word"},
        };
        // The keyboard extension row is a KeyboardView, so tapKey can find its keys by code.
        KeyboardExtensionView row = editor.findViewById(R.id.keyboard_extension_view);
        for (Object[] job : jobs) {
            for (int way = 0; way < 3; way++) {
                // The text is reset before each way so that the three ways start from the same
                // state.
                text.setText((String) job[4]);
                // length - 2 places the cursor inside the word: offset 2 in "word", offset 8 in "-
                // [ ] word". The formatting therefore applies to the word under the cursor.
                text.setSelection(text.length() - 2);
                if (way == 0) {
                    // The Menu key opens the popup whose item is then clicked.
                    key(KeyEvent.KEYCODE_MENU, 0);
                    clickPopupItem((Integer) job[0]);
                } else if (way == 1) {
                    // The Ctrl shortcut, with Shift or Alt added where the job row asks for it.
                    key((Integer) job[1], KeyEvent.META_CTRL_ON | (Integer) job[2]);
                } else {
                    tapKey(row, (Integer) job[3]);
                }
                // The message names the way (0 menu, 1 Ctrl key, 2 keyboard row) that produced the
                // wrong text.
                assertEquals("way " + way, job[5], text.getText().toString());
            }
        }
    }

    private void assertSelection(int start, int end) {
        // Both ends are compared as one string, so a failure shows the whole selection.
        assertEquals(start + ".." + end, text.getSelectionStart() + ".." + text.getSelectionEnd());
    }

    /** Touches the key of the keyboard extension row with that code. */
    private static void tapKey(KeyboardView row, int code) {
        // The first key whose primary code matches is tapped at its centre, with down and up 50 ms
        // apart. If no key has the code, the test fails.
        for (Keyboard.Key key : row.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                long t = SystemClock.uptimeMillis();
                float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                row.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                row.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        fail("no key " + code);
    }

    @Test
    public void enterContinuesListsATapTogglesATaskAndUndoRedoTabWordDeleteAndSelectionMoves() throws Exception {
        open("Lists.md", "- [ ] milk\n");
        // Enter continues the list with a box.
        text.setSelection(10);
        type("\n");
        type("eggs");
        assertEquals("- [ ] milk\n- [ ] eggs\n", text.getText().toString());
        // A tap on a box toggles its task.
        Layout layout = text.getLayout();
        // Character 3 is inside the "[ ]" box of the first line. The total padding converts layout
        // coordinates to view coordinates, and y is 1 px below the line's top.
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(3);
        float y = text.getTotalPaddingTop() + layout.getLineTop(0) + 1;
        long t = SystemClock.uptimeMillis();
        text.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        text.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("- [x] milk\n- [ ] eggs\n", text.getText().toString());
        // 11 characters of "- [ ] milk\n" plus 10 of "- [ ] eggs" put offset 21 at the end of
        // "eggs".
        text.setSelection(21);
        // Undo takes the toggle back, then the typed word in one step; redo brings the word
        // again (the keyboard row's keys).
        KeyboardExtensionView row = editor.findViewById(R.id.keyboard_extension_view);
        // Key 54 undoes, first the toggle and then the typed "eggs" as one step.
        tapKey(row, 54);
        assertEquals("- [ ] milk\n- [ ] eggs\n", text.getText().toString());
        tapKey(row, 54);
        assertEquals("- [ ] milk\n- [ ] \n", text.getText().toString());
        // Pausing saves the undone text. Resuming afterwards lets the redo key, 46, bring "eggs"
        // back from the undo history.
        controller.pause();
        runServices();
        assertEquals("- [ ] milk\n- [ ] \n", read("Lists.md"));
        controller.resume();
        tapKey(row, 46);
        assertEquals("- [ ] milk\n- [ ] eggs\n", text.getText().toString());
        // Tab, word delete, word moves and word selection.
        key(KeyEvent.KEYCODE_TAB, 0);
        assertEquals("- [ ] milk\n- [ ] eggs    \n", text.getText().toString());
        key(KeyEvent.KEYCODE_DEL, KeyEvent.META_CTRL_ON);
        assertEquals("- [ ] milk\n- [ ] eggs\n", text.getText().toString());
        text.setSelection(10);
        // From offset 10, Ctrl+Backspace deletes the whole word "milk".
        key(KeyEvent.KEYCODE_DEL, KeyEvent.META_CTRL_ON);
        assertEquals("- [ ] \n- [ ] eggs\n", text.getText().toString());
        // The text is now "- [ ] \n- [ ] eggs\n", so offset 17 is the end of "eggs".
        // Ctrl+Shift+Left selects back to its start at 13.
        text.setSelection(17);
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertSelection(13, 17);
        text.setSelection(17);
        // Home goes to the line start at 7; Ctrl+Right stops at 8, after "-"; Ctrl+Up goes first
        // to 7 and then to 0.
        key(KeyEvent.KEYCODE_MOVE_HOME, 0);
        assertSelection(7, 7);
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_CTRL_ON);
        assertSelection(8, 8);
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_CTRL_ON);
        assertSelection(7, 7);
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_CTRL_ON);
        assertSelection(0, 0);
        // Shift+End selects to the end of the first line (0..6), and Ctrl+Shift+Down extends the
        // selection to the end of the next line (0..17).
        key(KeyEvent.KEYCODE_MOVE_END, KeyEvent.META_SHIFT_ON);
        assertSelection(0, 6);
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertSelection(0, 17);
    }

    @Test
    public void findAndReplaceCountsMovesReplacesWithTheMatchOptionsAndSaves() throws Exception {
        open("Find.md", "cat category Cat\ncat\n");
        // Ctrl+F shows the replace bar. Typing "cat" counts 4 matches without case: "cat",
        // "category", "Cat" and the second line's "cat". The first match is selected.
        key(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.linear_Layout_replace).getVisibility());
        TextView count = editor.findViewById(R.id.text_view_find_count);
        ((EditText) editor.findViewById(R.id.edit_tetx_replace_find)).setText("cat");
        assertEquals("4", count.getText().toString());
        assertSelection(0, 3);
        editor.findViewById(R.id.image_view_replace_next).performClick();
        assertSelection(4, 7);
        editor.findViewById(R.id.image_view_replace_previous).performClick();
        assertSelection(0, 3);
        // Whole words, then also matching the case: only the last line's "cat" is left.
        editor.findViewById(R.id.replace_dots_horizontal).performClick();
        // Whole words drop the text's first "cat", which has no boundary before it, and
        // "category"; that leaves 2. Matching the case then drops "Cat", leaving 1.
        clickPopupItem(R.id.match_word);
        assertEquals("2", count.getText().toString());
        editor.findViewById(R.id.replace_dots_horizontal).performClick();
        clickPopupItem(R.id.match_text_case);
        assertEquals("1", count.getText().toString());
        ((EditText) editor.findViewById(R.id.edit_text_replace_content)).setText("dog");
        // Replace one changes only the selected match on the second line, and the result is saved
        // to disk.
        editor.findViewById(R.id.text_view_replace_one).performClick();
        runServices();
        assertEquals("cat category Cat\ndog\n", read("Find.md"));
        // Back to any match, still with the case: replace all.
        editor.findViewById(R.id.replace_dots_horizontal).performClick();
        // Any match with case on finds "cat" and "category", so replace all gives "dog dogegory".
        clickPopupItem(R.id.match_contains);
        assertEquals("2", count.getText().toString());
        editor.findViewById(R.id.text_view_replace_all).performClick();
        runServices();
        assertEquals("dog dogegory Cat\ndog\n", read("Find.md"));
        editor.findViewById(R.id.image_replace_close).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.linear_Layout_replace).getVisibility());
    }

    @Test
    public void replacingTheLastMatchWithShorterTextIsSaved() throws Exception {
        open("End.md", "a cat\n");
        // A shorter replacement at the very end of the text is still saved.
        key(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
        ((EditText) editor.findViewById(R.id.edit_tetx_replace_find)).setText("cat");
        ((EditText) editor.findViewById(R.id.edit_text_replace_content)).setText("x");
        editor.findViewById(R.id.text_view_replace_one).performClick();
        runServices();
        assertEquals("a x\n", read("End.md"));
    }

    @Test
    public void quickSearchOffersActionsRecentFilesAndFilesByNameAndContent() throws Exception {
        // Other.md is written before the editor opens, so it is among the files the quick search
        // finds.
        write("Other.md", "about zebras\n");
        open("Quick.md", "word\n");
        // The cursor at 2 inside "word" is where the Bold action later applies.
        text.setSelection(2);
        // Ctrl+O opens the quick search; actions, recent files and content matches each have their
        // own list.
        key(KeyEvent.KEYCODE_O, KeyEvent.META_CTRL_ON);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.Linear_Layout_search).getVisibility());
        ListView actions = editor.findViewById(R.id.list_rencent_action);
        ListView files = editor.findViewById(R.id.list_rencent_file);
        ListView contents = editor.findViewById(R.id.list_search_content);
        // The three most recent actions, each with an icon, and the recent files.
        waitFor(() -> actions.getAdapter().getCount() == 3);
        assertEquals("New Document", AppLauncher.texts(actions.getAdapter().getView(0, null, actions)).get(0));
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) actions.getAdapter().getView(i, null, actions).findViewById(R.id.item_icon)).getDrawable());
        }
        assertEquals(2, files.getAdapter().getCount());
        // An action found by name runs, and leads the recent ones next time.
        EditText query = editor.findViewById(R.id.edit_tetx_quick_search);
        query.setText("bold");
        waitFor(() -> actions.getAdapter().getCount() == 1);
        // Running the found action wraps the word in bold and closes the search.
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, actions.getAdapter().getItemId(0));
        assertEquals("**word**\n", text.getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.Linear_Layout_search).getVisibility());
        // The search key reopens it, and Bold now leads the recent actions.
        key(KeyEvent.KEYCODE_SEARCH, 0);
        waitFor(() -> actions.getAdapter().getCount() == 3);
        assertEquals("Bold", AppLauncher.texts(actions.getAdapter().getView(0, null, actions)).get(0));
        // Help and What's new show their dialogs.
        String[][] dialogs = {{"Help", ActionShowHelpDialog.class.getName()}, {"What's New", ActionWhatNewDialog.class.getName()}};
        for (String[] dialog : dialogs) {
            key(KeyEvent.KEYCODE_O, KeyEvent.META_CTRL_ON);
            query.setText(dialog[0]);
            // The wait checks the row's text as well as the count, so the click hits the action
            // asked for.
            waitFor(() -> actions.getAdapter().getCount() == 1
                    && AppLauncher.texts(actions.getAdapter().getView(0, null, actions)).contains(dialog[0]));
            actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, actions.getAdapter().getItemId(0));
            AppLauncher.idle();
            // Both dialogs are shown under the same fragment tag; each is dismissed before the
            // next query.
            DialogFragment shown = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog_fragment_search");
            assertEquals(dialog[1], shown.getClass().getName());
            shown.dismiss();
            AppLauncher.idle();
        }
        key(KeyEvent.KEYCODE_O, KeyEvent.META_CTRL_ON);
        // Files by content and by name; choosing one opens it.
        query.setText("zebra");
        waitFor(() -> contents.getAdapter().getCount() == 1);
        query.setText("oth");
        waitFor(() -> files.getAdapter().getCount() == 1);
        // Choosing the file loads Other.md in the same controller's activity, so editor is fetched
        // again. Quick.md has been saved with the bold word.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        runServices();
        editor = controller.get();
        assertEquals("about zebras\n", ((WriterEditText) editor.findViewById(R.id.editor)).getText().toString());
        assertEquals("**word**\n", read("Quick.md"));
    }

    @Test
    public void quickSearchListsARecentFileWithAPercentSignInItsName() throws Exception {
        // A percent sign in a file name must still appear as the row's text.
        write("50% off.md", "sale\n");
        open("Quick.md", "word\n");
        key(KeyEvent.KEYCODE_O, KeyEvent.META_CTRL_ON);
        ListView files = editor.findViewById(R.id.list_rencent_file);
        waitFor(() -> files.getAdapter().getCount() == 2);
        String rows = "";
        for (int i = 0; i < 2; i++) {
            // Each row's texts are appended as a list string, e.g. "[50% off.md, documents]".
            rows += AppLauncher.texts(files.getAdapter().getView(i, null, files));
        }
        assertTrue(rows, rows.contains("[50% off.md, documents]"));
    }

    /** Lets the main thread run until the condition holds (the quick search runs on a timer). */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 250 rounds of 20 ms, about 5 s of wall time, idling the main looper each round.
        // The final assert then fails if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppLauncher.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void duringTheTrialTheMenuRunsFocusNightWordCountAndFontSize() throws Exception {
        open("Menu.md", "One here. Two is here. Three.\n");
        WriterApplication writer = (WriterApplication) app;
        // Focus mode greys the text around the sentence with the cursor.
        text.setSelection(12);
        shadowOf(editor).clickMenuItem(R.id.action_focus_mode);
        AppLauncher.idle();
        assertTrue(writer.isFocusMode());
        assertEquals("0..10 23..30", blinds());
        shadowOf(editor).clickMenuItem(R.id.action_focus_mode);
        assertFalse(writer.isFocusMode());
        assertEquals("", blinds());
        // Word count, shown while typing.
        shadowOf(editor).clickMenuItem(R.id.action_word_count);
        assertTrue(writer.countWords());
        // The cursor goes just before the final newline, and " F", "o", "u" are typed there one by
        // one.
        text.setSelection(text.length() - 1);
        type(" F");
        type("o");
        type("u");
        // The count shows once WORD_COUNT_DELAY_MS has passed: 34 characters including the
        // newline, 7 words and 4 sentences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EditorActivity.WORD_COUNT_DELAY_MS));
        AppLauncher.idle();
        assertEquals(editor.getString(R.string.word_counter, 34, 7, 4),
                ((TextView) editor.findViewById(R.id.word_count_text)).getText().toString());
        // Font size: small, medium and large steps.
        shadowOf(editor).clickMenuItem(R.id.action_format_size);
        AppLauncher.idle();
        View sizes = AppLauncher.popupList().getChildAt(0);
        // Each button's size in sp is converted to pixels and compared with a 0.5 px tolerance.
        int[][] steps = {{R.id.small_font_size_button, 16}, {R.id.medium_font_size_button, 17}, {R.id.large_font_size_button, 18}};
        for (int[] step : steps) {
            sizes.findViewById(step[0]).performClick();
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, step[1], editor.getResources().getDisplayMetrics()),
                    text.getTextSize(), 0.5f);
        }
        // Night mode: Night, Day, and Abyss when that is the chosen night.
        int[] themes = {R.color.editor_background_night, R.color.editor_background_day, R.color.editor_background_abyss};
        for (int theme : themes) {
            if (theme == R.color.editor_background_abyss) {
                // The Abyss preference is set just before the third click, so that night mode now
                // uses Abyss.
                writer.mSharedPref.edit().putBoolean("setting.nightModeAbyss", true).apply();
            }
            shadowOf(editor).clickMenuItem(R.id.action_night_mode);
            AppLauncher.idle();
            // Each night-mode switch gives the controller a new activity, so editor is fetched
            // again before its background is read.
            editor = controller.get();
            assertEquals(editor.getColor(theme), ((ColorDrawable) editor.getWindow().getDecorView().getBackground()).getColor());
        }
        // The typed text survives every theme switch.
        assertEquals("One here. Two is here. Three. Fou\n", ((WriterEditText) editor.findViewById(R.id.editor)).getText().toString());
    }

    /**
     * Lists the ranges of the focus spans, skipping markdown colour spans, as "start..end"
     * separated by spaces, in the order getSpans returns them. Gives "" when there are none.
     */
    private String blinds() {
        Editable e = text.getText();
        StringBuilder ranges = new StringBuilder();
        for (ForegroundColorSpan span : e.getSpans(0, e.length(), ForegroundColorSpan.class)) {
            if (!(span instanceof MDForegroundColorSpan)) {
                ranges.append(ranges.length() > 0 ? " " : "").append(e.getSpanStart(span)).append("..").append(e.getSpanEnd(span));
            }
        }
        return ranges.toString();
    }

    @Test
    public void afterTheTrialTheMenuOpensTheBuyDialog() throws Exception {
        // Forty days after the trial began, each gated item opens BuyDialog, no mode turns on and
        // the text is not touched.
        AppLauncher.trialBeganDaysAgo(40);
        open("Locked.md", "text\n");
        int[] items = {R.id.action_focus_mode, R.id.action_night_mode, R.id.action_word_count, R.id.action_format_size,
                R.id.action_new_document};
        for (int item : items) {
            shadowOf(editor).clickMenuItem(item);
            assertEquals(BuyDialog.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        }
        WriterApplication writer = (WriterApplication) app;
        assertFalse(writer.isFocusMode() || writer.isNightMode() || writer.countWords());
        assertEquals("text\n", text.getText().toString());
    }

    @Test
    public void theMenuMakesANewDocumentAndOpensPreviewAndSettings() throws Exception {
        open("First.md", "first\n");
        text.setSelection(5);
        type("!");
        // A new document first saves the current one, then clears the editor.
        shadowOf(editor).clickMenuItem(R.id.action_new_document);
        runServices();
        assertEquals("first!\n", read("First.md"));
        assertEquals("", text.getText().toString());
        type("# Fresh start\n");
        controller.pause();
        runServices();
        // The first heading names the new file: "# Fresh start" is saved as "Fresh start.md".
        assertEquals("# Fresh start\n", read("Fresh start.md"));
        controller.resume();
        shadowOf(editor).clickMenuItem(R.id.action_preview);
        assertEquals(PreviewActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        shadowOf(editor).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    // The rules the jobs rest on.

    @Test
    public void enterContinuesOrEndsEachKindOfList() throws Exception {
        open("Rules.md", "");
        // Each case is the line before Enter and the text after it. Bullets keep their mark and
        // indentation, numbers count up (9 to 10, 1.2 to 1.3), tasks get a new box, an empty item
        // is cleared to a bare newline, and plain lines and headings get a plain newline.
        String[][] cases = {
                {"- a", "- a\n- "}, {"* a", "* a\n* "}, {"  + a", "  + a\n  + "}, {"9. a", "9. a\n10. "},
                {"1.2. a", "1.2. a\n1.3. "}, {"3. [ ] a", "3. [ ] a\n4. [ ] "}, {"- ", "\n"}, {"12. ", "\n"},
                {"plain", "plain\n"}, {"# head", "# head\n"},
        };
        for (String[] c : cases) {
            text.setText(c[0]);
            text.setSelection(c[0].length());
            type("\n");
            assertEquals(c[0], c[1], text.getText().toString());
        }
    }

    @Test
    public void formattingTogglesAndSwitchesMarks() throws Exception {
        open("Rules.md", "");
        // text, selection start and end (-1: the cursor only), Ctrl key and meta, text after
        Object[][] cases = {
                {"a **word** b", 5, -1, KeyEvent.KEYCODE_B, 0, "a word b"},
                {"a *word* b", 4, -1, KeyEvent.KEYCODE_I, 0, "a word b"},
                {"a ~~word~~ b", 5, -1, KeyEvent.KEYCODE_MINUS, 0, "a word b"},
                {"a **word** b", 5, -1, KeyEvent.KEYCODE_I, 0, "a *word* b"},
                {"a ***word*** b", 6, -1, KeyEvent.KEYCODE_B, 0, "a *word* b"},
                {"a **porch** b", 4, 9, KeyEvent.KEYCODE_K, 0, "a **[porch]()** b"},
                {"two words", 0, 9, KeyEvent.KEYCODE_B, 0, "**two words**"},
                {"**two words**", 2, 11, KeyEvent.KEYCODE_B, 0, "two words"},
                {"## a", 3, -1, KeyEvent.KEYCODE_1, 0, "# a"},
                {"# a", 2, -1, KeyEvent.KEYCODE_1, 0, "a"},
                {"1. a", 3, -1, KeyEvent.KEYCODE_L, 0, "- a"},
                {"- a", 2, -1, KeyEvent.KEYCODE_L, 0, "a"},
                {"a\nb\nc", 0, 5, KeyEvent.KEYCODE_L, KeyEvent.META_SHIFT_ON, "1. a\n1. b\n1. c"},
                {"- [x] a\n- [ ] b", 0, 15, KeyEvent.KEYCODE_PERIOD, 0, "- [ ] a\n- [x] b"},
        };
        for (Object[] c : cases) {
            text.setText((String) c[0]);
            // A -1 end means only the cursor is placed at the start value; otherwise the range is
            // selected.
            if ((Integer) c[2] < 0) {
                text.setSelection((Integer) c[1]);
            } else {
                text.setSelection((Integer) c[1], (Integer) c[2]);
            }
            key((Integer) c[3], KeyEvent.META_CTRL_ON | (Integer) c[4]);
            // The message is the starting text of the failing case. The cases show a mark being
            // toggled off, bold switched to italic, a link made inside bold, heading levels
            // stepped, lists switched, and each box in the selection flipped.
            assertEquals((String) c[0], c[5], text.getText().toString());
        }
    }

    @Test
    public void theMenuKeysKeyUpStaysWithTheEditor() throws Exception {
        open("Rules.md", "");
        // The Menu key's key-up dispatched before the input method is consumed, returning true.
        assertTrue(editor.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
    }

    @Test
    public void undoMergesTypingAndBackspacesAndRedoEndsWithANewEdit() throws Exception {
        open("Rules.md", "");
        // Typing one character at a time still merges into one undo step, and the two backspaces
        // into another.
        for (char c : "one two".toCharArray()) {
            type(String.valueOf(c));
        }
        text.getText().delete(6, 7);
        text.getText().delete(5, 6);
        text.setSelection(0);
        // An edit at a different place starts its own step.
        type("X");
        // Undo removes "X", then restores "wo", then removes all the typing; Ctrl+Shift+Z redoes
        // the typing.
        key(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals("one t", text.getText().toString());
        key(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals("one two", text.getText().toString());
        key(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals("", text.getText().toString());
        key(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("one two", text.getText().toString());
        type("!");
        // The new edit "!" ends the redo history, so this redo changes nothing.
        key(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("one two!", text.getText().toString());
    }

    @Test
    public void tabReplacesATextSelectedLeftward() throws Exception {
        open("Tab.md", "hello world\n");
        // Shift+Left three times from 5 keeps the anchor at 5 and moves the cursor to 2.
        Selection.setSelection(text.getText(), 5, 2);
        key(KeyEvent.KEYCODE_TAB, 0);
        // The leftward selection covers "llo" (2..5), and the tab's four spaces replace it before
        // " world".
        assertEquals("he     world\n", text.getText().toString());
    }

    @Test
    public void replaceModesCountWholeWordsStartsAndEndsWithOrWithoutCase() throws Exception {
        open("Rules.md", "");
        text.setText("cat category Cat\n(cat) bobcat\ncat\n");
        // any, whole word, starts with, ends with; then the same matching the case
        int[][] counts = new int[2][4];
        for (int mode = 1; mode <= 4; mode++) {
            // Each SearchHelper gets a mode and a match-case flag; updateQueryReplace returns the
            // number of matches.
            counts[0][mode - 1] = new SearchHelper((WriterApplication) app, editor, mode, false).updateQueryReplace("cat");
            counts[1][mode - 1] = new SearchHelper((WriterApplication) app, editor, mode, true).updateQueryReplace("cat");
        }
        // The text's very first word has no boundary before it, so it is no whole word nor start.
        assertArrayEquals(new int[]{6, 3, 4, 5}, counts[0]);
        assertArrayEquals(new int[]{5, 2, 3, 4}, counts[1]);
    }

    @Test
    public void replaceAllReplacesEachMatchWhereItWas() throws Exception {
        open("Rules.md", "");
        text.setText("The dog sat. A dog ran, dog!\n");
        SearchHelper search = new SearchHelper((WriterApplication) app, editor, 1, false);
        search.updateQueryReplace("dog");
        // Each "dog" becomes "hotdog" at its own place, with punctuation kept.
        search.updateTextAll("hotdog");
        assertEquals("The hotdog sat. A hotdog ran, hotdog!\n", text.getText().toString());

        // Starts-with finds the word after its boundary character, which stays.
        search = new SearchHelper((WriterApplication) app, editor, 3, false);
        search.updateQueryReplace("hot");
        search.updateTextAll("cold");
        assertEquals("The colddog sat. A colddog ran, colddog!\n", text.getText().toString());
    }

    @Test
    public void wordCountCountsCharactersWordsAndSentences() throws Exception {
        open("Rules.md", "");
        // The action bar is hidden before the counter writes its text.
        editor.getSupportActionBar().hide();
        String[][] cases = {{"", "0 0 0"}, {"One. Two three!", "15 3 2"}, {"— , ; ...", "9 0 1"}, {"# It's 3.5 kg.\n\nNext", "20 4 2"}};
        for (String[] c : cases) {
            WordCounter counter = new WordCounter(editor, c[0]);
            // doInBackground and onPostExecute run on the test thread in order, so the count is
            // shown without any executor.
            counter.doInBackground();
            counter.onPostExecute(null);
            // Each expected count is characters, words and sentences; "3.5" ends no sentence, and
            // "#" and the newlines count as characters but not as words.
            String[] n = c[1].split(" ");
            assertEquals(c[0], editor.getString(R.string.word_counter, Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2])),
                    ((TextView) editor.findViewById(R.id.word_count_text)).getText().toString());
        }
    }

    @Test
    public void focusGreysAtMostFifteenHundredCharactersAroundTheSentenceOfItsLine() throws Exception {
        open("Rules.md", "");
        // before is 2000 characters, and the cursor goes 4 characters into "Mid one here. " (14
        // characters).
        String before = "Aa. ".repeat(500);
        text.setText(before + "Mid one here. " + "Bb. ".repeat(500) + "\nNext line.");
        text.setSelection(before.length() + 4);
        text.setFocus();
        // The greyed ranges stop 1500 characters either side of the sentence: 500..2000 and
        // 2014..3514.
        assertEquals((before.length() - 1500) + ".." + before.length() + " " + (before.length() + 14) + ".." + (before.length() + 1514), blinds());
        // On the last line, "Next line.", length - 10 is the line start. The range before it is
        // capped at 1500, and the range after is empty at the text's end.
        text.setSelection(text.length() - 2);
        text.setFocus();
        assertEquals((text.length() - 10 - 1500) + ".." + (text.length() - 10) + " " + text.length() + ".." + text.length(), blinds());
    }
}
