/*
 * Provides the Markdown editing field of the editor screen. Hardware keys are caught before the
 * input method and turned into formatting shortcuts, cursor and selection moves, search, save and
 * preview commands. The field also watches its own text so it can reparse changed regions,
 * continue lists and run a background style check. Each edit is recorded as a range by one reused
 * marker span in onTextChanged; afterTextChanged reads that range back, removes the marker and
 * passes the range to the Markdown parser, then starts a style-check task whose result adds
 * strike-through spans. A changed flag shared with the host activity tracks unsaved text: setText
 * and textSaved clear it, while edits and undo set it. Focus mode dims the text before and after
 * the sentence at the cursor with two blind spans.
 */
package net.ia.iawriter.x.editor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.net.URL;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.searchDialog.LinearLayoutSearch;
import net.ia.iawriter.x.keyboard.KeyboardExtensionView;
import net.ia.iawriter.x.markdown.MarkdownParser;
import net.ia.iawriter.x.stylecheck.StyleCheckResult;
import net.ia.iawriter.x.stylecheck.pattern.PatternRange;
import net.ia.iawriter.x.utilities.TypographyHelper;

import timber.log.Timber;

/**
 * Needs an EditorActivity as its Context at run time, because setup casts the context to it and
 * most handlers call back into that activity or look up its views.
 */
public class WriterEditText extends AppCompatEditText implements TextWatcher {
    /**
     * Codes that insertFormatting switches on to pick a tag pair; only their distinctness matters.
     */
    private static final int FORMAT_BOLD = 1;
    private static final int FORMAT_ITALICS = 2;
    private static final int FORMAT_STRIKETHROUGH = 3;
    private static final int FORMAT_HYPERLINK = 4;
    private static final int FORMAT_FOOTNOTE = 5;
    private static final int FORMAT_HIGHLIGHT = 6;
    /**
     * Values of mSelectionDirection, telling shift-moves whether the selection is growing to the
     * right or to the left, so an opposite key contracts instead of extending.
     */
    private static final int  UNKNOWN  = 0;
    private static final int  RIGHT    = 1;   // selection moves rightward
    private static final int  LEFT     = 2;   // selection moves leftward
    /**
     * Number of characters each blind span reaches beyond the current sentence in setFocus, so a
     * long document is not dimmed end to end.
     */
    private static final int BLIND_SIZE = 1500;
    private EditorActivity mEditor = null;
    private MarkdownParser mMarkdownParser;
    private WriterApplication mApplication;
    /**
     * Two separate span objects are needed because a Spannable keeps one position per span object,
     * so one instance could not cover both sides of the sentence.
     */
    private ForegroundColorSpan mFirstBlind, mSecondBlind;
    /**
     * One reused instance: each setSpan call moves it rather than adding a new span, and colour 0
     * is a fully transparent background, so it only records the edited range.
     */
    private BackgroundColorSpan mMarkerSpan;
    private boolean mFocusMode;
    /**
     * Starts true, so a field whose text was never loaded through setText counts as unsaved.
     */
    private boolean mTextChanged = true;
    /**
     * Counts consecutive one-character edits; onTextChanged reports typing every third one.
     */
    private int mTypingTracker = 0;
    private int mSelectionDirection = 0;
    /**
     * Selection recorded after the last handled shift or vertical key; a mismatch with the live
     * selection means it moved some other way, which resets the direction and the vertical
     * reference offset.
     */
    private int mLastSelectionStart = -1;
    private int mLastSelectionEnd  =  -1;
    /**
     * Value returned by the last WriterSelection.moveUp or moveDown and passed back on the next
     * vertical move; -1 means start fresh.
     */
    private int mReferenceOffset = -1;
    /**
     * Used to debounce Ctrl+R and Ctrl+S: each press cancels the pending runnable and schedules a
     * new one 500 ms later, so key repeats run the action once.
     */
    private Handler mHandler;
    private Runnable runnable;
    private UndoRedo mUndoRedo;

    /**
     * Latest style-check task; a new edit cancels it while it is running.
     */
    public SearchOperation operation;

    public WriterEditText (Context context) {
        super(context);
        setup(context);
    }

    public WriterEditText (Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public WriterEditText (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * In the layout editor's preview isInEditMode is true and there is no EditorActivity, so
     * everything except the Handler is skipped and the other fields stay null.
     */
    private void setup(Context context) {
        if (!isInEditMode()) {
            mEditor = (EditorActivity) context;
            mApplication = (WriterApplication) mEditor.getApplication();
            mMarkdownParser = mApplication.mMarkdownParser;

            int blindColor = WriterApplication.getThemeColor(R.attr.editor_blind);
            mFirstBlind = new ForegroundColorSpan(blindColor);
            mSecondBlind = new ForegroundColorSpan(blindColor);
            mFocusMode = false;

            if (workaroundOk()) {
                setEditableFactory(WriterEditableFactory.getInstance());
            }

            setTextSize(mApplication.mTypographyHelper.getEditorFontSize());
            setTypeface(mApplication.mTypographyHelper.iAWriterMonoSpaceRegular);
            // Average glyph width of the monospace font, measured on a 9 character sample
            float textWidth = getPaint().measureText("iA Writer");
            // Integer division truncates: a sample 95 px wide gives 10 px per character.
            int characterWidth = (int) (textWidth / 9.0f);
            mApplication.mTypographyHelper.setCharacterWidth(characterWidth);
            mMarkerSpan = new BackgroundColorSpan(0);
            // The field listens to itself, so edits made by this class's own methods also pass
            // through the marker and parse logic.
            this.addTextChangedListener(this);
            mUndoRedo = new UndoRedo(this);
        }
        mHandler = new Handler();
    }

    /**
     * True for every keyboard type other than KEYBOARD_NOKEYS, including KEYBOARD_UNDEFINED.
     */
    public static boolean hardwareKeyboardAvailable(){
       return (WriterApplication.getContext().getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
    }

    /**
     * Returning true consumes the key so neither the input method nor the default text handling
     * sees it; cases that break fall through to the final return.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // Key handling happens only on ACTION_DOWN; the Menu key's key-up is consumed too, so the
        // window opens no overflow menu. Any hardware key other than Escape and Back reports typing.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (hardwareKeyboardAvailable() && keyEvent.getKeyCode() != KeyEvent.KEYCODE_ESCAPE && keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                this.mEditor.userIsTyping();
            }
            // Within a key, the most specific modifier combination is tested first, so
            // Ctrl+Shift+K inserts a footnote and only plain Ctrl+K inserts a link.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_B:
                    if (keyEvent.isCtrlPressed()) {
                        insertBold();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_I:
                    if (keyEvent.isCtrlPressed()){
                        insertItalics();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_K:
                    if (keyEvent.isCtrlPressed() && keyEvent.isShiftPressed()) {
                        insertFootnote();
                        return true;
                    }
                    if (keyEvent.isCtrlPressed()) {
                        insertHyperlink();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    if (keyEvent.isCtrlPressed()) {
                        insertStrikethrough();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_1:
                    if (keyEvent.isCtrlPressed()) {
                        insertTitle(1);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_2:
                    if (keyEvent.isCtrlPressed()) {
                        insertTitle(2);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_3:
                    if (keyEvent.isCtrlPressed()) {
                        insertTitle(3);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_4:
                    if (keyEvent.isCtrlPressed()) {
                        insertTitle(4);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_5:
                    if (keyEvent.isCtrlPressed()) {
                        insertTitle(5);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_6:
                    if (keyEvent.isCtrlPressed()) {
                        insertTitle(6);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_U:
                    if (keyEvent.isCtrlPressed() && keyEvent.isShiftPressed()) {
                        // Caps Lock or Alt yields the capital umlaut; otherwise the lower-case
                        // one.
                        if(!keyEvent.isCapsLockOn() && !keyEvent.isAltPressed()) {
                            insertString("ü");
                        }else{
                            insertString("Ü");
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_A:
                    if (keyEvent.isCtrlPressed() && keyEvent.isShiftPressed()) {
                        if(!keyEvent.isCapsLockOn() && !keyEvent.isAltPressed()) {
                            insertString("ä");
                        }else{
                            insertString("Ä");
                        }
                        return true;
                    }
                    if (keyEvent.isCtrlPressed()) {
                        // Routed through onTextContextMenuItem so the typing tracker is reset as
                        // for menu actions.
                        onTextContextMenuItem(android.R.id.selectAll);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_L:
                    if (keyEvent.isCtrlPressed() && keyEvent.isShiftPressed()) {
                        // Ctrl+Shift is checked before Ctrl+Alt, so Ctrl+Shift+Alt+L inserts an
                        // ordered list.
                        insertOrderedList();
                        return true;
                    }
                    if (keyEvent.isCtrlPressed() && keyEvent.isAltPressed()) {
                        insertTaskList();
                        return true;
                    }
                    if (keyEvent.isCtrlPressed()) {
                        insertUnorderedList();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    if(keyEvent.isCtrlPressed()) {
                        toggleTask();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_O:
                    if (keyEvent.isCtrlPressed() && keyEvent.isShiftPressed()) {
                        if(!keyEvent.isCapsLockOn() && !keyEvent.isAltPressed()) {
                            insertString("ö");
                        }else{
                            insertString("Ö");
                        }
                        return true;
                    }
                    if (keyEvent.isCtrlPressed()) {
                        onShowQuickSearch();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_F:
                    if(keyEvent.isCtrlPressed()) {
                        onShowReplace();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_Z:
                    if(keyEvent.isCtrlPressed() && keyEvent.isShiftPressed()) {
                        mUndoRedo.redo();
                        return true;
                    }
                    if(keyEvent.isCtrlPressed()) {
                        mUndoRedo.undo();
                        // Undo puts the text back through setText, which marks it unchanged.
                        textHasChanged();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DEL:
                    if (keyEvent.isCtrlPressed()) {
                        wordDel();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_TAB:
                    // Tab is always consumed, so it inserts four spaces (or replaces the
                    // selection) instead of moving focus to the next view.
                    insertString("    ");
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    if(hardwareKeyboardAvailable()) {
                        mEditor.onBackPressed();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    // Shift+Enter only adds two spaces and then breaks, so the key continues to
                    // the normal handling, which adds the line break after them.
                    if (keyEvent.isShiftPressed()) {
                        insertNewline();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (keyEvent.isShiftPressed()) {
                        int start = this.getSelectionStart();
                        int end   = this.getSelectionEnd();
                        // A collapsed selection, a selection changed by other means, or no known
                        // direction makes this key set the direction. Example: cursor at 10,
                        // Shift+Right gives 10..11 and RIGHT; Shift+Left then finds 10..11
                        // unchanged, keeps RIGHT and contracts back to 10..10.
                        if (start == end || start != mLastSelectionStart || end != mLastSelectionEnd || mSelectionDirection == UNKNOWN) {
                            mSelectionDirection = LEFT;
                        }
                        if (mSelectionDirection == LEFT) {
                            if (!keyEvent.isCtrlPressed()) {
                                // Plain Shift+Left while growing leftward is left to the platform
                                // and returns before the selection is recorded, so the next press
                                // sees a mismatch and sets LEFT again, which is the same
                                // direction.
                                return super.onKeyPreIme(keyCode, keyEvent);
                            } else {
                                WriterSelection.extendWordStart(this);
                            }
                        } else {
                            if (keyEvent.isCtrlPressed()) {
                                WriterSelection.contractWordStart(this);
                            } else {
                                WriterSelection.contractLeft(this);
                            }
                        }
                        mLastSelectionStart = this.getSelectionStart();
                        mLastSelectionEnd = this.getSelectionEnd();
                    } else if (keyEvent.isCtrlPressed()) {
                        WriterSelection.moveWordStart(this);
                    } else {
                        WriterSelection.moveLeft(this);
                    }
                    // Arrow keys are always consumed, so every move goes through WriterSelection
                    // rather than the default cursor handling.
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (keyEvent.isShiftPressed()) {
                        int start = this.getSelectionStart();
                        int end   = this.getSelectionEnd();
                        if (start == end || start != mLastSelectionStart || end != mLastSelectionEnd || mSelectionDirection == UNKNOWN) {
                            mSelectionDirection = RIGHT;
                        }
                        if (mSelectionDirection == RIGHT) {
                            if (keyEvent.isCtrlPressed()) {
                                WriterSelection.extendWordEnd(this);
                            } else {
                                WriterSelection.extendRight(this);
                            }
                        } else {
                            if (keyEvent.isCtrlPressed()) {
                                WriterSelection.contractWordEnd(this);
                            } else {
                                WriterSelection.contractRight(this);
                            }
                        }
                        mLastSelectionStart = this.getSelectionStart();
                        mLastSelectionEnd = this.getSelectionEnd();
                    } else if (keyEvent.isCtrlPressed()) {
                        WriterSelection.moveWordEnd(this);
                    } else {
                        WriterSelection.moveRight(this);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // These locals are declared in the switch's shared scope and reused by the
                    // DPAD_DOWN case.
                    int start = this.getSelectionStart();
                    int end = this.getSelectionEnd();
                    if (keyEvent.isShiftPressed()) {
                        if (start == end || start != mLastSelectionStart || end != mLastSelectionEnd || mSelectionDirection == UNKNOWN) {
                            mSelectionDirection = LEFT;
                        }
                        if (mSelectionDirection == LEFT) {
                            if (!keyEvent.isCtrlPressed()) {
                                return super.onKeyPreIme(keyCode, keyEvent);
                            } else {
                                WriterSelection.extendParagraphStart(this);
                            }
                        } else {
                            if (keyEvent.isCtrlPressed()) {
                                WriterSelection.contractParagraphStart(this);
                            } else {
                                WriterSelection.contractUp(this);
                            }
                        }
                    } else {
                        if (keyEvent.isCtrlPressed()) {
                            WriterSelection.moveParagraphStart(this);
                        } else {
                            // A selection moved by touch or other keys invalidates the carried
                            // reference, so moveUp starts from -1; consecutive Up presses keep
                            // passing the returned value along.
                            if (start != mLastSelectionStart || end != mLastSelectionEnd) {
                                mReferenceOffset = -1;
                            }
                            mReferenceOffset = WriterSelection.moveUp(this, mReferenceOffset);
                        }
                    }
                    // Recorded for plain moves too, so the next vertical press can tell whether it
                    // directly follows this one.
                    mLastSelectionStart = this.getSelectionStart();
                    mLastSelectionEnd = this.getSelectionEnd();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    start = this.getSelectionStart();
                    end = this.getSelectionEnd();
                    if (keyEvent.isShiftPressed()) {
                        if (start == end || start != mLastSelectionStart || end != mLastSelectionEnd || mSelectionDirection == UNKNOWN) {
                            mSelectionDirection = RIGHT;
                        }
                        if (mSelectionDirection == RIGHT) {
                            if (keyEvent.isCtrlPressed()) {
                                WriterSelection.extendParagraphEnd(this);
                            } else {
                                WriterSelection.extendDown(this);
                            }
                        } else {
                            if (keyEvent.isCtrlPressed()) {
                                WriterSelection.contractParagraphEnd(this);
                            } else {
                                WriterSelection.contractDown(this);
                            }
                        }
                    } else {
                        if (keyEvent.isCtrlPressed()) {
                            WriterSelection.moveParagraphEnd(this);
                        } else {
                            if (start != mLastSelectionStart || end != mLastSelectionEnd) {
                                mReferenceOffset = -1;
                            }
                            mReferenceOffset = WriterSelection.moveDown(this, mReferenceOffset);
                        }
                    }
                    mLastSelectionStart = this.getSelectionStart();
                    mLastSelectionEnd = this.getSelectionEnd();
                    return true;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    if (keyEvent.isShiftPressed()) {
                        int selectionStart = this.getSelectionStart();
                        int selectionEnd = this.getSelectionEnd();
                        // Same direction rule as the arrow keys: a fresh Shift+Home grows the
                        // selection leftward, while after Shift+End it shrinks the selection from
                        // the right.
                        if (selectionStart == selectionEnd || selectionStart != mLastSelectionStart || selectionEnd != mLastSelectionEnd || mSelectionDirection == UNKNOWN) {
                            mSelectionDirection = LEFT;
                        }
                        if (mSelectionDirection == LEFT) {
                            WriterSelection.extendToLeftEdge(this);
                        } else {
                            WriterSelection.contractToLeftEdge(this);
                        }
                        mLastSelectionStart = this.getSelectionStart();
                        mLastSelectionEnd = this.getSelectionEnd();
                    } else {
                        WriterSelection.moveToLeftEdge(this);
                    }
                    return true;
                case KeyEvent.KEYCODE_MOVE_END:
                    if (keyEvent.isShiftPressed()) {
                        int selectionStart = this.getSelectionStart();
                        int selectionEnd = this.getSelectionEnd();
                        if (selectionStart == selectionEnd || selectionStart != mLastSelectionStart || selectionEnd != mLastSelectionEnd || mSelectionDirection == UNKNOWN) {
                            mSelectionDirection = RIGHT;
                        }
                        if (mSelectionDirection == RIGHT) {
                            WriterSelection.extendToRightEdge(this);
                        } else {
                            WriterSelection.contractToRightEdge(this);
                        }
                        mLastSelectionStart = this.getSelectionStart();
                        mLastSelectionEnd = this.getSelectionEnd();
                    } else {
                        WriterSelection.moveToRightEdge(this);
                    }
                    return true;
                case KeyEvent.KEYCODE_MENU: {
                    // The selection is read before the context menu opens and set back afterwards.
                    int selectionStart = this.getSelectionStart();
                    int selectionEnd = this.getSelectionEnd();
                    mEditor.openContextMenu(findViewById(R.id.editor));
                    setSelection(selectionStart, selectionEnd);
                    return true;
                }
                case KeyEvent.KEYCODE_V:
                    if (keyEvent.isCtrlPressed()) {
                        onTextContextMenuItem(android.R.id.paste);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_R:
                    if (keyEvent.isCtrlPressed()) {
                        // Ctrl+R opens the preview 500 ms after the last press.
                        mHandler.removeCallbacks(runnable);
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                mEditor.openPreview();
                            }
                        };
                        mHandler.postDelayed(runnable, 500);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_S:
                    if (keyEvent.isCtrlPressed()) {
                        // Ctrl+S shows the saved toast and saves 500 ms after the last press,
                        // sharing the same pending runnable as Ctrl+R, so pressing one cancels the
                        // other.
                        mHandler.removeCallbacks(runnable);
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                mApplication.toast(R.string.saved, Toast.LENGTH_SHORT);
                                mEditor.saveText();
                            }
                        };
                        mHandler.postDelayed(runnable, 500);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_X:
                    if (keyEvent.isCtrlPressed()) {
                        onTextContextMenuItem(android.R.id.cut);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_C:
                    if (keyEvent.isCtrlPressed()) {
                        onTextContextMenuItem(android.R.id.copy);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_SEARCH: {
                    int selectionStart = this.getSelectionStart();
                    int selectionEnd = this.getSelectionEnd();
                    // The Search key hands the current selection to the editor before the
                    // quick-search panel opens.
                    mEditor.selectionStartSearch=selectionStart;
                    mEditor.selectionEndSearch=selectionEnd;
                    onShowQuickSearch();
                    return true;
                }
                case KeyEvent.KEYCODE_D:
                    if (keyEvent.isCtrlPressed()) {
                        // Ctrl+D flips the application's focus mode, refreshes the options menu
                        // and then enters or leaves focus in the editor according to the new
                        // state.
                        mApplication.toggleFocusMode();
                        mEditor.invalidateOptionsMenu();
                        if(mApplication.isFocusMode()) {
                            mEditor.prepareFocus();
                        } else {
                            mEditor.exitFocus();
                        }
                        return true;
                    }
                    break;
                case 289:
                    onShowReplace();
                    break;
                case KeyEvent.KEYCODE_SCROLL_LOCK:
                    // Scroll Lock hides the soft keyboard using the token of the activity's root
                    // window.
                    InputMethodManager imm = (InputMethodManager) mApplication.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditor.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                    return true;
                default:
                    break;
            }
        }

        // Menu returns true even for the key-up event, as the comment above explains; every other
        // key not consumed goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyPreIme(keyCode, keyEvent);
    }

    /**
     * Switches the search area to replace mode: both quick-search panels are hidden, the replace
     * panel is shown, the match counter is emptied and hidden, and the find field of the replace
     * panel gets focus.
     */
    public void onShowReplace(){
        LinearLayoutSearch searchRight=mEditor.findViewById(R.id.Linear_Layout_search);
        searchRight.setVisibility(GONE);
        LinearLayout searchAlpha=mEditor.findViewById(R.id.Linear_Layout_search_alpha);
        searchAlpha.setVisibility(GONE);
        LinearLayout replace=mEditor.findViewById(R.id.linear_Layout_replace);
        replace.setVisibility(VISIBLE);
        TextView textView = mEditor.findViewById(R.id.text_view_find_count);
        textView.setText("");
        textView.setVisibility(GONE);
        EditText editTextReplace= mEditor.findViewById(R.id.edit_tetx_replace_find);
        if (editTextReplace != null) {
            editTextReplace.requestFocus();
        }
    }

    /**
     * Switches the search area to quick-search mode: the action bar is hidden, the editor's search
     * delay is zeroed, the extension keyboard gets the search layout for the night or day theme,
     * and the search field is focused and emptied before the panels are sized.
     */
    public void onShowQuickSearch() {
        if (mEditor.getSupportActionBar() != null) {
            mEditor.getSupportActionBar().hide();
        }
        mEditor.mSearchDelayMs=0;
        LinearLayoutSearch searchRight=mEditor.findViewById(R.id.Linear_Layout_search);
        searchRight.setVisibility(VISIBLE);
        LinearLayout searchAlpha=mEditor.findViewById(R.id.Linear_Layout_search_alpha);
        searchAlpha.setVisibility(VISIBLE);
        LinearLayout replace=mEditor.findViewById(R.id.linear_Layout_replace);
        replace.setVisibility(GONE);
        Keyboard searchLayout = new Keyboard(mEditor.getApplication(), mApplication.isNightMode() ? R.xml.extension_keyboard_search_nigth : R.xml.extension_keyboard_search_day);
        KeyboardExtensionView keyboardExtensionView = mEditor.findViewById(R.id.keyboard_extension_view);
        keyboardExtensionView.setKeyboard(searchLayout);
        EditText editTextSearch= mEditor.findViewById(R.id.edit_tetx_quick_search);
        if (editTextSearch != null) {
            editTextSearch.requestFocus();
        }
        int start = this.getSelectionStart();
        int end   = this.getSelectionEnd();
        editTextSearch.setText("");
        // The panel fills the screen above the soft keyboard minus 100 px, and the result list is
        // 200 px shorter. Example: 2000 px screen and 800 px keyboard inset give a 1100 px panel
        // and a 900 px result list.
        int bottomHeight = ViewCompat.getRootWindowInsets(mEditor.getWindow().getDecorView()).getInsets(WindowInsetsCompat.Type.ime()).bottom;
        DisplayMetrics metrics = new DisplayMetrics();
        mEditor.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;
        ViewGroup.LayoutParams layoutParam = searchRight.getLayoutParams();
        layoutParam.height = heightPixels - (bottomHeight + 100);
        searchRight.setLayoutParams(layoutParam);
        ScrollView scrollResult=mEditor.findViewById(R.id.scroll_view_search);
        ViewGroup.LayoutParams params = scrollResult.getLayoutParams();
        params.height = layoutParam.height - 200;
        scrollResult.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // On finger release, a tap inside the prefix of a task line toggles its checkbox instead
        // of moving the cursor.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Editable text = this.getText();
            int position = getOffsetForPosition(motionEvent.getX(), motionEvent.getY());
            int lineStart = MarkdownParser.findLineStart(text, position);
            int lineEnd = MarkdownParser.findLineEnd(text, position);
            String line = text.subSequence(lineStart, lineEnd).toString();
            String withoutTag = mMarkdownParser.removeBlockTag(line);
            // Length of the block tag the parser strips from the line; 0 means the line has no
            // block tag.
            int offset = line.length() - withoutTag.length();
            if (offset > 0) {
                String prefix = line.substring(0, offset).trim();
                boolean isTask = prefix.endsWith("[ ]") || prefix.endsWith("[x]") || prefix.endsWith("[X]");
                // The prefix, trimmed, must end in an empty or checked box, and the tap offset
                // within the line must not pass the prefix length; a tap exactly at the prefix end
                // still counts.
                if (isTask && (position - lineStart <= offset)) {
                    String newLine = mMarkdownParser.toggleTask(line);
                    if (!line.equals(newLine)) {
                        // The cursor goes to the line end before the replace, and the event is
                        // consumed so the default handling does not place the cursor at the tapped
                        // spot.
                        setSelection(lineEnd);
                        text.replace(lineStart, lineEnd, newLine);
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void clearUndoHistory() {
        mUndoRedo.clearHistory();
    }

    /**
     * The flag is cleared after super.setText, overriding the true set by the TextWatcher
     * callbacks it triggers, so loaded or restored text does not count as unsaved.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        mTextChanged = false;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // A cursor placed at the start of a replacement span jumps to its end
        if (selStart == selEnd) {
            Spannable edit = this.getText();
            TypographyHelper.WriterReplacementSpan[] spans = edit.getSpans(selStart, selStart, TypographyHelper.WriterReplacementSpan.class);
            // Only acts when exactly one replacement span touches the cursor; the jump calls
            // setSelection, which re-enters this method with the new cursor.
            if (spans.length == 1) {
                int spanStart = edit.getSpanStart(spans[0]);
                int spanEnd = edit.getSpanEnd(spans[0]);
                if (spanStart == selStart && spanEnd != spanStart) {
                    setSelection(spanEnd);
                }
            }
        }

        // In focus mode every collapsed cursor move asks the editor to refresh the focus dimming.
        if (mFocusMode) {
            if (selStart == selEnd) {
                mEditor.focusNow();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The marker covers the inserted text, start..start+count; for a pure deletion it is an
        // empty range at start.
        Spannable edit = this.getText();
        boolean isX = edit instanceof WriterSpannableStringBuilder;
        // Marker placement is wrapped in the builder's silent mode only when the text is a
        // WriterSpannableStringBuilder.
        if (isX) {
            ((WriterSpannableStringBuilder) edit).startSilentMode();
        }
        // INCLUSIVE_INCLUSIVE lets the marker grow if more text is inserted at either of its edges
        // before afterTextChanged reads it.
        edit.setSpan(mMarkerSpan, start, start+count, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (isX) {
            ((WriterSpannableStringBuilder) edit).stopSilentMode();
        }
        // A net change of one character counts as one keystroke: typing a letter (0 to 1) or
        // deleting one (1 to 0). Every third such edit reports typing and restarts the count,
        // while a larger change such as a 5-character paste sets the count back to 0.
        if (Math.abs(count - before) == 1) {
            mTypingTracker += 1;
            if (mTypingTracker >= 3) {
                mEditor.userIsTyping();
                mTypingTracker = 0;
            }
        } else {
            mTypingTracker = 0;
        }
        // Set before the editor hears of the change, so its 15 s save timer starts on this edit.
        mTextChanged = true;
        if (mEditor != null) {
            mEditor.onTextChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        mTextChanged = true;
        // Only runs when onTextChanged left the marker in place; it is removed first so it never
        // stays in the text.
        if (this.getText().getSpanStart(mMarkerSpan) != -1) {
            Spannable edit = this.getText();
            int start = edit.getSpanStart(mMarkerSpan);
            int end   = edit.getSpanEnd(mMarkerSpan);
            edit.removeSpan(mMarkerSpan);
            // A single inserted newline triggers list continuation, and the parse range is
            // extended to the end of any marker that was added.
            if (end == start + 1 && edit.charAt(start) == '\n') {
                end = listAutocomplete(start);
            }
            // Keep the area inside the current text
            if (start > edit.length()) {
                start = edit.length();
            }
            if (end > edit.length()) {
                end = edit.length();
            }
            if (start > end) {
                start = end;
            }
            mMarkdownParser.parseArea(edit, start, end);
        }
        if (getSelectionStart() == getSelectionEnd() && mFocusMode) {
            mEditor.focusNow();
        }
        // Each non-empty edit restarts the style check on a snapshot string; cancel(true) also
        // interrupts the running background thread.
        if(s.length()>0) {
            if (operation != null) {
                if (operation.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    operation.cancel(true);
                }
            }
            // The cast requires the field's Editable to be a WriterSpannableStringBuilder, the
            // type the editable factory installed in setup is used for.
            operation = new SearchOperation((WriterSpannableStringBuilder)s);
            operation.execute(s.toString());
        }
    }


    /**
     * Runs the style check off the UI thread on a snapshot of the text and applies the result on
     * the UI thread; a cancelled task does not run onPostExecute, so only the latest check applies
     * spans.
     */
    private class SearchOperation extends AsyncTask<String, Void, StyleCheckResult> {

        private WriterSpannableStringBuilder editable;

        SearchOperation(WriterSpannableStringBuilder editable){
            this.editable = editable;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected StyleCheckResult doInBackground(String... params) {
            // Returns null when the style check is switched off, which onPostExecute treats as
            // nothing to apply.
            if (mApplication.isStylecheck()) {
                return mApplication.mStyleCheckManager.getSearchResult(params[0]);
            } else {
                return null;
            }
        }


        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(StyleCheckResult styleCheckResult) {
            // The setting is checked again because it may have been switched off while the check
            // ran; old style-check spans are removed before the new ones are added.
            if (mApplication.isStylecheck() && styleCheckResult != null) {
                editable.removeStylecheckSpans();
                for (PatternRange range : styleCheckResult.getRules()) {
                    try {
                        int start = range.getStart();
                        int end = range.getEnd();
                        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.GRAY);

                        // Exception ranges are carved out of the rule range; an empty list means
                        // no exception touches the rule, so the whole rule gets the spans.
                        List<PatternRange> newRanges = createNewRangesBasedOnExceptions(start, end, styleCheckResult.getExceptions());

                        if (newRanges.isEmpty()){
                            editable.addStyleCheckSpan(strikethroughSpan, foregroundSpan, start, end);
                        } else {
                            newRanges.stream().forEach(r -> {
                                // The (-1,-1) entry marks a rule fully covered by an exception and
                                // gets no span.
                                if (r.getStart() != -1 || r.getEnd() != -1) {
                                    editable.addStyleCheckSpan(strikethroughSpan, foregroundSpan, r.getStart(), r.getEnd());
                                }
                            });
                        }
                    } catch (Exception e) {
                        Timber.e(e, "StyleCheck Span: Invalid Range");
                    }
                }
            }
        }

        /**
         * Splits a rule range by each exception, collecting pieces per exception against the full
         * rule range. Example with rule 10..20: exception 5..25 gives (-1,-1); 5..15 gives 15..20;
         * 15..25 gives 10..15; 12..18 gives 10..12 and 18..20; 30..40 gives nothing. Exception
         * 5..10 touches the start and gives the whole 10..20.
         */
        private List<PatternRange> createNewRangesBasedOnExceptions(int start, int end, List<PatternRange> exceptions) {
            List<PatternRange> newRanges = new ArrayList<>();

            exceptions.stream().forEach(pr -> {
                if (pr.getStart() <= start && pr.getEnd() >= end) {
                    newRanges.add(new PatternRange(-1,-1));
                } else if (pr.getStart() <= start && pr.getEnd() <= end && pr.getEnd() >= start) {
                    newRanges.add(new PatternRange(pr.getEnd(), end));
                } else if (pr.getStart() >= start && pr.getEnd() >= end && pr.getStart() <= end) {
                    newRanges.add(new PatternRange(start, pr.getStart()));
                } else if (pr.getStart() >= start && pr.getEnd() <= end) {
                    newRanges.add(new PatternRange(start, pr.getStart()));
                    newRanges.add(new PatternRange(pr.getEnd(), end));
                }
            });

            return newRanges;
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Any menu action ends a typing run, so menu edits are not counted as keystrokes.
        resetTypingTracker();
        switch (id) {
            case android.R.id.cut:
                // After the platform cut, the selection is collapsed to its start.
                super.onTextContextMenuItem(id);
                int start = this.getSelectionStart();
                Selection.removeSelection(this.getText());
                Selection.setSelection(this.getText(), start);
                return true;
            case android.R.id.paste:
                // When the field is focused the selection is replaced; when it is not, the range
                // is 0..length, the whole text.
                int offset = 0;
                int limit = this.getText().length();
                if (this.isFocused()) {
                    int selStart = this.getSelectionStart();
                    int selEnd = this.getSelectionEnd();
                    if (selStart >= 0 && selEnd >= 0) {
                        offset = Math.min(selStart, selEnd);
                        limit = Math.max(selStart, selEnd);
                    }
                }
                onPaste(offset, limit);
                return true;
            default:
                return super.onTextContextMenuItem(id);
        }
    }

    /**
     * Same handling for actions coming as strings: "action_cut" only collapses the selection to
     * its start without touching the text or clipboard, "action_paste" pastes as the menu does,
     * and any other string does nothing.
     */
    public void onActionCoppies(String action) {
        resetTypingTracker();
        switch (action) {
            case "action_cut":
                int start = this.getSelectionStart();
                Selection.removeSelection(this.getText());
                Selection.setSelection(this.getText(), start);
                break;
            case "action_paste":
                int offset = 0;
                int limit = this.getText().length();
                if (this.isFocused()) {
                    int selStart = this.getSelectionStart();
                    int selEnd = this.getSelectionEnd();
                    if (selStart >= 0 && selEnd >= 0) {
                        offset = Math.min(selStart, selEnd);
                        limit = Math.max(selStart, selEnd);
                    }
                }
                onPaste(offset, limit);
        }
    }

    /**
     * Pastes every clipboard item as plain text: the first non-null item replaces start..end, and
     * each later one is inserted at the cursor followed by a newline. The clip is then written
     * back to the clipboard.
     */
    private void onPaste(int start, int end) {
        Editable content = this.getText();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null) return;

        if (clipboard.hasPrimaryClip()) {

            ClipData clipdata = clipboard.getPrimaryClip();

            boolean firstClipPossibleReplaced = false;

            for (int i = 0; i < clipdata.getItemCount(); i++) {
                //convert to simple text
                CharSequence pasteSequence = clipdata.getItemAt(i).coerceToText(getContext());

                if (pasteSequence != null) {
                    if(!firstClipPossibleReplaced) {
                        firstClipPossibleReplaced = true;
                        content.replace(start, end, pasteSequence);
                        this.setSelection(0);
                        // Moves the cursor to the end of the pasted text: length - (end - start) +
                        // end equals start + length. Example: replacing 5..8 with "hello" gives 5
                        // - 3 + 8 = 10.
                        this.setSelection(pasteSequence.length() - (end - start) + end);
                    } else {
                        start = this.getSelectionEnd();
                        if (start < 0) {
                            // No selection: append at the end
                            start = content.length();
                        }
                        // The newline is inserted first and the item then at the same offset, so
                        // the item ends up before the newline and the cursor lands after it.
                        content.insert(start, "\n");
                        content.insert(start, pasteSequence);
                        this.setSelection(start + pasteSequence.length() + 1);
                    }
                }
            }
            clipboard.setPrimaryClip(clipdata);
        }
    }

    /**
     * Dims everything near the cursor except its sentence: sentence bounds are found within the
     * cursor's line with a locale-aware BreakIterator, then the two blind spans are set or moved
     * to cover up to BLIND_SIZE characters on each side. With no cursor (start -1) nothing
     * changes.
     */
    public void setFocus() {
        Spannable edit = this.getText();
        Configuration config = mApplication.getResources().getConfiguration();
        int selPos = this.getSelectionStart();
        if (selPos > -1) {
            int lineStart = MarkdownParser.findLineStart(edit, selPos);
            int lineEnd = MarkdownParser.findLineEnd(edit, selPos);
            String str = edit.subSequence(lineStart, lineEnd).toString();
            BreakIterator boundary = BreakIterator.getSentenceInstance(config.locale);
            boundary.setText(str);

            int first = lineStart;
            int firstBlindStart;
            // Offsets are relative to the line. Example: line at 100 reading "One. Two. Three."
            // with the cursor at 106: preceding(6) is 5 and following(6) is 10, so the sentence is
            // 105..110 and the blinds cover 0..105 and 110..1610, capped at the text length.
            int thisLineStart = boundary.preceding(selPos - lineStart);
            // DONE means the cursor is at the line start or line end, so the line boundary is used
            // instead.
            if (thisLineStart == BreakIterator.DONE) {
                firstBlindStart = first;
            } else {
                firstBlindStart = thisLineStart + first;
            }
            int second = lineEnd;
            int secondBlindEnd;
            int thislineEnd = boundary.following(selPos - lineStart);
            if (thislineEnd == BreakIterator.DONE) {
                secondBlindEnd = second;
            } else {
                secondBlindEnd = thislineEnd + lineStart;
            }
            int sentenceStart = firstBlindStart;
            int sentenceEnd = secondBlindEnd;

            // upper limit for blind (1500 chars)
            firstBlindStart = firstBlindStart - BLIND_SIZE;
            if (firstBlindStart < 0) {
                firstBlindStart = 0;
            }
            // lower limit for blind (1500 chars)
            secondBlindEnd = secondBlindEnd + BLIND_SIZE;
            if (secondBlindEnd > edit.length()) {
                secondBlindEnd = edit.length();
            }
            edit.setSpan(mFirstBlind, firstBlindStart, sentenceStart, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            edit.setSpan(mSecondBlind, sentenceEnd, secondBlindEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Takes the Spannable explicitly and removes both blinds from it, leaving the focus-mode flag
     * unchanged.
     */
    public void removeFocus(Spannable edit) {
        edit.removeSpan(mFirstBlind);
        edit.removeSpan(mSecondBlind);
    }

    public void focusOff() {
        mFocusMode = false;
    }

    public void focusOn() {
        mFocusMode = true;
    }

    /**
     * Continues a list after a newline typed at start. The text of the line before the newline is
     * matched against the parser's markers. A marker filling the whole line, an empty item, is
     * deleted, ending the list. Any other marker is inserted after the newline, with the number
     * raised for numbered markers. Returns the end of the range to reparse.
     */
    private int listAutocomplete(int start) {
        Editable edit = this.getText();
        int prevStart = MarkdownParser.findLineStart(edit, start);
        String toStart = edit.subSequence(prevStart, start).toString();
        // Marker type 5 first, then the numbered marker type 4
        String marker = mMarkdownParser.extractMarker(5, toStart);
        Boolean ordered = false;
        if (marker == null) {
            marker = mMarkdownParser.extractMarker(4, toStart);
            ordered = true;
        }
        // Example: the line "- " followed by a newline has a marker equal to the whole line, so "-
        // " is removed and the new line starts unmarked.
        if (marker != null && marker.length() == toStart.length()) {
            edit.replace(MarkdownParser.findLineStart(edit, start), start, "");
            return start;
        } else if (marker != null) {
            if (ordered) {
                int end = marker.length();
                String digits = "0123456789";
                // Finds the last run of digits: trailing non-digits are skipped, then digits are
                // collected backwards. Example: "  9. " gives begin 2, end 3, number "9", and the
                // marker becomes "  10. ".
                while(end > 0 && digits.indexOf(marker.charAt(end - 1)) == -1) {
                    --end;
                }
                int begin = end;
                while(begin > 0 && digits.indexOf(marker.charAt(begin - 1)) != -1) {
                    --begin;
                }
                String number = marker.substring(begin, end);
                try {
                    Long newNumber = Long.valueOf(number) + 1;
                    marker = String.valueOf(marker.substring(0, begin) + newNumber + marker.substring(end, marker.length()));
                } catch (Exception e) {       // try-catch comes from a potential NumberFormatException
                }
            }
            edit.insert(start + 1, marker);
            return start + 1 + marker.length();
        } else {
            return start + 1;
        }
    }

    /**
     * Inserts at a collapsed cursor or replaces the selection, whichever end of it is first.
     */
    public void insertString(String toInsert) {
        int selectionStart = this.getSelectionStart();
        int selectionEnd = this.getSelectionEnd();
        if (selectionStart == selectionEnd) {
            this.getText().insert(selectionStart, toInsert);
        } else {
            this.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), toInsert);
        }
    }

    /**
     * Two trailing spaces; Shift+Enter adds the newline after them.
     */
    public void insertNewline(){
        int selectionStart = this.getSelectionStart();
        int selectionEnd = this.getSelectionEnd();
        if (selectionStart == selectionEnd) {
            this.getText().insert(selectionStart, "  ");
        } else {
            this.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), "  ");
        }
    }

    /**
     * Toggles inline Markdown around the selection, or around the word at the cursor when nothing
     * is selected. Tags already next to both sides are removed, and otherwise new tags are
     * inserted. Tag types 12, 13 and 14 inside the selection are stripped, and the cursor or
     * selection is then placed according to the format.
     */
    private void insertFormatting(int type) {
        Editable edit = this.getText();
        String startTag, endTag, alternateTag = "";
        boolean isURL = false;
        switch (type) {
            case FORMAT_BOLD:
                startTag = endTag = "**";
                break;
            case FORMAT_ITALICS:
                startTag = endTag = "*";
                break;
            case FORMAT_STRIKETHROUGH:
                startTag = endTag = "~~";
                break;
            case FORMAT_HYPERLINK:
                startTag = "[";
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                endTag = "](";
                // For a link, the clipboard's first item is used as the target only when it parses
                // both as a URL and as a URI; otherwise the link gets empty parentheses,
                // "[...]()".
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    CharSequence pasteSequence = clipboard.getPrimaryClip().getItemAt(0).coerceToText(getContext());
                    if (pasteSequence != null) {
                        try {
                            URL url = new URL(pasteSequence.toString());
                            url.toURI();
                            isURL = true;
                            endTag += pasteSequence;
                        } catch (Exception e) {       // try-catch comes from a potential MalformedURLException or URISyntaxException
                            isURL = false;
                        }
                    }
                }
                endTag += ")";
                break;
            case FORMAT_HIGHLIGHT:
                startTag = endTag = "==";
                break;
            case FORMAT_FOOTNOTE:
                startTag = "[^";
                endTag = "]";
                break;
            default:
                startTag = endTag = "";
        }
        int startTagLen = startTag.length();
        int selectionStart = this.getSelectionStart();
        int selectionEnd = this.getSelectionEnd();
        // Reverse selection
        if (selectionStart > selectionEnd) {
            // Swaps the two offsets without a temporary. Example: start 8, end 3 gives start 11,
            // then end 8, then start 3.
            selectionStart = selectionStart + selectionEnd;
            selectionEnd = selectionStart - selectionEnd;
            selectionStart = selectionStart - selectionEnd;
        }
        boolean containsSelection = (selectionEnd != selectionStart);
        // 1. Step - Is there a word?
        // If so, select the word
        boolean containedWhiteSpace = false;
        if (containsSelection) {
            // Emphasis characters at the selection edges are excluded by moving the bounds; the
            // characters stay in the text.
            while (selectionStart < selectionEnd && (edit.charAt(selectionStart) == '*' || edit.charAt(selectionStart) == '_' || edit.charAt(selectionStart) == '~' )) {
                selectionStart++;
            }
            while (selectionEnd > selectionStart && (edit.charAt(selectionEnd - 1) == '*' || edit.charAt(selectionEnd - 1) == '_' || edit.charAt(selectionEnd - 1) == '~')) {
                selectionEnd--;
            }
        } else {
            // Word End
            if (selectionStart < edit.length() && (Character.isLetterOrDigit(edit.charAt(selectionStart)) || edit.charAt(selectionStart) == '_')) {
                selectionEnd = WriterSelection.findWordEnd(this, selectionStart);
            }
            // Word Start
            if (selectionStart > 0 && (Character.isLetterOrDigit(edit.charAt(selectionStart - 1)) || edit.charAt(selectionStart - 1) == '_')) {
                selectionStart = WriterSelection.findWordStart(this, selectionStart);
                containedWhiteSpace = true;
            }
        }

        // 2. Step: Cut existing tags
        // If exactly tag exists around, cut it
        int startTagCheckLen = selectionStart < 3 ? selectionStart : 3;
        // Up to three characters are examined on each side, fewer near the text edges; at the very
        // start or end of the text no tag removal is tried.
        int endTagCheckLen = selectionEnd + 3 > edit.length() ? edit.length() - selectionEnd : 3;
        if (startTagCheckLen > 0 && endTagCheckLen > 0) {
            char[] startNeighbours = new char[startTagCheckLen];
            char[] endNeighbours = new char[endTagCheckLen];
            edit.getChars(selectionStart - startTagCheckLen, selectionStart, startNeighbours, 0);
            edit.getChars(selectionEnd, selectionEnd + endTagCheckLen, endNeighbours, 0);
            String startNeighbourString = new String(startNeighbours);
            String endNeighbourString = new String(endNeighbours);
            int neighbourCutLen = 0;
            // A run equal to the tag being toggled that both sides hold next to the selection is
            // removed, and the removed run is kept in alternateTag.
            for (int len = Math.min(startTagCheckLen, endTagCheckLen); len > 0 && neighbourCutLen == 0; len--) {
                String run = endNeighbourString.substring(0, len);
                if (startNeighbourString.endsWith(run) && run.equals(startTag)) {
                    neighbourCutLen = len;
                }
            }
            if (neighbourCutLen > 0) {
                alternateTag = endNeighbourString.substring(0, neighbourCutLen);
                edit.replace(selectionStart - neighbourCutLen, selectionStart, "");
                // The end run is cut at selectionEnd - neighbourCutLen because removing the start
                // run has already shifted the text left.
                edit.replace(selectionEnd - neighbourCutLen, selectionEnd, "");
                selectionStart = selectionStart - neighbourCutLen;
                selectionEnd = selectionEnd - neighbourCutLen;
            }
        }
        // 3. Step: Cut whitespace
        if (containsSelection && selectionStart != selectionEnd) {
            // Whitespace at the selection edges stays outside the tags, and only a user selection
            // is trimmed this way.
            while (selectionStart < selectionEnd
                    && Character.isWhitespace(edit.charAt(selectionStart))) {
                selectionStart++;
            }
            while (selectionEnd > selectionStart
                    && Character.isWhitespace(edit.charAt(selectionEnd - 1))) {
                selectionEnd--;
            }
        }
        if (!alternateTag.equals(startTag)) {
            // The end tag goes in after shifting the bounds by the start tag's length, so both
            // tags wrap the same text.
            edit.insert(selectionStart, startTag);
            selectionStart += startTagLen;
            selectionEnd += startTagLen;
            edit.insert(selectionEnd, endTag);
        }
        // Run clean: strip markdown tag types 12, 13 and 14 inside the selection
        if (containsSelection && selectionStart != selectionEnd) {
            String selection = edit.subSequence(selectionStart, selectionEnd).toString();
            String output = mMarkdownParser.removeMarkdownTag(12, selection);
            output = mMarkdownParser.removeMarkdownTag(13, output);
            output = mMarkdownParser.removeMarkdownTag(14, output);
            if (!selection.equals(output)) {
                edit.replace(selectionStart, selectionEnd, output);
                // The end is pulled back by the number of characters removed, keeping it on the
                // end of the cleaned text.
                selectionEnd = selectionEnd - (selection.length() - output.length());
            }
        }

        if (type == FORMAT_HYPERLINK) {
            setSelection(0);
            if (isURL) {
                if (containedWhiteSpace) {
                    // With a URL, the cursor goes right after ")" when the cursor had a word
                    // before it, or just after "[" otherwise. Without a URL it lands inside the
                    // empty parentheses. Example: "site" at 0..4 becomes "[site]()" with
                    // selectionEnd 5, and 5 + 2 = 7 is between "(" and ")".
                    setSelection(selectionEnd + startTag.length() + endTag.length() - 1);
                } else {
                    setSelection(selectionStart);
                }
            } else {
                setSelection(selectionEnd + 2);
            }
        } else if (type == FORMAT_FOOTNOTE) {
            setSelection(0);
            // For a footnote the cursor ends after the label, before the closing bracket.
            setSelection(selectionEnd);
        } else {
            if (containsSelection) {
                setSelection(selectionStart, selectionEnd);
            } else {
                setSelection(0);
                setSelection(selectionEnd);
            }
        }
    }

    public void insertBold() {
        insertFormatting(FORMAT_BOLD);
    }

    public void insertItalics() {
        insertFormatting(FORMAT_ITALICS);
    }

    public void insertStrikethrough() {
        insertFormatting(FORMAT_STRIKETHROUGH);
    }

    public void insertHyperlink() {
        insertFormatting(FORMAT_HYPERLINK);
    }

    public void insertFootnote() {
        insertFormatting(FORMAT_FOOTNOTE);
    }

    /**
     * Ctrl+Backspace: with no selection it deletes back to the word start; with a selection it
     * deletes the selection.
     */
    public void wordDel() {
        int selectionStart = this.getSelectionStart();
        int selectionEnd = this.getSelectionEnd();
        int backToStart = (selectionStart == selectionEnd ? WriterSelection.findWordStart(this, selectionStart) : selectionStart);
        this.getText().delete(Math.min(backToStart, selectionEnd), Math.max(backToStart, selectionEnd));
    }

    /**
     * Applies a block tag to every line from the cursor's line while the next line starts at or
     * before the selection end. Each line's existing tag is removed first, and the new one is
     * inserted unless the removed tag was the same, so repeating the command turns it off. An
     * empty line ends the loop.
     */
    public void insertBlockTag(String block) {
        Editable edit = this.getText();
        int selectionStart = this.getSelectionStart();
        int selectionEnd = this.getSelectionEnd();
        boolean containsSelection = (selectionStart != selectionEnd);
        int lineStart = MarkdownParser.findLineStart(edit, selectionStart);
        int lineEnd = MarkdownParser.findLineEnd(edit, selectionStart);
        do {
            String line = edit.subSequence(lineStart, lineEnd).toString();
            int offset = 0;
            // Remove any other Blocktag
            String clean = mMarkdownParser.removeBlockTag(line);
            if (!line.equals(clean)) {
                edit.replace(lineStart, lineEnd, clean);
                offset = line.length() - clean.length();
                // Only the selection end is moved with the edits; the selection start keeps its
                // offset.
                if (selectionEnd > lineStart) {
                    selectionEnd -= offset;
                }
                lineEnd -= offset;
            }
            // Toggle Blocktag
            if (!block.equals(line.substring(0, offset))) {
                edit.insert(lineStart, block);
                if (selectionEnd >= lineStart) {
                    selectionEnd += block.length();
                }
                lineEnd += block.length();
            }
            // Find next line
            lineStart = MarkdownParser.findNextLineStart(edit, lineEnd);
            lineEnd = MarkdownParser.findLineEnd(edit, lineStart);
        } while (lineStart != lineEnd && lineStart <= selectionEnd);

        if (selectionStart < 0) {
            selectionStart = 0;
        }
        // The shifted offsets are clamped to the text and ordered before being applied to the
        // selection.
        if (selectionStart > edit.length()) {
            selectionStart = edit.length();
        }
        if (selectionEnd < 0) {
            selectionEnd = 0;
        }
        if (selectionEnd > edit.length()) {
            selectionEnd = edit.length();
        }
        if (selectionStart > selectionEnd) {
            selectionStart = selectionEnd;
        }

        if (containsSelection) {
            setSelection(selectionStart, selectionEnd);
        } else {
            setSelection(0);
            setSelection(selectionEnd);
        }
    }

    public void insertTitle(int title) {
        // Builds title hashes plus a space. Example: 3 gives "### ".
        char[] cbuff = new char[title + 1];
        cbuff[title] = ' ';
        for (int i = 0; i < title; i++) {
            cbuff[i] = '#';
        }
        insertBlockTag(String.valueOf(cbuff));
    }

    public void insertUnorderedList() {
        insertBlockTag("- ");
    }

    public void insertOrderedList() {
        insertBlockTag("1. ");
    }

    public void insertTaskList(){
        insertBlockTag("- [ ] ");
    }

    /**
     * Toggles the task box of each line from the cursor's line onward, with the same next-line and
     * empty-line stop rule as insertBlockTag. The original selection offsets are restored
     * afterwards, without adjusting for length changes.
     */
    public void toggleTask() {
        int selectionStart = this.getSelectionStart();
        int selectionEnd = this.getSelectionEnd();
        Editable edit = this.getText();

        int lineStart = MarkdownParser.findLineStart(edit, selectionStart);
        int lineEnd = MarkdownParser.findLineEnd(edit, selectionStart);
        do {
            String line = edit.subSequence(lineStart, lineEnd).toString();
            String newLine = mMarkdownParser.toggleTask(line);
            if (!line.equals(newLine)) {
                edit.replace(lineStart, lineEnd, newLine);
            }
            lineStart = MarkdownParser.findNextLineStart(edit, lineEnd);
            lineEnd = MarkdownParser.findLineEnd(edit, lineStart);
        } while (lineStart != lineEnd && lineStart <= selectionEnd);

        if (selectionStart != selectionEnd) {
            setSelection(selectionStart, selectionEnd);
        } else {
            setSelection(0);
            setSelection(selectionEnd);
        }
    }

    public void resetTypingTracker() {
        mTypingTracker = 0;
    }

    /**
     * Read by the editor to decide whether there are unsaved changes.
     */
    public boolean textChanged() {
        return mTextChanged;
    }

    /**
     * Called after a save so that only later edits count as unsaved.
     */
    public void textSaved() {
        mTextChanged = false;
    }

    public void textHasChanged() {
        mTextChanged = true;
    }

    /**
     * Always true, so setup always installs the WriterEditableFactory.
     */
    public boolean workaroundOk() {
        return true;
    }
}
