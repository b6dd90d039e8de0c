/*
 * Runs the text editor screen for one document at a time. Files are loaded and saved by sending
 * LOAD and SAVE intents to FileAccessService, and file results arrive as local broadcasts handled
 * by IntentReceiver. The shared DocumentSession holds the loaded file and the file to open, and
 * onResume compares the two to decide whether to start a new document, load a file or just restore
 * focus. A global layout listener watches the visible window frame to detect the soft keyboard,
 * show the keyboard extension, re-pad the editor and, in focus mode, keep the cursor line centred.
 * Menu commands go through a purchase gate and come back through onActivityResult when a purchase
 * dialog has to run first.
 */
package net.ia.iawriter.editor;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.buyDialog.BuyDialog;
import net.ia.iawriter.filesystem.FileAccessService;
import net.ia.iawriter.filesystem.FileInfo;
import net.ia.iawriter.firebase.CollaborationHelper;
import net.ia.iawriter.keyboard.KeyboardExtensionView;
import net.ia.iawriter.preferences.SettingsActivity;
import net.ia.iawriter.preview.PreviewActivity;
import net.ia.iawriter.utilities.KickstarterNagActivity;
import net.ia.iawriter.x.R;

import unnamed.ActionBar;
import unnamed.PopupMenu;
import unnamed.EnterFilesystemAction;
import unnamed.EventTracker;
import unnamed.ExportFormat;
import unnamed.ScreenName;
import unnamed.PurchaseGate;
import unnamed.ExportTask;
import unnamed.AutosaveTask;
import unnamed.DocumentSession;
import unnamed.DocumentListener;
import unnamed.KeyboardActionListener;
import unnamed.NetworkState;
import unnamed.EditorSettings;
import unnamed.BaseActivity;
import unnamed.GestureListener;
import unnamed.Logger;
import unnamed.ContextCompat;
import unnamed.LocalBroadcastManager;

public class EditorActivity extends BaseActivity
        implements ViewTreeObserver.OnGlobalLayoutListener,
                    GestureListener.EditorCallbacks,
                    WriterScrollView.ScrollViewListener {
    private WriterApplication app;
    private Menu optionsMenu;
    private SearchHelper searchHelper;

    /**
     * Matches only the single broadcast action registered in onCreate; the receiver is
     * unregistered in onDestroy.
     */
    IntentFilter broadcastFilter;
    IntentReceiver receiver;

    /**
     * Main-thread handler for every delayed runnable here (loading indicator, editor focus,
     * autosave); onPause clears all of them at once.
     */
    private Handler handler;

    private DocumentSession documentSession;
    private EditorSettings editorSettings;

    private View rootView;
    private View topBumper;
    private View bottomBumper;

    private WriterEditText editor;
    private View wordCountView;
    private WriterScrollView scrollView;
    private KeyboardExtensionView keyboardExtensionView;
    /**
     * Visible window area, refreshed on each global layout pass; the keyboard check and the
     * viewport centre are both measured from it, so they are only as current as the last layout.
     */
    private final Rect visibleFrame = new Rect();
    /**
     * Set when the keyboard extension appears or disappears, and once at creation, so that the
     * next global layout pass reapplies editor padding exactly once.
     */
    private boolean needsLayoutRefresh;
    private DisplayMetrics displayMetrics;
    private GestureDetector gestureDetector = null;
    /**
     * Captured in onPause so restoreFocusState can reopen the keyboard after the activity resumes.
     */
    private boolean keyboardWasVisible = false;
    /**
     * Pending debounced autosave runnable; it is kept so a newer request can cancel it before it
     * runs.
     */
    private Runnable autosaveTask = null;
    private ActionBar actionBar;
    /**
     * True only while a non-silent load is in progress; the delayed loading indicator and the
     * load-error branch of IntentReceiver both check it.
     */
    private boolean loadingFile = false;
    /**
     * Scroll offset last set by scrollToCursor, so onScrollChanged can tell its own centring
     * scroll apart from other scrolling.
     */
    private int lastScrollY;
    /**
     * Set just before recreate() so that onPause skips saving and onResume skips reloading; it
     * survives the recreation through the saved instance state.
     */
    private boolean recreating = false;
    /**
     * Theme applied in onCreate; onResume recomputes it from the current settings and recreates
     * the activity when the two differ.
     */
    private int themeResId;
    /**
     * Export menu item chosen in the popup, stored before the purchase gate so that command 6 can
     * still read it if a purchase dialog runs first.
     */
    private int pendingExportItemId;

    public PurchaseGate purchaseGate;
    private EventTracker usageTracker;

    private void startSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Focus mode takes priority. Otherwise the keyboard is reopened after a delay only if it was
     * open at the last pause, and plain focus is requested without opening the keyboard.
     */
    private void restoreFocusState() {
        if (app.isFocusMode()) {
            enterFocusMode();
        } else if (keyboardWasVisible) {
            focusEditorDelayed();
        } else {
            editor.requestFocus();
        }
    }

    /**
     * Returns early when there is no action bar or when its d() check is true. When the cursor
     * sits within one action-bar height of the top outside focus mode, the content is first
     * scrolled by that height before b() is called on the action bar.
     */
    private void hideChrome() {
        if (actionBar == null || actionBar.d()) {
            return;
        }

        wordCountView.setVisibility(View.GONE);

        // For example, with a 56 px bar and the cursor at y = 30, the view smooth-scrolls by -56
        // px.
        if (!app.isFocusMode() && getCursorY() < getActionBarHeight()) {
            scrollView.smoothScrollBy(0, -getActionBarHeight());
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        actionBar.b();
    }

    /**
     * Runs only when the action bar's d() check is true, so it acts only in the state where
     * hideChrome would return early.
     */
    private void showChrome() {
        if (actionBar == null || !actionBar.d()) {
            return;
        }

        actionBar.c();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Treats the keyboard as open when the window's root view is more than 150 dp taller than the
     * visible frame. For example, a 1920 px root with a 1000 px frame at density 2.625 gives 920
     * px, about 350 dp, so the keyboard counts as open.
     */
    private boolean isKeyboardOpen() {
        int heightDiff = rootView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
        int dpHeightDiff = (int) (heightDiff / displayMetrics.density);

        return dpHeightDiff > 150;
    }

    /**
     * Does nothing when the setting is off, when the view is already visible, or while a search is
     * active, so the extension stays hidden during search.
     */
    private void showKeyboardExtension() {
        if (!isKeyboardExtensionEnabled() || keyboardExtensionView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (searchHelper != null) {
            return;
        }

        // Changing visibility changes the space left for the editor, so padding is flagged to be
        // reapplied on the next layout pass.
        keyboardExtensionView.setVisibility(View.VISIBLE);
        needsLayoutRefresh = true;
    }

    /**
     * The early return keeps repeated layout passes with the keyboard closed from flagging a
     * padding refresh every time.
     */
    private void hideKeyboardExtension() {
        if (keyboardExtensionView.getVisibility() == View.GONE) {
            return;
        }

        keyboardExtensionView.setVisibility(View.GONE);
        needsLayoutRefresh = true;
    }

    private void toggleSoftKeyboard() {
        // toggleSoftInput would close a keyboard that is already open, so it is called only when
        // the keyboard is judged closed.
        if (!isKeyboardOpen()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    private void focusEditorDelayed() {
        focusEditorAfterDelay(200);
    }

    /**
     * Sizes the two spacers so the first and last lines of text can still scroll to the vertical
     * centre. For example, a centre of 440 px and a top padding of 200 px give a 240 px top
     * bumper. Layout params are set only when the height actually changes, which avoids a new
     * layout request on every pass.
     */
    private void updateBumperHeights() {
        int scrollAreaTopHeight = getViewportCenterY() - editor.getPaddingTop();
        int scrollAreaBottomHeight = getViewportCenterY() - editor.getPaddingBottom();

        ViewGroup.LayoutParams topLayoutParams = topBumper.getLayoutParams();
        ViewGroup.LayoutParams bottomLayoutParams = bottomBumper.getLayoutParams();

        if (topLayoutParams.height != scrollAreaTopHeight) {
            topLayoutParams.height = scrollAreaTopHeight;
            topBumper.setLayoutParams(topLayoutParams);
        }

        if (bottomLayoutParams.height != scrollAreaBottomHeight) {
            bottomLayoutParams.height = scrollAreaBottomHeight;
            bottomBumper.setLayoutParams(bottomLayoutParams);
        }
    }

    private void showBumpers() {
        topBumper.setVisibility(View.VISIBLE);
        bottomBumper.setVisibility(View.VISIBLE);
        // Heights are recomputed after showing, because the viewport may have changed while the
        // bumpers were hidden.
        updateBumperHeights();
    }

    private void hideBumpers() {
        topBumper.setVisibility(View.GONE);
        bottomBumper.setVisibility(View.GONE);
    }

    private int getActionBarHeight() {
        // Resolves actionBarSize from the application context's theme and converts it to pixels.
        // Recycling the TypedArray after reading is required by the framework.
        TypedArray typedArray = WriterApplication.getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});

        int size = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();

        return size;
    }

    /**
     * getDimension already gives pixels. For example, 16dp at density 2.0 gives 32.
     */
    private int getEditorPaddingTop() {
        return (int) getResources().getDimension(R.dimen.editor_padding_top);
    }

    private int getEditorPaddingBottom() {
        return (int) getResources().getDimension(R.dimen.editor_padding_bottom);
    }

    /**
     * Gives the top of the cursor's line in viewport coordinates: baseline plus ascent (ascent is
     * negative) is the line top inside the text layout. For example, baseline 300, ascent -40,
     * padding 180, scroll 100 and a 240 px visible top bumper give 300 - 40 + 180 - 100 + 240 =
     * 580.
     */
    private int getCursorY() {
        int cursorOffset = editor.getSelectionStart();
        Layout currentLayout = editor.getLayout();
        int cursorLine = currentLayout.getLineForOffset(cursorOffset);
        int baseline = currentLayout.getLineBaseline(cursorLine);
        int ascent = currentLayout.getLineAscent(cursorLine);
        // The top bumper counts only while it is visible, because a gone bumper takes no space
        // above the editor.
        int scrollViewPadding = topBumper.getVisibility() == View.VISIBLE ? topBumper.getHeight() : 0;

        // Last two values are needed because cursor is relative to editor box.
        return baseline + ascent + editor.getPaddingTop() - scrollView.getScrollY() + scrollViewPadding;
    }

    /**
     * Half the visible height, after removing the keyboard extension when it is shown. For
     * example, a 1000 px frame with a 120 px extension gives a centre of 440.
     */
    private int getViewportCenterY() {
        int visibleHeight = visibleFrame.bottom - visibleFrame.top;
        if (keyboardExtensionView.getVisibility() == View.VISIBLE) {
            visibleHeight = visibleHeight - keyboardExtensionView.getHeight();
        }

        return visibleHeight / 2;
    }

    /**
     * Collapses any selection to its end so focus mode works with a single cursor, then shows the
     * bumpers so the cursor line can be centred even at the start or end of the text.
     */
    private void enterFocusMode() {
        editor.setSelection(editor.getSelectionEnd());
        editor.enableFocusMode();
        showBumpers();

        focusEditorDelayed();

        showChrome();
    }

    /**
     * Scroll is reduced by the top bumper's height so the text stays where it was once the bumper
     * is gone. The bumper still reports its last laid-out height until the next layout pass, which
     * is why reading it after hiding still works. The result is clamped at 0.
     */
    private void exitFocusMode() {
        hideBumpers();
        editor.refreshFormatting(editor.getText());
        editor.disableFocusMode();

        int scrollY = scrollView.getScrollY() - topBumper.getHeight();
        if (scrollY < 0) {
            scrollY = 0;
        }

        scrollView.scrollTo(0, scrollY);
    }

    /**
     * Top padding adds the action bar height to the dimension resource so the first line starts
     * below the toolbar; both sides use the margin from the editor settings.
     */
    private void applyEditorPadding() {
        int sideMargin = editorSettings.getSideMargin();

        editor.setPadding(
                sideMargin,
                getEditorPaddingTop() + getActionBarHeight(),
                sideMargin,
                getEditorPaddingBottom()
        );
    }

    /**
     * Gives the session a FileInfo in the current folder and location with a fixed placeholder
     * name. Setting the file to open to the same object keeps onResume from loading anything else
     * over it.
     */
    private void startNewDocument(String initialText, boolean positionCursorAtTop) {
        documentSession.setLoadedFile(new FileInfo(
                documentSession.getFolder(),
                documentSession.getLocation(),
                "net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY"));
        documentSession.setFileToOpen(documentSession.getLoadedFile());

        // Text passed in, such as shared text, is marked modified so the next saveDocument writes
        // it out instead of only storing draft preferences.
        if (initialText != null) {
            editor.setText(initialText);
            editor.markModified();
        } else {
            editor.setText("");
        }
        editor.clearHistory();
        restoreFocusState();

        // Runs after restoreFocusState, so the cursor placement at 0 is not overridden by the
        // focus change.
        if (positionCursorAtTop) {
            editor.setSelection(0);
        }
    }

    /**
     * A silent load leaves the current text and editing enabled and shows no indicator. It is used
     * by reloadCurrentFile when the text has no unsaved changes. A normal load clears and disables
     * the editor until IntentReceiver re-enables it.
     */
    private void loadFile(FileInfo fileInfo, boolean silent) {
        if (!silent) {
            loadingFile = true;
            editor.setText("");
            editor.setEnabled(false);

            // Only show the loading indicator if loading takes noticeably long.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (loadingFile) {
                        View loadingIndicator = findViewById(R.id.loading_indicator);
                        loadingIndicator.setVisibility(View.VISIBLE);
                    }
                }
            };
            // After 200 ms the indicator appears only if loadingFile is still true, so quick loads
            // never flash it; IntentReceiver hides it again when the result arrives.
            handler.postDelayed(runnable, 200);
        }

        Intent loadIntent = new Intent(this, FileAccessService.class);
        loadIntent.setAction("net.ia.iawriter.LOAD");
        loadIntent.putExtra("net.ia.iawriter.FILE", fileInfo);
        startService(loadIntent);
    }

    /**
     * When a purchase is required, the menu id is passed as the request code, and onActivityResult
     * runs the same command after a RESULT_OK from the dialog.
     */
    private void handleMenuRequest(int menuId) {
        if (purchaseGate.isPurchaseRequired()) {
            startActivityForResult(new Intent(this, BuyDialog.class), menuId);
        } else {
            runMenuCommand(menuId);
        }
    }

    /**
     * Command ids are 1 preview, 2 night mode, 3 focus mode, 4 word count, 5 collaborate export, 6
     * export of pendingExportItemId, and 7 settings. Returns false for any other id so
     * onActivityResult can pass it on to the superclass.
     */
    private boolean runMenuCommand(int menuId) {
        switch (menuId) {
            case 1:
                openPreview();

                return true;
            case 2:
                usageTracker.trackAction(EnterFilesystemAction.NIGHTMODETOGGLE);
                app.toggleNightMode();
                invalidateOptionsMenu();
                // The flag is set before recreate() so onPause does not save and onResume does not
                // reload the document during recreation.
                recreating = true;
                recreate();

                return true;
            case 3:
                usageTracker.trackAction(EnterFilesystemAction.FOCUSMODETOGGLE);
                app.toggleFocusMode();
                invalidateOptionsMenu();
                // The mode is toggled first and the new state then picks the enter or exit path,
                // so view changes always follow the stored setting.
                if (app.isFocusMode()) {
                    enterFocusMode();
                } else {
                    exitFocusMode();
                }
                return true;
            case 4:
                usageTracker.trackAction(EnterFilesystemAction.WORDCOUNTTOGGLE);
                app.toggleWordCount();
                invalidateOptionsMenu();
                return true;
            case 5:
                exportCollaborate();
                return true;
            case 6:
                // The export flag is set before the task starts; the task reads the editor text at
                // this moment, so later edits are not included.
                app.exportStarted = true;
                new ExportTask(
                        app,
                        this,
                        pendingExportItemId,
                        editor.getText().toString(),
                        documentSession.getLoadedFile()
                ).execute();
                return true;
            case 7:
                startSettings();
                return true;
        }

        return false;
    }

    /**
     * The keyboard toggle and the focus request run together after the delay; calls made one after
     * another each post their own runnable.
     */
    private void focusEditorAfterDelay(int delay) {
        Runnable focusRunnable = new Runnable() {
            @Override
            public void run() {
                toggleSoftKeyboard();
                editor.requestFocus();
            }
        };
        handler.postDelayed(focusRunnable, delay);
    }

    /**
     * Branches on FirebaseAuth's a() result. A null result leads to an offline toast or a sign-in,
     * and onActivityResult retries this method for request 125 once a() is non-null; otherwise the
     * collaborate export starts at once.
     */
    private void exportCollaborate() {
        if (FirebaseAuth.getInstance().a() == null) {
            if (!NetworkState.isOnline()) {
                app.showToast(
                        getResources().getString(R.string.collaboration_not_online),
                        Toast.LENGTH_SHORT
                );
            } else {
                app.exportStarted = true;
                CollaborationHelper.signIn(app, this);
            }
        } else {
            app.exportStarted = true;
            new ExportTask(
                    app,
                    this,
                    R.id.export_collaborate_item,
                    editor.getText().toString(),
                    documentSession.getLoadedFile()
            ).execute();
        }
    }

    /**
     * Reloads silently only when there are no unsaved edits, so an external change never
     * overwrites text the user has typed.
     */
    private void reloadCurrentFile() {
        if (documentSession.getLoadedFile() != null) {
            if (!editor.isModified()) {
                loadFile(documentSession.getLoadedFile(), true);
            }
        }
    }

    /**
     * Unmodified text only records the cursor draft. Modified text is sent to FileAccessService
     * with its selection start and marked saved straight away, without waiting for the service.
     */
    private void saveDocument() {
        if (!editor.isModified()) {
            saveDraftPreferences();
        } else {
            Intent saveIntent = new Intent(this, FileAccessService.class);
            saveIntent.setAction("net.ia.iawriter.SAVE");
            FileInfo fileInfo = documentSession.getLoadedFile();
            // With no loaded file, the text is saved under a new FileInfo built the same way
            // startNewDocument builds one.
            saveIntent.putExtra("net.ia.iawriter.FILE",
                    fileInfo == null ? new FileInfo(
                            documentSession.getFolder(), documentSession.getLocation(),
                            "net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY") : fileInfo
            );
            saveIntent.putExtra("net.ia.iawriter.TEXT", editor.getText().toString());
            saveIntent.putExtra("net.ia.iawriter.SELECTION", editor.getSelectionStart());
            startService(saveIntent);
            editor.markSaved();
        }
    }

    /**
     * Stores a hash of the whole text plus the selection start, under keys derived from the file's
     * URI string. restoreDraftCursor uses them to put the cursor back only if the text has not
     * changed.
     */
    private void saveDraftPreferences() {
        if (documentSession.getLoadedFile() != null) {
            String draftUri = documentSession.getLoadedFile().getUriString();

            SharedPreferences.Editor preferencesEditor = app.preferences.edit();
            preferencesEditor.putString(draftUri + ".hash",
                    String.valueOf(editor.getText().toString().hashCode()));
            preferencesEditor.putInt(draftUri + ".sel_start", editor.getSelectionStart());
            preferencesEditor.apply();
        }
    }

    /**
     * Restores the saved cursor only when the stored hash equals the hash of the current text; a
     * missing hash or any mismatch leaves the selection alone.
     */
    private void restoreDraftCursor() {
        if (documentSession.getLoadedFile() != null) {
            String draftUri = documentSession.getLoadedFile().getUriString();

            String previousHashString = app.preferences.getString(draftUri + ".hash", null);
            if (previousHashString == null) {
                return;
            }

            // The hash is stored as a decimal string, so it is parsed back before being compared
            // with String.hashCode of the current text.
            int previousHash = Integer.valueOf(previousHashString);
            int currentHash = editor.getText().toString().hashCode();
            if (previousHash != currentHash) {
                return;
            }

            int selectionStart = app.preferences.getInt(draftUri + ".sel_start", 0);
            editor.setSelection(selectionStart);
        }
    }

    private void closeEditor() {
        finish();
    }

    private void openPreview() {
        PreviewActivity.start(this, editor.getText().toString());
    }

    /**
     * Only matters in focus mode; a scroll to a position other than the one scrollToCursor just
     * set causes the formatting to be refreshed.
     */
    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        if (!app.isFocusMode()) {
            return;
        }

        if (scrollView.getScrollY() != lastScrollY) {
            editor.refreshFormatting(editor.getText());
        }
    }

    /**
     * Only key-down events are handled. Ctrl+N saves and starts a new document, Ctrl+Shift+N
     * toggles night mode and recreates, Ctrl+E closes and Ctrl+R opens the preview. Escape acts as
     * Back; all other keys go straight to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_N:
                if (event.isCtrlPressed()) {
                    // This branch sets recreating before recreate(), like the menu command, and
                    // then falls through to the superclass dispatch.
                    if (event.isShiftPressed()) {
                        app.toggleNightMode();
                        recreating = true;
                        recreate();
                    } else {
                        saveDocument();
                        startNewDocument(null, false);
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_E:
                if (event.isCtrlPressed()) {
                    closeEditor();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_R:
                if (event.isCtrlPressed()) {
                    openPreview();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                onBackPressed();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The gesture detector sees each touch first; when it consumes the event the superclass
     * dispatch is skipped, so views do not receive that event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        return (gestureDetector != null ? gestureDetector.onTouchEvent(e) : false) ||
                super.dispatchTouchEvent(e);
    }

    /**
     * Defaults to enabled when the preference has never been written.
     */
    public boolean isKeyboardExtensionEnabled() {
        return app.preferences.getBoolean("setting.keyboardExtension", true);
    }

    /**
     * Calls hideChrome and then focuses the editor after the standard 200 ms delay.
     */
    public void layoutClick(View v) {
        hideChrome();

        focusEditorDelayed();
    }

    /**
     * Scrolls by the difference between the cursor's line top and the viewport centre. For
     * example, a cursor at 700 with a centre at 440 scrolls down by 260 px. It does nothing before
     * the editor has a layout, since getCursorY needs one.
     */
    public void scrollToCursor() {
        if (editor.getLayout() == null) {
            return;
        }

        int originalY = scrollView.getScrollY();

        int cursorY = getCursorY();
        int centerY = getViewportCenterY();
        if (cursorY != centerY) {
            int distance = cursorY - centerY;
            scrollView.scrollTo(0, originalY + distance);
            // The resulting scroll is recorded so onScrollChanged can ignore this scroll.
            lastScrollY = scrollView.getScrollY();
        }

        // The editor is notified even when no scroll was needed.
        editor.onCursorCentered();
    }

    public void showChromeNow() {
        showChrome();
    }

    /**
     * Debounces saving: each call cancels the pending runnable and posts a new one for 400 ms
     * later. For example, three calls 100 ms apart lead to one run, 400 ms after the last call. It
     * returns early without a handler or when word count is off.
     */
    public void scheduleAutosave() {
        if (handler == null) {
            return;
        }

        if (!app.isWordCountEnabled()) {
            return;
        }

        if (autosaveTask != null) {
            handler.removeCallbacks(autosaveTask);
        }

        autosaveTask = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later call does not try to cancel a runnable that has already
                // run.
                autosaveTask = null;

                // Skips the save when the action bar's d() check is true at run time.
                if ((actionBar != null) && actionBar.d()) {
                    return;
                }

                // This local task shadows the field; it captures the text now and runs on the
                // shared thread pool, off the main thread.
                AutosaveTask autosaveTask = new AutosaveTask(EditorActivity.this,
                        editor.getText().toString());
                autosaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        handler.postDelayed(autosaveTask, 400);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful request 11 carries a URI in the result data, which becomes the file to open
        // and is loaded with the indicator.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri result = data.getData();
                FileInfo file = new FileInfo(result);
                documentSession.setFileToOpen(file);
                loadFile(file, false);
            }
        } else if (requestCode == 125) {
            if (FirebaseAuth.getInstance().a() != null) {
                exportCollaborate();
            }
        } else if (resultCode == RESULT_OK && runMenuCommand(requestCode)) {
            Logger.debug("Result handled");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With a hardware keyboard, Back first calls hideChrome and moves focus to the toolbar. The
     * next press moves focus to the toolbar if it has lost it, and only a press with the toolbar
     * focused leaves through the default Back handling.
     */
    @Override
    public void onBackPressed() {
        if (WriterEditText.hasHardwareKeyboard() && (actionBar != null)) {
            View toolbar = findViewById(R.id.toolbar);
            if (!actionBar.d()) {
                hideChrome();
                toolbar.requestFocusFromTouch();
                return;
            }

            if (!toolbar.hasFocus()) {
                toolbar.requestFocusFromTouch();
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * The theme must be set before setContentView so the inflated views use it; the theme id is
     * also kept for the change check in onResume.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (WriterApplication) getApplication();
        this.app.activityTracker.register(this);

        themeResId = app.isNightMode() ?
                (app.isAbyssTheme() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) :
                R.style.WriterAppThemeDay;
        setTheme(themeResId);

        setContentView(R.layout.activity_editor);

        editorSettings = app.editorSettings;
        documentSession = app.documentSession;

        editor = (WriterEditText) findViewById(R.id.editor);
        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChrome();
            }
        });
        topBumper = findViewById(R.id.editor_top_bumper);
        bottomBumper = findViewById(R.id.editor_bottom_bumper);
        displayMetrics = getResources().getDisplayMetrics();
        usageTracker = this.app.getEventTracker();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable menu_button = toolbar.getOverflowIcon();
        if (menu_button != null) {
            // The overflow icon is tinted with the theme's iconic blue before the toolbar becomes
            // the support action bar.
            menu_button.setColorFilter(WriterApplication.getThemeColor(R.attr.iconic_blue),
                    PorterDuff.Mode.SRC_ATOP);
        }

        toolbar.setOverflowIcon(menu_button);

        setSupportActionBar(toolbar);

        // The action bar gets the back-arrow drawable as its indicator; the other calls on it are
        // left as they are.
        actionBar = a();
        if (actionBar != null) {
            actionBar.a("");
            actionBar.a(true);
            actionBar.b(true);

            Drawable indicator = ContextCompat.a(this, R.drawable.ic_arrow_back);
            actionBar.a(indicator);
        }

        wordCountView = findViewById(R.id.word_count);

        // The keyboard extension layout is chosen by night mode, and its key actions are wired
        // straight to the editor.
        Keyboard keyboard = new Keyboard(this, app.isNightMode() ?
                R.xml.extension_keyboard_night : R.xml.extension_keyboard_day);

        keyboardExtensionView = (KeyboardExtensionView) findViewById(R.id.keyboard_extension_view);
        keyboardExtensionView.setKeyboard(keyboard);
        keyboardExtensionView.setOnKeyboardActionListener(new KeyboardActionListener(editor));

        // The global layout listener is added here and the visible frame is read once now, so the
        // first keyboard check has real values before any layout pass.
        rootView = findViewById(R.id.activityRoot);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        rootView.getWindowVisibleDisplayFrame(visibleFrame);

        scrollView = (WriterScrollView) findViewById(R.id.editor_scroll_view);
        scrollView.setScrollViewListener(this);

        handler = new Handler();
        // Forces the first layout pass to apply editor padding.
        needsLayoutRefresh = true;

        broadcastFilter = new IntentFilter("net.ia.iawriter.BROADCAST");
        receiver = new IntentReceiver();
        // Registered for the lifetime of the activity; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, broadcastFilter);
    }

    /**
     * Menu check marks reflect the current settings each time the menu is built, which
     * invalidateOptionsMenu triggers after every toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_editor, menu);
        optionsMenu = menu;

        optionsMenu.findItem(R.id.action_night_mode).setChecked(app.isNightMode());
        optionsMenu.findItem(R.id.action_focus_mode).setChecked(app.isFocusMode());
        optionsMenu.findItem(R.id.action_word_count).setChecked(app.isWordCountEnabled());

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) optionsMenu.findItem(R.id.action_search).getActionView();
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        searchView.setIconifiedByDefault(true);
        optionsMenu.findItem(R.id.action_search)
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    private void hideExpandedMenuItems() {
                        optionsMenu.findItem(R.id.action_new_document).setVisible(false);
                        optionsMenu.findItem(R.id.action_export).setVisible(false);
                        optionsMenu.findItem(R.id.action_preview).setVisible(false);
                        optionsMenu.findItem(R.id.action_night_mode).setVisible(false);
                        optionsMenu.findItem(R.id.action_focus_mode).setVisible(false);
                        optionsMenu.findItem(R.id.action_word_count).setVisible(false);
                        optionsMenu.findItem(R.id.action_settings).setVisible(false);
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Search and focus mode do not run together: opening search turns focus
                        // mode off and resets the view.
                        if (app.isFocusMode()) {
                            app.toggleFocusMode();
                            exitFocusMode();
                        }

                        // A non-null searchHelper is what marks search as active for
                        // showKeyboardExtension and the previous/next handlers.
                        searchHelper = new SearchHelper(app, EditorActivity.this);

                        hideExpandedMenuItems();

                        // Previous / next search result buttons.
                        MenuItem prevItem = optionsMenu.add(Menu.NONE, 5678, Menu.NONE, "");
                        prevItem.setIcon(R.drawable.ic_chevron_left);
                        prevItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        // Order 1 places the next button after the previous one, which uses the
                        // default order.
                        MenuItem nextItem = optionsMenu.add(Menu.NONE, 5679, 1, "");
                        nextItem.setIcon(R.drawable.ic_chevron_right);
                        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                        optionsMenu.findItem(5678)
                                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (searchHelper != null) {
                                            searchHelper.findPrevious();
                                        }
                                        return false;
                                    }
                                });

                        optionsMenu.findItem(5679)
                                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if (searchHelper != null) {
                                            searchHelper.findNext();
                                        }
                                        return false;
                                    }
                                });

                        // Hides the extension at once, since showKeyboardExtension will not show
                        // it again while search is active.
                        hideKeyboardExtension();
                        return true;
                    }

                    // Dropping the helper and rebuilding the menu removes the added arrow items
                    // and restores the hidden ones; the editor is refocused 600 ms later.
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        searchHelper.close();
                        searchHelper = null;

                        invalidateOptionsMenu();

                        focusEditorAfterDelay(600);

                        return true;
                    }
                });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean a(String query) {
                optionsMenu.findItem(R.id.action_search).collapseActionView();
                return true;
            }

            @Override
            public boolean b(String newText) {
                if (searchHelper != null) {
                    searchHelper.search(newText);
                }
                return false;
            }
        });

        return true;
    }

    /**
     * Unregisters the receiver, detaches the search listener so it does not keep this activity
     * reachable, and clears the loaded file from the shared session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_search).setOnActionExpandListener(null);
        }

        documentSession.setLoadedFile((FileInfo) null);

        hideChrome();
    }

    /**
     * Runs on every layout pass of the window. Padding is reapplied only when flagged, and the
     * keyboard state is re-read from the updated frame to show or hide the extension. In focus
     * mode the bumpers are resized and the cursor is centred.
     */
    @Override
    public void onGlobalLayout() {
        if (needsLayoutRefresh) {
            needsLayoutRefresh = false;
            applyEditorPadding();
        }

        // The frame is read after the padding step, so the keyboard check below uses the current
        // window size.
        rootView.getWindowVisibleDisplayFrame(visibleFrame);

        if (isKeyboardOpen()) {
            showKeyboardExtension();
        } else {
            hideKeyboardExtension();
        }

        if (app.isFocusMode()) {
            updateBumperHeights();
            if (editor.getSelectionStart() == editor.getSelectionEnd()) {
                // Only request scroll to cursor if there is no active selection.
                scrollToCursor();
            }
        }
    }

    /**
     * Export opens a popup whose choices go through the purchase gate as command 5 or 6. New
     * document is handled directly, and the other items map to commands 1, 2, 3, 4 and 7.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_export:
                PopupMenu popup = new PopupMenu(this, findViewById(R.id.action_export));
                Menu menu = popup.a();
                popup.b().inflate(R.menu.export_menu, menu);
                menu.findItem(R.id.export_collaborate_item).setVisible(true);
                // The PDF entry is shown only on API 19 and later, and the publish entries only
                // when the matching account is logged in.
                menu.findItem(R.id.export_pdf_item).setVisible(Build.VERSION.SDK_INT >= 19);
                menu.findItem(R.id.publish_medium_item).setVisible(app.mediumAccount.isLoggedIn());
                menu.findItem(R.id.publish_wordpress_item).setVisible(app.wordpressAccount.isLoggedIn());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        usageTracker.trackExport(ExportFormat.fromItemId(item.getItemId()));
                        if (item.getItemId() == R.id.export_collaborate_item) {
                            handleMenuRequest(5);
                        } else {
                            // The chosen item is stored before the gate so that command 6 exports
                            // the right format even after a purchase dialog.
                            pendingExportItemId = item.getItemId();
                            handleMenuRequest(6);
                        }
                        return true;
                    }
                });
                popup.c();
                return true;
            case R.id.action_focus_mode:
                handleMenuRequest(3);
                return true;
            // New document skips the purchase gate: the current text is saved first, then
            // replaced.
            case R.id.action_new_document:
                saveDocument();
                startNewDocument(null, false);
                return true;
            case R.id.action_night_mode:
                handleMenuRequest(2);
                return true;
            case R.id.action_preview:
                handleMenuRequest(1);
                return true;
            case android.R.id.home:
                closeEditor();
                return true;
            case R.id.action_settings:
                handleMenuRequest(7);
                return true;
            case R.id.action_word_count:
                handleMenuRequest(4);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pending runnables are cancelled so none runs while paused. Keyboard visibility is captured
     * for restoreFocusState, and the document is saved unless the pause is part of a recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacksAndMessages(null);

        documentSession.onEditorPaused();

        keyboardWasVisible = isKeyboardOpen();

        if (!recreating) {
            saveDocument();
        }
    }

    /**
     * Marking the editor modified makes the next saveDocument write the restored text out.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        editor.markModified();

        // Restores the flag so onResume after a recreation skips reloading and only restores
        // focus.
        recreating = savedInstanceState.getBoolean("IAWRITER_RECREATE_KEY");

        WriterApplication app = (WriterApplication) getApplication();
        app.documentSession.setLoadedFile(
                (FileInfo) savedInstanceState.getParcelable("IAWRITER_LOADED_FILE_KEY"));
    }

    /**
     * A new load listener is set on each resume, so session load events call reloadCurrentFile.
     */
    @Override
    public void onResume() {
        super.onResume();

        documentSession.setOnLoadedListener(new DocumentListener.OnLoadedListener() {
            @Override
            public void onLoaded() {
                reloadCurrentFile();
            }
        });

        int textSize = editorSettings.getTextSize();
        // Compares pixel sizes: the setting is in sp and converted with the display metrics. For
        // example, 18 sp at a scaled density of 2 gives 36 px. Size, character width and full
        // reformatting are redone only when they differ.
        if (editor.getTextSize() !=
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) textSize,
                        getResources().getDisplayMetrics())) {
            editor.setTextSize(textSize);
            // Average character width of a nine character sample.
            editorSettings.setCharWidth((int) (editor.getPaint().measureText("Xy Editor") / 9));
            // The whole text is reformatted because character width feeds the formatter.
            app.textFormatter.format(editor.getText(), 0, editor.getText().length());
        }

        // Shared text or no file to open starts a new document with the cursor at the top. A file
        // to open is loaded when nothing is loaded or its URI differs from the loaded one;
        // otherwise focus is only restored.
        if (!recreating) {
            String sharedText = app.getSharedText();
            FileInfo fileToLoad = documentSession.getFileToOpen();

            if (fileToLoad == null || sharedText != null) {
                startNewDocument(sharedText, true);
            } else {
                // A file to open with a null URI never triggers a load once some file is loaded.
                if (documentSession.getLoadedFile() == null ||
                        fileToLoad.getUri() != null
                                && !fileToLoad.getUri().equals(documentSession.getLoadedFile().getUri())) {
                    loadFile(fileToLoad, false);
                } else {
                    restoreFocusState();
                }
            }
        } else {
            recreating = false;

            restoreFocusState();
        }

        usageTracker.trackScreen(ScreenName.EDITOR);

        // The detector is rebuilt on each resume so a changed gestures setting applies at once;
        // null disables gesture handling in both touch methods.
        gestureDetector = app.areGesturesEnabled()
                ? new GestureDetector(this, new GestureListener(this)) : null;

        int newThemeId =
                app.isNightMode() ? (app.isAbyssTheme() ? R.style.WriterAppThemeAbyss :
                        R.style.WriterAppThemeNight)
                        : R.style.WriterAppThemeDay;
        // A theme changed elsewhere, for example in settings, is applied by recreating, with the
        // flag set so the document is not saved and reloaded on the way.
        if (themeResId != newThemeId) {
            invalidateOptionsMenu();

            recreating = true;
            recreate();
        }

        // The activity is marked shown before it is started, so it opens once.
        if (!(KickstarterNagActivity.hasBeenShown())) {
            KickstarterNagActivity.markShown();
            startActivity(new Intent(this, KickstarterNagActivity.class));
        }

        // Line height is a multiplier stored as text, defaulting to 1.3, and is applied only on
        // API 28 and later.
        if (Build.VERSION.SDK_INT >= 28) {
            String lineHeight = app.preferences.getString(getString(R.string.preference_line_height_key),
                    "1.3");
            try {
                editor.setLineSpacing(0.0f, Float.valueOf(lineHeight));
            } catch (NumberFormatException e) {
                // Empty or non-numeric stored text keeps the current spacing
            }
        }
    }

    /**
     * Saves the recreation flag and, when present, the loaded file, which onRestoreInstanceState
     * puts back into the session.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("IAWRITER_RECREATE_KEY", recreating);

        WriterApplication app = (WriterApplication) getApplication();
        if (app.documentSession.getLoadedFile() != null) {
            savedInstanceState.putParcelable("IAWRITER_LOADED_FILE_KEY",
                    ((WriterApplication) getApplication()).documentSession.getLoadedFile());
        }

        editor.refreshFormatting(editor.getText());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Same gesture-first handling as dispatchTouchEvent, for touches no view consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return (gestureDetector != null ? gestureDetector.onTouchEvent(e) : false) ||
                super.onTouchEvent(e);
    }

    @Override
    public boolean onPreviewRequested() {
        openPreview();
        return true;
    }

    @Override
    public boolean onCloseRequested() {
        closeEditor();
        return true;
    }

    /**
     * Gesture listener callback; this screen reports formatting as shown.
     */
    @Override
    public boolean isFormattingHidden() {
        return false;
    }

    @Override
    public boolean isToolbarHidden() {
        return false;
    }

    /**
     * Handles file results: a broadcast with text replaces the editor content when it belongs to
     * another file or differs by hash. One without text counts as a load error only while a
     * visible load is running. Every broadcast re-enables the editor, clears loadingFile and hides
     * the indicator.
     */
    class IntentReceiver extends BroadcastReceiver {
        private IntentReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("net.ia.iawriter.TEXT");
            FileInfo fileInfo = intent.getParcelableExtra("net.ia.iawriter.FILE");

            // Re-enabled first because loadFile disabled the editor for a non-silent load.
            editor.setEnabled(true);

            if (text != null) {
                // Identical text for the same file is not set again, which keeps the cursor and
                // history when a silent reload finds no change.
                if (!fileInfo.isSameFile(documentSession.getLoadedFile())
                        || editor.getText().toString().hashCode() != text.hashCode()) {
                    editor.setText(text);
                    editor.clearHistory();
                    documentSession.setLoadedFile(new FileInfo(fileInfo));
                    documentSession.setFileToOpen(documentSession.getLoadedFile());
                    // Runs after the text is set, since the stored hash is compared with the new
                    // text.
                    restoreDraftCursor();
                }
                restoreFocusState();
            } else {
                // A missing text during a silent reload only restores focus; during a visible load
                // it shows an error and starts an empty document.
                if (loadingFile) {
                    app.showToast(R.string.load_error, Toast.LENGTH_LONG);
                    startNewDocument(null, false);
                } else {
                    restoreFocusState();
                }
            }

            loadingFile = false;

            View loadingIndicator = findViewById(R.id.loading_indicator);
            loadingIndicator.setVisibility(View.GONE);
        }
    }

}
