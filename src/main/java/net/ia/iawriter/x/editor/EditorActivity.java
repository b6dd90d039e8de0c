/*
 * Hosts the document editor screen. It loads a file through FileAccessService and shows it in a
 * WriterEditText, then saves it back on a two-minute timer, 15 s after edits, on pause and before
 * leaving for preview, settings or another file. Text that arrives on the local broadcast handled
 * by TextReceiver replaces the editor content, and the cursor is restored from a hash-checked
 * entry in shared preferences. Around the editor it manages the toolbar, a keyboard extension row,
 * focus mode with bumper views that keep the cursor line near mid-screen, a quick-search layer
 * over actions, files and file contents, and a find-and-replace bar backed by SearchHelper. Paid
 * features go through showBuyDialogBeforeAction, and the flag mRecreate, set before each recreate
 * or hand-off, tells onPause not to save again and tells onResume not to reload the file.
 */
package net.ia.iawriter.x.editor;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.reflect.TypeToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.Analytics.Action;
import net.ia.iawriter.x.Analytics.Analytics;
import net.ia.iawriter.x.Analytics.AnalyticsHelper;
import net.ia.iawriter.x.Analytics.Screen;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.editor.searchDialog.ActionShowHelpDialog;
import net.ia.iawriter.x.editor.searchDialog.ActionWhatNewDialog;
import net.ia.iawriter.x.editor.searchDialog.LinearLayoutSearch;
import net.ia.iawriter.x.editor.searchDialog.action.RecentAction;
import net.ia.iawriter.x.editor.searchDialog.action.RecentActionAdapter;
import net.ia.iawriter.x.editor.searchDialog.content.SearchContent;
import net.ia.iawriter.x.editor.searchDialog.content.SearchContentAdapter;
import net.ia.iawriter.x.editor.searchDialog.file.RecentFile;
import net.ia.iawriter.x.editor.searchDialog.file.RecentFileAdapter;
import net.ia.iawriter.x.export.HtmlExportService;
import net.ia.iawriter.x.export.PlainTextExportService;
import net.ia.iawriter.x.export.WordExportService;
import net.ia.iawriter.x.filesystem.AsyncSearchDriveFs;
import net.ia.iawriter.x.filesystem.AsyncSearchDropboxFs;
import net.ia.iawriter.x.filesystem.DriveFs;
import net.ia.iawriter.x.filesystem.DropboxFs;
import net.ia.iawriter.x.filesystem.FileAccessService;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.firebase.CollaborationHelper;
import net.ia.iawriter.x.keyboard.KeyboardExtensionView;
import net.ia.iawriter.x.keyboard.WriterOnKeyboardActionListener;
import net.ia.iawriter.x.preferences.SettingsActivity;
import net.ia.iawriter.x.preview.PreviewActivity;
import net.ia.iawriter.x.utilities.Helpers;
import net.ia.iawriter.x.utilities.KickstarterNagActivity;
import net.ia.iawriter.x.utilities.TypographyHelper;
import net.ia.iawriter.x.utilities.WriterActivity;
import net.ia.iawriter.x.utilities.WriterGestureDetector;

import timber.log.Timber;

/**
 * Listens to global layouts of the root view to track the keyboard and padding, receives swipe
 * callbacks from WriterGestureDetector, and receives scroll changes from WriterScrollView for
 * focus mode.
 */
public class EditorActivity extends WriterActivity implements ViewTreeObserver.OnGlobalLayoutListener, WriterGestureDetector.GestureActivity, WriterScrollView.ScrollViewListener {

    /**
     * Keys in the EDITED_FILE_INFO preferences file. onSaveInstanceState and
     * onRestoreInstanceState use them to carry the loaded file as JSON, the full editor text, the
     * mRecreate flag and whether the keyboard was open.
     */
    private static final String FILE_KEY = "IAWRITER_LOADED_FILE_KEY";
    private static final String SHARE_PREFS_FILE_NAME = "EDITED_FILE_INFO";
    private static final String CONTENT_FILE_KEY = "CONTENT_FILE_KEY";
    private static final String RECREATE_KEY = "IAWRITER_RECREATE_KEY";
    private static final String RESTORE_KEYBOARD_KEY = "RESTORE_KEYBOARD_KEY";
    public static final String EXTRA_IS_YEARLYANDMONTHLY = "net.ia.iawriter.IS_YEARLYANDMONTHLY";
    /**
     * Request codes passed to showBuyDialogBeforeAction. When the purchase dialog returns OK, the
     * same code comes back through onActivityResult and handleDialogResult replays the action.
     */
    private static final int OPEN_PREVIEW_REQ = 1;
    private static final int NIGHT_MODE_REQ = 2;
    private static final int FOCUS_MODE_REQ = 3;
    private static final int WORD_COUNT_REQ = 4;
    private static final int EXPORT_COLLABORATE_REQ = 5;
    private static final int EXPORT_OUTSIDE = 6;
    private static final int SETTINGS_REQ = 7;
    private static final int STYLECHECK_REQ = 8;
    private static final int PREVIEW_MODE_REQ = 9;
    /**
     * Result code for a picker. onActivityResult opens the returned Uri as a new FileInfo.
     */
    private static final int REQUEST_OPEN_FROM = 11;
    private static final int REQUEST_SAVE_FILE = 12;
    /**
     * Default line-height multiplier, used on Android P and later when the preference holds no
     * value. It is parsed with Float.valueOf in onResume.
     */
    private static final String LINE_SPACE_MULTIPLIER = "1.3";
    /**
     * Auto-save period: 2 × 60 × 1000 = 120000 ms, used both as the first delay and as the repeat
     * interval.
     */
    private static final long SAVE_DOCUMENT_TIME = 2 * 60 * 1000;
    /**
     * Visible window area, refreshed on each global layout. keyboardVisible and focusTargetY read
     * its height, so both see the value from the last layout pass.
     */
    private final Rect mVisibleDisplayFrame = new Rect();
    /**
     * Maps the six heading menu ids to heading levels 1 to 6, so the context popup can pass the
     * level straight to insertTitle.
     */
    private static final Map<Integer, Integer> levelTitleMaps = Map.ofEntries(
            Map.entry(R.id.action_heading_1, 1),
            Map.entry(R.id.action_heading_2, 2),
            Map.entry(R.id.action_heading_3, 3),
            Map.entry(R.id.action_heading_4, 4),
            Map.entry(R.id.action_heading_5, 5),
            Map.entry(R.id.action_heading_6, 6)
    );
    private WriterEditText mEditText;
    private View mTopBumper;
    private View mBottomBumper;
    private KeyboardExtensionView mExtensionView;
    private DisplayMetrics mDisplayMetrics;
    private ActionBar mActionBar;
    private WriterApplication mApplication;
    private View mRootView;
    private View mWordCount;
    private WriterScrollView mScrollView;
    /**
     * Null unless horizontal swipes are enabled and the app is not locked. Both touch dispatch
     * methods check for null before using it.
     */
    private GestureDetector mGestureDetector = null;
    /**
     * Set at start and whenever the keyboard extension row appears or disappears. The next
     * onGlobalLayout consumes it and recomputes the editor padding once.
     */
    private boolean mAdjustPaddingOnLayout;
    private Handler mHandler;
    /**
     * Whether to reopen the soft keyboard when editing resumes. It is captured from
     * keyboardVisible in onPause and onSaveInstanceState, and read back from preferences in
     * onRestoreInstanceState.
     */
    private boolean mRestoreKeyboardOnResume = false;
    /**
     * Scroll position last set by focusNow. In focus mode, a scroll to any other Y removes the
     * focus highlight.
     */
    private int mFocusLocation;
    private FileInfo mFile;
    private FileManager mFileManager;
    private TypographyHelper mTypographyHelper;
    /**
     * Filter and receiver for the app's local broadcast. They are registered in onCreate and
     * unregistered in onDestroy.
     */
    IntentFilter mIntentFilter;
    TextReceiver mTextReceiver;
    /**
     * Theme chosen in onCreate. onResume compares it with the current night-mode setting and
     * recreates the activity when they differ.
     */
    private int mThemeResId;
    private Analytics mTracker;
    private SharedPreferences sharedPreferences;
    /**
     * Pending word-count runnable, kept so that the next text change can cancel it before posting
     * a new one.
     */
    private Runnable mWordCounter = null;
    /**
     * True while a non-silent load runs. It gates the delayed loading indicator, and when the load
     * brings no text it makes TextReceiver fall back to a new document.
     */
    private boolean mIsLoadingTextNoisily = false;
    /**
     * True when the next pause comes from a recreate or a hand-off whose text was already saved.
     * onPause then skips saveText, and onResume skips file selection and clears the flag.
     */
    private boolean mRecreate = false;
    /**
     * Set when onResume starts a document from injected text, so that the first saveText writes
     * even when the editor reports no change.
     */
    private boolean hasInjectedText;
    private Timer mTimer = null;
    /**
     * Actions offered by quick search. They are loaded from the asset JSON merged with the saved
     * copy, and each item's actionDate orders the recent list.
     */
    private List<RecentAction> recentActions = new ArrayList<>();
    private ArrayList<RecentFile> recentFiles = new ArrayList<>();
    private ArrayList<SearchContent> searchContents = new ArrayList<>();
    private SearchHelper mSearchHelper;
    /**
     * Debounce timer for the save after typing. It is replaced on each qualifying change, because
     * a cancelled java.util.Timer can't schedule again.
     */
    private Timer textChangedTimer = new Timer();
    public static final int WORD_COUNT_DELAY_MS = 400;
    /**
     * 15 × 1000 = 15000 ms between the last change and the backup save.
     */
    private long DELAY_TIME_SAVE_BACKUP_FILE = 15 * 1000;
    /**
     * Replace match mode, as set by the replace menu: 1 contains, 2 whole word, 3 starts with, 4
     * ends with.
     */
    private Integer typeMatch = 1;
    private Boolean isMatchingTextCase = false;
    /**
     * Selection range that the paste, cut and copy actions from quick search apply before running
     * the clipboard command.
     */
    public Integer selectionStartSearch = 0;
    public Integer selectionEndSearch = 0;
    /**
     * Export menu item id, held between the export menu click and
     * handleDialogResult(EXPORT_OUTSIDE), which may run only after the purchase dialog returns.
     */
    private int exportOutsideItemId;
    private Gson gson = new Gson();
    private Menu mMenu;
    /**
     * Gson type for reading and writing the action list as JSON.
     */
    private Type type = new TypeToken<List<RecentAction>>() {
    }.getType();
    /**
     * Filled by the component injection in onCreate; onResume replaces it with a new
     * BillingManager each time.
     */
    @Inject
    BillingManager billingManager;
    public long mSearchDelayMs = 0;
    /**
     * Files found by fileSearch with an empty query when the activity is created. Quick search
     * filters this list by name and scans each file's content.
     */
    private ArrayList<FileInfo> fileInfos = new ArrayList<>();
    private Type typeFileInfo = new TypeToken<List<FileInfo>>() {
    }.getType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sharedPreferences is a separate private file for instance state; app settings and action
        // data live in mApplication.mSharedPref.
        mApplication = (WriterApplication) getApplication();
        sharedPreferences = mApplication.getSharedPreferences(SHARE_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Injection runs before any use of billingManager in this method or in onResume.
        mApplication.component.inject(this);


        // load theme summary
        if (mApplication.isNightMode()) {
            if (mApplication.isNightModeAbyssSelected()) {
                mThemeResId = R.style.WriterAppThemeAbyss;
            } else {
                mThemeResId = R.style.WriterAppThemeNight;
            }
        } else {
            mThemeResId = R.style.WriterAppThemeDay;
        }

        // setTheme must run before setContentView so that the inflated views take the chosen
        // theme's attributes.
        setTheme(mThemeResId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android P and later the window extends into short-edge display cutouts, and the
            // decor background is set to the theme's editor color so the cutout area matches the
            // page.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            if (mApplication.isNightMode() && !mApplication.isNightModeAbyssSelected()) {
                getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.editor_background_night));
            } else if (mApplication.isNightMode() && mApplication.isNightModeAbyssSelected()) {
                getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.editor_background_abyss));
            } else {
                getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.editor_background_day));
            }
        }
        setStatusBarIconColor();
        setContentView(R.layout.activity_editor);
        // Only up to Android 8.1 is the helper attached that resizes the content view when the
        // keyboard takes space; newer versions get no helper.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            EditorActivityHelper.assistActivity(this);
        }

        mTypographyHelper = mApplication.mTypographyHelper;
        mFileManager = mApplication.mFileManager;

        mEditText = findViewById(R.id.editor);
        registerForContextMenu(mEditText);
        // A tap in the editor brings back a hidden toolbar.
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionBar();
            }
        });


        mTopBumper = findViewById(R.id.editor_top_bumper);
        mBottomBumper = findViewById(R.id.editor_bottom_bumper);
        mDisplayMetrics = getResources().getDisplayMetrics();
        mTracker = mApplication.getDefaultTracker();

        // Get the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The overflow icon is tinted with the theme's blue attribute before being set back on the
        // toolbar.
        Drawable drawable = toolbar.getOverflowIcon();
        if (drawable != null) {
            drawable.setColorFilter(WriterApplication.getThemeColor(R.attr.iconic_blue), PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setOverflowIcon(drawable);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        // With the toolbar acting as action bar, the title is blanked and a back arrow is shown;
        // onOptionsItemSelected maps home to closing the editor.
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle("");
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        }


        mWordCount = findViewById(R.id.word_count);

        // The extension keyboard layout follows night mode. onHideLayoutSearch builds it again the
        // same way.
        Keyboard extensionKeyboard = null;
        if (mApplication.isNightMode()) {
            extensionKeyboard = new Keyboard(this, R.xml.extension_keyboard_night);
        } else {
            extensionKeyboard = new Keyboard(this, R.xml.extension_keyboard_day);
        }

        mExtensionView = findViewById(R.id.keyboard_extension_view);
        mExtensionView.setKeyboard(extensionKeyboard);
        // Key presses on the extension row act on mEditText through
        // WriterOnKeyboardActionListener.
        mExtensionView.setOnKeyboardActionListener(new WriterOnKeyboardActionListener(mEditText));

        mRootView = findViewById(R.id.activityRoot);
        // Each global layout of the root drives keyboard detection, padding and focus centering.
        // The frame is also read once now, so it has a value before the first layout pass.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mRootView.getWindowVisibleDisplayFrame(mVisibleDisplayFrame);

        mScrollView = findViewById(R.id.editor_scroll_view);
        mScrollView.setScrollViewListener(this);

        // Handler bound to the main thread. It runs the delayed indicator, keyboard and word-count
        // runnables, and onPause removes all of them.
        mHandler = new Handler();
        mAdjustPaddingOnLayout = true;
        // TextReceiver gets broadcasts only while registered, from here until onDestroy.
        mIntentFilter = new IntentFilter("net.ia.iawriter.BROADCAST");
        mTextReceiver = new TextReceiver();
        // register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mTextReceiver, mIntentFilter);

        gson = new Gson();
        Type type = new TypeToken<List<RecentAction>>() {
        }.getType();
        // Actions come from the bundled asset file merged with the saved copy in preferences;
        // loadJSONFromAsset returns null if the asset can't be read.
        recentActions = loadJSONFromAsset("json/data_action_vn.json");


        //load all file
        fileInfos = mApplication.mFileManager.fileSearch("");
        // load list recent action
        RecentActionAdapter recentActionAdapter = new RecentActionAdapter(recentActions);
        ListView listRecentAction = findViewById(R.id.list_rencent_action);
        listRecentAction.setAdapter(recentActionAdapter);

        // load list recent file
        recentFiles = new ArrayList<>();
        RecentFileAdapter recentFileAdapter = new RecentFileAdapter(recentFiles);
        ListView listRecentFile = findViewById(R.id.list_rencent_file);
        listRecentFile.setAdapter(recentFileAdapter);
        ListView listSearchContent = findViewById(R.id.list_search_content);
        TextView textViewCancel = findViewById(R.id.text_view_cancel);
        EditText editTextQuickSearch = findViewById(R.id.edit_tetx_quick_search);
        ScrollView scrollViewSearch = findViewById(R.id.scroll_view_search);
        LinearLayout linearLayoutSearchAlpha = findViewById(R.id.Linear_Layout_search_alpha);
        scrollViewSearch.scrollTo(0, 0);

        // The click passes the adapter's row id, and onClickItemRecentAction looks the action up
        // by that id rather than by position.
        listRecentAction.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onClickItemRecentAction(l);
            }
        });

        listRecentFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes recentFiles, which each rebuild of this list's adapter
                // replaces at the same time.
                RecentFile recentFile = recentFiles.get(i);
                if (recentFile != null) {
                    saveText();
                    onHideLayoutSearch();

                    // The current text is saved first. The picked file is then stamped with the
                    // current time and set on the file manager, and recreate restarts the activity
                    // so the new instance's onResume finds that file.
                    Date date = new Date();
                    recentFile.getFileInfo().setDateRecentFile(date);
                    WriterApplication application = (WriterApplication) getApplication();
                    application.mFileManager.setFile(recentFile.getFileInfo());
                    recreate();
                }
            }
        });
        listSearchContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Same hand-off as a recent-file click, but the file's recent date is left
                // unchanged.
                SearchContent searchContent = searchContents.get(i);
                if (searchContent != null) {
                    saveText();
                    onHideLayoutSearch();
                    WriterApplication application = (WriterApplication) getApplication();
                    application.mFileManager.setFile(searchContent.getFileInfo());
                    recreate();
                }
            }
        });

        editTextQuickSearch.addTextChangedListener(new TextWatcher() {
            // Per-watcher timer. Each keystroke cancels it and makes a fresh one, so only the
            // search for the last edit stays pending.
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                    timer = new Timer();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first search uses mSearchDelayMs 0 and runs at once. Once any search has run the
                // delay becomes 1000 ms, so later typing is searched 1 s after the last edit.
                final Timer scheduled = timer;
                // The timer thread only posts the search to the UI thread and then cancels the
                // timer it ran on. That timer is captured as scheduled because the field may
                // already point to a newer timer by then.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new TimerTask() {
                            @Override
                            public void run() {
                                onChangedSearch(s.toString(), fileInfos);
                                mSearchDelayMs = 1000;
                            }
                        });
                        scheduled.cancel();
                    }
                }, mSearchDelayMs);
            }

        });


        linearLayoutSearchAlpha.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHideLayoutSearch();
            }
        });

        // Touching down on the dimmed backdrop closes the search layer; returning false leaves the
        // touch unconsumed for other handlers.
        findViewById(R.id.Linear_Layout_search_alpha).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onHideLayoutSearch();
                }
                return false;
            }
        });
        ImageView imageViewReplaceClose = findViewById(R.id.image_replace_close);
        ImageView imageViewReplaceDotsHorizontal = findViewById(R.id.replace_dots_horizontal);
        ImageView imageViewReplaceNext = findViewById(R.id.image_view_replace_next);
        ImageView imageViewReplacePrevious = findViewById(R.id.image_view_replace_previous);
        TextView textViewRepLaceOne = findViewById(R.id.text_view_replace_one);
        TextView textViewReplaceAll = findViewById(R.id.text_view_replace_all);
        EditText editTextRepLaceFind = findViewById(R.id.edit_tetx_replace_find);
        TextView textViewFindCount = findViewById(R.id.text_view_find_count);


        editTextRepLaceFind.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The helper is created on first use with the current match mode and case setting;
                // after that the replace menu rebuilds it whenever either one changes.
                if (mSearchHelper == null) {
                    mSearchHelper = new SearchHelper(mApplication, EditorActivity.this, typeMatch, isMatchingTextCase);
                }
                // Old highlights are cleared before matches for the new query are counted. A null
                // or zero count leaves the counter text blank while the counter stays visible.
                mSearchHelper.cleanup();
                Integer countResult = mSearchHelper.updateQueryReplace(charSequence.toString());
                textViewFindCount.setVisibility(View.VISIBLE);
                if (countResult != null && countResult > 0) {
                    textViewFindCount.setText(String.valueOf(countResult));
                } else {
                    textViewFindCount.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        imageViewReplaceClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the replace bar hides both the replace and search layers and clears the
                // match highlights.
                onHideLayoutReplace();
                if (mSearchHelper != null) {
                    mSearchHelper.cleanup();
                }
            }
        });

        imageViewReplaceDotsHorizontal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuReplace(view);
            }
        });
        imageViewReplaceNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both arrows refresh the helper against the editor with updateEditText and then
                // step to the next or previous match. They do nothing until the find field has
                // created a helper.
                if (mSearchHelper != null) {
                    mSearchHelper.updateEditText();
                    mSearchHelper.toNextQuery();
                }
            }
        });
        imageViewReplacePrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSearchHelper != null) {
                    mSearchHelper.updateEditText();
                    mSearchHelper.toPreviousQuery();
                }
            }
        });

        textViewRepLaceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replacing one or all matches writes the edited text straight to the file's store
                // through saveFileAfterReplace, not through FileAccessService.
                if (mSearchHelper != null) {
                    EditText editTextReplaceContent = findViewById(R.id.edit_text_replace_content);
                    mSearchHelper.updateText(editTextReplaceContent.getText().toString());
                    mSearchHelper.updateEditText();
                    // save file
                    saveFileAfterReplace();

                }
            }
        });
        textViewReplaceAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSearchHelper != null) {
                    EditText editTextReplaceContent = findViewById(R.id.edit_text_replace_content);
                    mSearchHelper.updateTextAll(editTextReplaceContent.getText().toString());
                    mSearchHelper.updateEditText();
                    // save file
                    saveFileAfterReplace();
                }
            }
        });

        // Auto-saves every 2 minutes: a timer thread posts saveText to the UI thread until onPause
        // cancels the timer.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(EditorActivity.this::saveText);
            }
        }, SAVE_DOCUMENT_TIME, SAVE_DOCUMENT_TIME);

    }


    /**
     * Chooses the store from the current file's file-system id. documents and dropbox save on the
     * calling thread, while drive saves on a new thread with the text read beforehand on the UI
     * thread. Any other id writes nothing.
     */
    private void saveFileAfterReplace() {
        FileInfo fileInfo = mApplication.mFileManager.getFile();
        if ("documents".equals(fileInfo.getFileSystem())) {
            FileSystem fs = mApplication.mFileManager.getFs(fileInfo.getId());
            fs.save(fileInfo, mEditText.getText().toString());
        } else if ("drive".equals(fileInfo.getFileSystem())) {
            final DriveFs driveFs = new DriveFs(mApplication);
            final String text = mEditText.getText().toString();
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    driveFs.save(fileInfo, text);
                }
            };
            thread.start();
        } else if ("dropbox".equals(fileInfo.getFileSystem())) {
            DropboxFs dropboxFs = new DropboxFs(mApplication);
            dropboxFs.save(fileInfo, mEditText.getText().toString());
        }
    }

    /**
     * Replaces recentFiles and the recent-file list with one row per given file and shows a header
     * with the count; for example, 4 files give the library-path string followed by "( 4 ", the
     * matches string and ")". A null or empty list leaves the current rows and header untouched.
     */
    public void processSearchNameDriveFs(ArrayList<FileInfo> fileInfos) {
        if (fileInfos != null && fileInfos.size() > 0) {
            TextView textViewRecentFile = findViewById(R.id.text_view_recent_file);
            LinearLayout linearLayoutRecentFile = findViewById(R.id.linear_layout_rencent_file);
            recentFiles = new ArrayList<>();
            for (FileInfo fileInfo : fileInfos) {
                RecentFile recentFile = new RecentFile(1, fileInfo.getName(), "ic_document_outline", fileInfo);
                recentFiles.add(recentFile);
            }
            // recent file
            RecentFileAdapter recentFileAdapter = new RecentFileAdapter(recentFiles);
            ListView listRecentFile = findViewById(R.id.list_rencent_file);
            listRecentFile.setAdapter(recentFileAdapter);

            textViewRecentFile.setText(getString(R.string.dialog_library_path) + " ( " + fileInfos.size() + " " + getString(R.string.dialog_matches) + ")");
            textViewRecentFile.setVisibility(View.VISIBLE);
            linearLayoutRecentFile.setVisibility(View.VISIBLE);
            // The list's height is fixed to fit every row; see setListViewHeightBasedOnChildren.
            setListViewHeightBasedOnChildren(listRecentFile);
        }
    }

    /**
     * Replaces searchContents and the content-match list with one row per given file and shows the
     * content header. A null or empty list changes nothing.
     */
    public void processSearchContentDriveFs(ArrayList<FileInfo> fileInfos) {
        if (fileInfos != null && fileInfos.size() > 0) {
            searchContents = new ArrayList<>();
            for (FileInfo fileInfo : fileInfos) {
                SearchContent searchContent = new SearchContent(1, fileInfo.getName(), "ic_document_outline", fileInfo);
                searchContents.add(searchContent);
            }
            TextView textViewSearchContent = findViewById(R.id.text_view_search_content);
            ListView listSearchContent = findViewById(R.id.list_search_content);
            textViewSearchContent.setVisibility(View.VISIBLE);
            listSearchContent.setAdapter(new SearchContentAdapter(searchContents));

            setListViewHeightBasedOnChildren(listSearchContent);
        }
    }

    /**
     * Rebuilds all three quick-search sections for query s. An empty query shows the three most
     * recently used actions and recent files for the current file system. A non-empty query shows
     * up to 15 actions and up to 15 files whose names contain it, plus every file whose text
     * contains it, all ignoring case. Sections with no rows are hidden, and the scroll position
     * returns to the top.
     */
    public void onChangedSearch(CharSequence s, ArrayList<FileInfo> fileInfos) {

        List<RecentAction> searchAction = new ArrayList<>();
        ArrayList<FileInfo> searchFile = new ArrayList<>();
        searchContents = new ArrayList<>();

        // get element
        TextView textViewRecentActions = findViewById(R.id.text_view_recent_actions);
        TextView textViewSearchContent = findViewById(R.id.text_view_search_content);
        LinearLayout linearLayoutRecentAction = findViewById(R.id.linear_layout_rencent_action);
        LinearLayout linearLayoutRecentFile = findViewById(R.id.linear_layout_rencent_file);
        TextView textViewRecentFile = findViewById(R.id.text_view_recent_file);
        ListView listSearchContent = findViewById(R.id.list_search_content);
        ScrollView scrollViewSearch = findViewById(R.id.scroll_view_search);


        // Every section starts visible except content matches; the branches below hide the ones
        // that end up empty.
        textViewRecentActions.setVisibility(View.VISIBLE);
        linearLayoutRecentAction.setVisibility(View.VISIBLE);
        linearLayoutRecentFile.setVisibility(View.VISIBLE);
        textViewRecentFile.setVisibility(View.VISIBLE);
        textViewSearchContent.setVisibility(View.GONE);

        if (s.length() == 0) {
            // most recently used actions
            searchAction = recentActions.stream().sorted((action, action1) -> action1.getActionDate().compareTo(action.getActionDate())).limit(3).collect(Collectors.toList());
            // Recent files depend on the current file system. dropbox reads the list saved as JSON
            // under json_recent_file, drive starts an async search, and any other takes files from
            // fileInfos.
            if (mApplication.mFileManager.getCurrentFsID().equals("dropbox")) {
                String json = mApplication.mSharedPref.getString("json_recent_file", null);
                ArrayList<FileInfo> savedRecentFiles = new ArrayList<>();
                if (json != null) {
                    ArrayList<FileInfo> savedFileInfos = gson.fromJson(json, typeFileInfo);
                    if (savedFileInfos != null) {
                        savedRecentFiles = savedFileInfos;
                    }
                }

                searchFile = savedRecentFiles;

            } else if (mApplication.mFileManager.getCurrentFsID().equals("drive")) {
                new AsyncSearchDriveFs(mApplication, this, 3).execute(s.toString());
            } else {
                if (fileInfos != null) {
                    // Newest lastModified first, at most three.
                    searchFile = fileInfos.parallelStream().sorted((fileInfo, fileInfo2) -> fileInfo2.getLastModified().compareTo(fileInfo.getLastModified())).limit(3).collect(Collectors.toCollection(ArrayList::new));
                    if (searchFile.size() == 0) {
                        textViewRecentFile.setVisibility(View.GONE);
                    }
                }
            }
            textViewRecentActions.setText(getString(R.string.dialog_recent_actions));
            textViewRecentFile.setText(getString(R.string.dialog_recent_files));

        } else {
            // search Action by name
            searchAction = recentActions.stream()
                    .filter(p -> p.getName().toLowerCase().contains(String.valueOf(s).toLowerCase()))
                    .limit(15).collect(Collectors.toList());

            if (mApplication.mFileManager.getCurrentFsID().equals("dropbox")) {
                ArrayList<FileInfo> dropboxMatches = null;
                try {
                    // The dropbox search waits for the task's result with get(). Any exception
                    // leaves searchFile as the empty list made above.
                    dropboxMatches = new AsyncSearchDropboxFs(mApplication).execute(s.toString()).get();
                } catch (Exception e) {

                }
                if (dropboxMatches != null) {
                    searchFile = dropboxMatches;
                }


            } else if (mApplication.mFileManager.getCurrentFsID().equals("drive")) {
                // search Drive File if Name equal
                new AsyncSearchDriveFs(mApplication, this, 1).execute(s.toString());

                //search Drive fileContent
                new AsyncSearchDriveFs(mApplication, this, 2).execute(s.toString());
            }

            // When fileInfos is present, its name matches (at most 15) take the place of whatever
            // the branches above put into searchFile.
            if (fileInfos != null) {
                searchFile = fileInfos.stream().filter(p -> p.getName().toLowerCase().contains(String.valueOf(s).toLowerCase())).limit(15).collect(Collectors.toCollection(ArrayList::new));
            }
            textViewRecentActions.setText(getString(R.string.dialog_action));
            // Header example: 2 matches give the library-path string followed by "( 2 ", the
            // matches string and ")".
            textViewRecentFile.setText(getString(R.string.dialog_library_path) + " ( " + searchFile.size() + " " + getString(R.string.dialog_matches) + ")");

            if (searchAction.size() == 0) {
                textViewRecentActions.setVisibility(View.GONE);
                linearLayoutRecentAction.setVisibility(View.GONE);
            }

            // Loads each file's text through the file manager on this thread and keeps the files
            // whose text contains the query, ignoring case. Files whose load returns null are
            // skipped.
            if (fileInfos != null) {
                for (FileInfo fileInfo : fileInfos) {
                    String content = mApplication.mFileManager.load(fileInfo);
                    if (content != null) {
                        if (content.toLowerCase().contains(s.toString().toLowerCase())) {
                            SearchContent searchContent = new SearchContent(1, fileInfo.getName(), "ic_document_outline", fileInfo);
                            searchContents.add(searchContent);
                        }
                    }
                }
            }
        }
        // An empty file result hides both the recent-file header and its list, in either branch.
        if (searchFile.size() == 0) {
            textViewRecentFile.setVisibility(View.GONE);
            linearLayoutRecentFile.setVisibility(View.GONE);
        }
        if (searchContents.size() > 0) {
            textViewSearchContent.setVisibility(View.VISIBLE);
        }

        // search Content file
        SearchContentAdapter searchContentAdapter = new SearchContentAdapter(searchContents);
        listSearchContent.setAdapter(searchContentAdapter);
        //set listview height based on children
        setListViewHeightBasedOnChildren(listSearchContent);

        // recent Actions
        RecentActionAdapter recentActionAdapter = new RecentActionAdapter(searchAction);
        ListView listRecentAction = findViewById(R.id.list_rencent_action);
        listRecentAction.setAdapter(recentActionAdapter);

        //set listview height based on children
        setListViewHeightBasedOnChildren(listRecentAction);

        // Recent file
        recentFiles = new ArrayList<>();
        // recentFiles is rebuilt from searchFile in the same order, so row positions in the click
        // listener match.
        for (Iterator<FileInfo> it = searchFile.iterator(); it.hasNext(); ) {
            FileInfo f = it.next();
            RecentFile recentFile = new RecentFile(1, f.getName(), "ic_document_outline", f);
            recentFiles.add(recentFile);
        }
        RecentFileAdapter recentFileAdapter = new RecentFileAdapter(recentFiles);
        ListView listRecentFile = findViewById(R.id.list_rencent_file);
        listRecentFile.setAdapter(recentFileAdapter);
        //set listview height based on children
        setListViewHeightBasedOnChildren(listRecentFile);

        scrollViewSearch.scrollTo(0, 0);


    }

    /**
     * Reads the action list from an asset and merges it with the copy saved under json_action. The
     * saved copy wins while both have the same number of items. The items are dated so that
     * sorting newest first keeps the asset order. Returns null if the asset can't be read.
     */
    private List<RecentAction> loadJSONFromAsset(String nameFileJson) {
        List<RecentAction> recentActions = new ArrayList<>();
        String json = null;
        try {
            InputStream is = mApplication.getAssets().open(nameFileJson);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            recentActions = gson.fromJson(json, type);
            int indexCheck = 0;
            // Each asset item gets a time one millisecond older than the one before: with now =
            // 1000, items get 1000, 999 and 998, so a newest-first sort keeps the asset order.
            long l = Calendar.getInstance().getTimeInMillis();
            for (RecentAction recentAction : recentActions) {
                recentAction.setActionDate(new Date(l - indexCheck));
                indexCheck++;
            }
            // get data in share preference
            String json_action = mApplication.mSharedPref.getString("json_action", null);
            // First run: the asset JSON is saved as it is, and the freshly dated asset list is
            // returned.
            if (json_action == null) {
                SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
                editor.putString("json_action", json);
                editor.apply();
            } else {
                List<RecentAction> prefRecentAction = gson.fromJson(json_action, type);
                List<RecentAction> sourceRecentAction = gson.fromJson(json, type);
                // A different item count means the asset list changed, so the asset JSON
                // overwrites the saved copy and the freshly dated asset list is used. With the
                // same count the saved list is used, keeping the dates stored by
                // onClickItemRecentAction.
                if (prefRecentAction.size() != sourceRecentAction.size()) {
                    SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
                    editor.putString("json_action", json);
                    editor.apply();
                } else {
                    recentActions = gson.fromJson(json_action, type);
                    for (RecentAction recentAction : recentActions) {
                        // Saved items without a date continue the countdown where the asset loop
                        // stopped, so they sort below every dated item of this load.
                        if (recentAction.getActionDate() == null) {
                            recentAction.setActionDate(new Date(l - indexCheck));
                            indexCheck++;
                        }
                    }
                }

            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return recentActions;
    }

    /**
     * Fixes a ListView's height to the sum of its rows' measured heights plus the dividers between
     * them; for example, 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px. A list
     * without an adapter is left as it is.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                // Only the first row gets layout params of the list's width and wrap-content
                // height before measuring.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Runs the quick-search action whose id matches. It stamps the action with the current time so
     * it heads the recent list, saves the whole list as JSON under json_action, closes the search
     * layer and dispatches on the action's name.
     */
    private void onClickItemRecentAction(long action_id) {

        List<RecentAction> recentActionList = recentActions.stream().filter(p -> p.getId() == action_id).collect(Collectors.toList());
        RecentAction recentAction = recentActionList.get(0);
        if (recentAction != null) {
            Date date = new Date();
            recentAction.setActionDate(date);
            onHideLayoutSearch();
            // mFile is refreshed here because the export cases below read its name.
            mFile = mFileManager.getLoadedFile();
            String json = gson.toJson(recentActions).toString();
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            editor.putString("json_action", json);
            editor.apply();

            switch (recentAction.getAction()) {
                case "action_find_and_replace":
                    mEditText.onShowReplace();
                    break;
                case "action_new_document":
                    getSupportActionBar().show();
                    saveText();
                    newText(null, false);
                    break;
                case "action_task_list":
                    mEditText.insertTaskList();
                    break;
                case "action_emphasis":
                    mEditText.insertItalics();
                    break;
                case "action_list":
                    mEditText.insertUnorderedList();
                    break;
                case "action_ordered_list":
                    mEditText.insertOrderedList();
                    break;
                case "action_footnote":
                    mEditText.insertFootnote();
                    break;
                case "action_link":
                    mEditText.insertHyperlink();
                    break;
                case "action_checkmark":
                    mEditText.toggleTask();
                    break;
                case "action_strikethrough":
                    mEditText.insertStrikethrough();
                    break;
                case "action_paste":
                    // Paste, cut and copy first apply the saved search selection range, then run
                    // the standard text context command.
                    mEditText.setSelection(selectionStartSearch, selectionEndSearch);
                    mEditText.onTextContextMenuItem(android.R.id.paste);
                    break;
                case "action_cut":
                    mEditText.setSelection(selectionStartSearch, selectionEndSearch);
                    mEditText.onTextContextMenuItem(android.R.id.cut);
                    break;
                case "action_copy":
                    mEditText.setSelection(selectionStartSearch, selectionEndSearch);
                    mEditText.onTextContextMenuItem(android.R.id.copy);
                    break;
                case "action_bold":
                    mEditText.insertBold();
                    break;
                case "action_heading_1":
                    mEditText.insertTitle(1);
                    break;
                case "action_heading_2":
                    mEditText.insertTitle(2);
                    break;
                case "action_heading_3":
                    mEditText.insertTitle(3);
                    break;
                case "action_heading_4":
                    mEditText.insertTitle(4);
                    break;
                case "action_heading_5":
                    mEditText.insertTitle(5);
                    break;
                case "action_heading_6":
                    mEditText.insertTitle(6);
                    break;
                case "action_show_help":
                    // toggleSoftInput flips the keyboard state, so an open keyboard closes before
                    // the dialog appears.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    FragmentManager fm = getSupportFragmentManager();
                    ActionShowHelpDialog editNameDialogFragment = ActionShowHelpDialog.newInstance("Title");
                    editNameDialogFragment.show(fm, "dialog_fragment_search");
                    break;
                case "action_whats_new":
                    InputMethodManager imm_whats_new = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm_whats_new.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ActionWhatNewDialog actionWhatNewDialog = ActionWhatNewDialog.newInstance("Title");
                    actionWhatNewDialog.show(fragmentManager, "dialog_fragment_search");
                    break;
                case "export_html_item":
                    // Export services receive the text through their static CONTENT_TEXT field,
                    // set just before startService; the intent carries only the action, the name
                    // and, for HTML, the preview template.
                    Intent iHTML = new Intent(this, HtmlExportService.class);
                    iHTML.setAction("net.ia.iawriter.POST");
                    iHTML.putExtra("net.ia.iawriter.TEMPLATE_ID", mApplication.getPreviewTemplate());
                    iHTML.putExtra("net.ia.iawriter.NAME", mFile.getNameWithoutExtension());
                    HtmlExportService.CONTENT_TEXT = String.valueOf(mEditText.getText());
                    startService(iHTML);
                    break;
                case "export_plain_item":
                    Intent iPlain = new Intent(this, PlainTextExportService.class);
                    iPlain.setAction("net.ia.iawriter.POST");
                    iPlain.putExtra("net.ia.iawriter.NAME", mFile.getName());
                    PlainTextExportService.CONTENT_TEXT = String.valueOf(mEditText.getText());
                    startService(iPlain);
                    break;
                case "export_word_item":
                    Intent iWord = new Intent(this, WordExportService.class);
                    iWord.setAction("net.ia.iawriter.POST");
                    WordExportService.CONTENT_TEXT = String.valueOf(mEditText.getText());
                    // Word export falls back to the export_title string when no file is loaded or
                    // when the file still has the fixed name that newText and saveText give an
                    // unsaved document.
                    if (mFile != null && !mFile.getName().equals("net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY")) {
                        iWord.putExtra("net.ia.iawriter.NAME", mFile.getNameWithoutExtension());
                    } else {
                        iWord.putExtra("net.ia.iawriter.NAME", getResources().getString(R.string.export_title));
                    }
                    startService(iWord);
                    break;
                case "export_pdf_item":
                    // PDF export runs as an async task over a copy of the current text.
                    new PdfExportAsyncTask(mApplication, this, mEditText.getText().toString()).execute();
                    break;

            }
        }


    }

    /**
     * Shows the replace options popup with check icons for the current match mode and case
     * setting. Choosing any item rebuilds the SearchHelper and recounts the matches for the
     * current find text.
     */
    private void showMenuReplace(View v) {
        ContextThemeWrapper popupContext
                = new ContextThemeWrapper(
                getApplication(), R.style.PopupMenu
        );
        final PopupMenu popup = new PopupMenu(popupContext, findViewById(R.id.linear_layout_menu_replace));
        popup.inflate(R.menu.menu_replace);


        MenuItem itemIcon = popup.getMenu().findItem(R.id.match_text_case);
        Drawable uncheckedIcon = ContextCompat.getDrawable(getApplication(), R.drawable.ic_null);
        Drawable checkedIcon = ContextCompat.getDrawable(getApplication(), R.drawable.ic_check_black);
        // ic_null is the icon for unchecked entries, so checked and unchecked rows keep the same
        // icon space.
        if (!isMatchingTextCase) {
            itemIcon.setIcon(uncheckedIcon);
        } else {
            itemIcon.setIcon(checkedIcon);
        }

        // Item 0 holds the match-mode submenu. Entry i is checked when i + 1 equals typeMatch, so
        // typeMatch 2 checks the second entry.
        MenuItem matchModeItem = popup.getMenu().getItem(0);
        int iCheck = 0;
        for (int i = 0; i < matchModeItem.getSubMenu().size(); i++) {
            MenuItem menuItem = matchModeItem.getSubMenu().getItem(i);
            iCheck++;
            if (iCheck == typeMatch) {
                menuItem.setIcon(checkedIcon);
            } else {
                menuItem.setIcon(uncheckedIcon);
            }
        }

        // force the popup to show item icons
        try {
            // Reflection reads the popup's private mPopup helper and calls its
            // setForceShowIcon(true). If the field or method lookup fails, the stack trace is
            // printed and the menu shows without icons.
            for (Field field : popup.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                Drawable uncheckedIcon = ContextCompat.getDrawable(getApplication(), R.drawable.ic_null);
                Drawable checkedIcon = ContextCompat.getDrawable(getApplication(), R.drawable.ic_check_black);
                switch (item.getItemId()) {

                    case R.id.match_contains:
                        typeMatch = 1;
                        break;
                    case R.id.match_word:
                        typeMatch = 2;
                        break;
                    case R.id.match_start_with:
                        typeMatch = 3;
                        break;
                    case R.id.match_end_with:
                        typeMatch = 4;
                        break;
                    case R.id.match_text_case:
                        // The case toggle flips at each click and updates its own icon at once,
                        // since the popup is not rebuilt.
                        isMatchingTextCase = !isMatchingTextCase;
                        if (!isMatchingTextCase) {
                            item.setIcon(uncheckedIcon);
                        } else {
                            item.setIcon(checkedIcon);
                        }
                        break;
                    default:
                        break;

                }
                // After any choice, the old helper's highlights are cleared, a new helper is built
                // with the new mode and case flag, and the current find text is counted again.
                EditText editTextRepLaceFind = findViewById(R.id.edit_tetx_replace_find);
                if (mSearchHelper != null) {
                    mSearchHelper.cleanup();
                }
                mSearchHelper = new SearchHelper(mApplication, EditorActivity.this, typeMatch, isMatchingTextCase);
                Integer countResult = mSearchHelper.updateQueryReplace(editTextRepLaceFind.getText().toString());
                TextView textViewFindCount = findViewById(R.id.text_view_find_count);
                if (countResult != null && countResult > 0) {
                    textViewFindCount.setText(String.valueOf(countResult));
                } else {
                    textViewFindCount.setText("");
                }
                return true;
            }

            public boolean onCreateOptionsMenu(final Menu menu) {
                getMenuInflater();
                return true;
            }
        });
        popup.show();

    }

    /**
     * Hides the replace bar and then the search layer underneath it.
     */
    private void onHideLayoutReplace() {
        LinearLayout linearLayoutReplace = findViewById(R.id.linear_Layout_replace);
        linearLayoutReplace.setVisibility(View.GONE);
        onHideLayoutSearch();
    }

    /**
     * Hides the search panel and its backdrop, and replaces the extension row's keyboard with a
     * new one for the current theme.
     */
    private void onHideLayoutSearch() {
        LinearLayoutSearch linearLayoutSearch = findViewById(R.id.Linear_Layout_search);
        linearLayoutSearch.setVisibility(View.GONE);

        LinearLayout linearLayoutSearchAlpha = findViewById(R.id.Linear_Layout_search_alpha);
        linearLayoutSearchAlpha.setVisibility(View.GONE);

        Keyboard extensionKeyboard = null;
        if (mApplication.isNightMode()) {
            extensionKeyboard = new Keyboard(this, R.xml.extension_keyboard_night);
        } else {
            extensionKeyboard = new Keyboard(this, R.xml.extension_keyboard_day);
        }
        mExtensionView.setKeyboard(extensionKeyboard);
    }

    /**
     * Builds a thread policy that detects every violation and logs it, with disk reads allowed.
     */
    private StrictMode.ThreadPolicy buildPolicy() {
        return new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .permitDiskReads()
                .build();
    }

    /**
     * State is read from the EDITED_FILE_INFO preferences rather than from the bundle, which
     * onSaveInstanceState empties. The loaded file and text are put back, and textHasChanged is
     * called on the restored text, as newText does for injected text.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (sharedPreferences.getBoolean(RESTORE_KEYBOARD_KEY, false)) {
            mRestoreKeyboardOnResume = true;
        }
        mRecreate = sharedPreferences.getBoolean(RECREATE_KEY, false);
        FileInfo contentFile = new Gson().fromJson(sharedPreferences.getString(FILE_KEY, ""), FileInfo.class);
        ((WriterApplication) getApplication()).mFileManager.setLoadedFile(contentFile);
        if (mEditText != null) {
            mEditText.setText(sharedPreferences.getString(CONTENT_FILE_KEY, ""));
            mEditText.textHasChanged();
        }
    }

    /**
     * Writes the recreate flag, the keyboard state, the loaded file as JSON and the full editor
     * text to preferences, then clears outState after super, so the bundle itself carries nothing
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        SharedPreferences.Editor editor;
        editor = sharedPreferences.edit();
        editor.putBoolean(RECREATE_KEY, mRecreate);

        mRestoreKeyboardOnResume = keyboardVisible();
        editor.putBoolean(RESTORE_KEYBOARD_KEY, mRestoreKeyboardOnResume);

        if (((WriterApplication) getApplication()).mFileManager.getLoadedFile() != null) {
            editor.putString(FILE_KEY, new Gson().toJson(((WriterApplication) getApplication()).mFileManager.getLoadedFile()));
        }
        if (mEditText != null && mEditText.getText() != null) {
            editor.putString(CONTENT_FILE_KEY, mEditText.getText().toString());
            mEditText.removeFocus(mEditText.getText());
        }
        editor.apply();
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause cancels the timer and sets it to null, so a resume after a pause needs a fresh
        // one; in a new instance, onCreate has already made it.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(EditorActivity.this::saveText);
                }
            }, SAVE_DOCUMENT_TIME, SAVE_DOCUMENT_TIME);
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        billingManager = new BillingManager(this);
        // The listener reloads the document when the file changes, through fileChanged; onPause
        // removes it.
        mFileManager.registerFileListener(new FileSystem.Listener() {
            @Override
            public void onChange() {
                fileChanged();
            }
        });

        // handle font_size change
        int fontSize = mTypographyHelper.getEditorFontSize();
        // getTextSize is in pixels, so the preference is converted from sp before comparing; for
        // example, 18 sp at a scaled density of 3 gives 54 px. On a change, the average character
        // width is measured over a nine-character sample and the whole text is parsed again.
        if (mEditText.getTextSize() != ((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, (float) fontSize, getResources().getDisplayMetrics()))) {
            mEditText.setTextSize(fontSize);
            mTypographyHelper.setCharacterWidth((int) (mEditText.getPaint().measureText("iA Writer") / 9.0f));
            mApplication.mMarkdownParser.parseArea(mEditText.getText(), 0, mEditText.getText().length());
        }

        // handle loading of file
        hasInjectedText = false;
        // A normal resume picks the document. Injected text, or no chosen file, starts a new
        // document. If no file is loaded, the chosen one is loaded. A missing UUID or one equal to
        // the loaded file's keeps the current text; a different UUID loads the chosen file. After
        // a recreate the text is already present, so editing just resumes.
        if (!mRecreate) {
            hasInjectedText = mApplication.hasInjectText();
            String injectText = mApplication.getInjectText();
            FileInfo fileInfo = mFileManager.getFile();
            if (fileInfo == null || injectText != null) {
                newText(injectText, true);
            } else {
                if (mFileManager.getLoadedFile() == null) {
                    // initialize loaded file
                    loadText(fileInfo, false);
                } else {
                    if (fileInfo.getUUID() == null || fileInfo.getUUID().equals(mFileManager.getLoadedFile().getUUID())) {
                        startEditing();
                    } else {
                        loadText(fileInfo, false);
                    }
                }
            }
        } else {
            startEditing();
        }

        // keep track
        mTracker.screenEntered(Screen.EDITOR);

        // Sets the editor text to its current content again through setText.
        refreshEditorContent();

        mApplication.mStyleCheckManager.setupCategories();

        // The flag is cleared here; the theme check below may set it again for its own recreate.
        mRecreate = false;

        // The saved cursor is applied only if the stored hash still matches the text; see
        // restoreState.
        restoreState();

        // Swipe gestures are recreated on each resume, so a change to the setting or to the lock
        // state takes effect when the user comes back.
        if (mApplication.horizontalSwipeOn() && !billingManager.isAppLocked()) {
            mGestureDetector = new GestureDetector(this, new WriterGestureDetector(this));
        } else {
            mGestureDetector = null;
        }

        // check theme
        int themeResId = mApplication.isNightMode()
                ? (mApplication.isNightModeAbyssSelected() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight)
                : R.style.WriterAppThemeDay;
        // A theme that differs from the one this instance was built with means night mode changed
        // elsewhere, so the activity recreates with mRecreate set and skips the save on the coming
        // pause.
        if (mThemeResId != themeResId) {
            invalidateOptionsMenu();
            mRecreate = true;
            recreate();
        }

        // The nag screen is marked as shown before starting it, so it appears once.
        if (!KickstarterNagActivity.kickstarterNagDisplayed()) {
            KickstarterNagActivity.setKickstarterNagDisplayed();
            startActivity(new Intent(this, KickstarterNagActivity.class));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String multiplier = mApplication.mSharedPref.getString(getString(R.string.preference_line_height_key), LINE_SPACE_MULTIPLIER);
            try {
                mEditText.setLineSpacing(0.0f, Float.valueOf(multiplier));
            } catch (NumberFormatException e) {
                // Empty or non-numeric stored text keeps the current spacing
            }
        }
    }

    @Override
    protected void onPause() {
        // Both timers and all pending handler work stop before the save, so no delayed save,
        // indicator or keyboard runnable fires while paused. The text is saved unless a recreate
        // or hand-off already did it.
        super.onPause();
        mTimer.cancel();
        mTimer = null;
        textChangedTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        mFileManager.removeFileListener();
        mRestoreKeyboardOnResume = keyboardVisible();
        if (!mRecreate) {
            saveText();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both orientation changes save the text; other orientation values do not.
        super.onConfigurationChanged(newConfig);
        if (newConfig != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                saveText();
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                saveText();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The local receiver is unregistered, and the loaded file is cleared so a later instance
        // does not treat it as current unless onRestoreInstanceState sets it again.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTextReceiver);
        mFileManager.setLoadedFile(null);
        showActionBar();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // An open-from result loads the picked Uri noisily. Returning from REQUEST_SIGN_IN
        // continues collaboration only when a user is signed in. Any other OK result is replayed
        // as the action its request code names.
        if (requestCode == REQUEST_OPEN_FROM && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                FileInfo iFileInfo = new FileInfo(uri);
                mFileManager.setFile(iFileInfo);
                loadText(iFileInfo, false);
            }
        } else if (requestCode == CollaborationHelper.REQUEST_SIGN_IN) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                startCollaboration();
            }
        } else if (resultCode == RESULT_OK && handleDialogResult(requestCode)) {
            Timber.d("Result handled");
        } else {
            // Anything not handled above goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Uses mMenu, saved by onCreateOptionsMenu, which the framework calls before preparing the
        // menu. Focus mode and stylecheck checks are refreshed on each preparation.
        mMenu.findItem(R.id.action_focus_mode).setChecked(mApplication.isFocusMode());
        mMenu.findItem(R.id.action_stylecheck).setChecked(mApplication.isStylecheck());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_editor, menu);

        // The menu is kept so onPrepareOptionsMenu can update the check states later.
        mMenu = menu;
        menu.findItem(R.id.action_night_mode).setChecked(mApplication.isNightMode());
        mMenu.findItem(R.id.action_word_count).setChecked(mApplication.countWords());
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        return true;
    }


    /**
     * Shows the formatting popup anchored to linear_layout_menu_light in the active activity, then
     * puts the cursor back at the position it had before the popup appeared.
     */
    @Override
    public void openContextMenu(View view) {
        int selectionStart = mEditText.getSelectionStart();
        Context wrapper = new ContextThemeWrapper(mApplication.getApplicationContext(), R.style.PopupMenuLighting);
        View anchorView = mApplication.getActiveActivity().findViewById(R.id.linear_layout_menu_light);

        final PopupMenu popup = new PopupMenu(wrapper, anchorView);
        if (mApplication.isNightMode()) {
            popup.inflate(R.menu.light_menu_day);
        } else {
            popup.inflate(R.menu.light_menu_night);
        }
        // The popup's focus mode and stylecheck checks reflect the current settings when it opens.
        popup.getMenu().findItem(R.id.action_focus_mode).setChecked(mApplication.isFocusMode());
        popup.getMenu().findItem(R.id.action_stylecheck).setChecked(mApplication.isStylecheck());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_bold:
                        mEditText.insertBold();
                        return true;
                    case R.id.action_checkmark:
                        mEditText.toggleTask();
                        return true;
                    case R.id.action_copy:
                        mEditText.onTextContextMenuItem(android.R.id.copy);
                        return true;
                    case R.id.action_cut:
                        mEditText.onTextContextMenuItem(android.R.id.cut);
                        return true;
                    case R.id.action_emphasis:
                        mEditText.insertItalics();
                        return true;
                    case R.id.action_focus_mode:
                        // Focus mode and stylecheck go through the purchase gate, like the same
                        // items in the options menu.
                        showBuyDialogBeforeAction(FOCUS_MODE_REQ);
                        return true;
                    case R.id.action_footnote:
                        mEditText.insertFootnote();
                        return true;
                    case R.id.action_heading_1:
                    case R.id.action_heading_2:
                    case R.id.action_heading_3:
                    case R.id.action_heading_4:
                    case R.id.action_heading_5:
                    case R.id.action_heading_6:
                        // All six heading ids share one case; levelTitleMaps turns the id into a
                        // level from 1 to 6.
                        mEditText.insertTitle(levelTitleMaps.get(item.getItemId()));
                        return true;
                    case R.id.action_link:
                        mEditText.insertHyperlink();
                        return true;
                    case R.id.action_list:
                        mEditText.insertUnorderedList();
                        return true;
                    case R.id.action_ordered_list:
                        mEditText.insertOrderedList();
                        return true;
                    case R.id.action_paste:
                        mEditText.onTextContextMenuItem(android.R.id.paste);
                        return true;
                    case R.id.action_strikethrough:
                        mEditText.insertStrikethrough();
                        return true;
                    case R.id.action_stylecheck:
                        saveText();
                        showBuyDialogBeforeAction(STYLECHECK_REQ);
                        return true;
                    case R.id.action_task_list:
                        mEditText.insertTaskList();
                        return true;
                    default:
                        // Items not handled here go to onContextItemSelected.
                        return onContextItemSelected(item);
                }
            }
        });
        popup.show();
        mEditText.setSelection(selectionStart);
    }

    /**
     * Without a signed-in user, it either shows an offline toast or starts sign-in, whose result
     * returns through onActivityResult with REQUEST_SIGN_IN and calls this again. With a user, it
     * starts the collaborate export of the current text and loaded file.
     */
    private void startCollaboration() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            if (!Helpers.isDeviceOnline()) {
                mApplication.toast(getResources().getString(R.string.collaboration_not_online), Toast.LENGTH_SHORT);
            } else {
                mApplication.mOutOfJailTicket = true;
                CollaborationHelper.startSignIn(mApplication, this);
            }
        } else {
            mApplication.mOutOfJailTicket = true;
            new ExportAsyncTask(mApplication, this, R.id.export_collaborate_item,
                    mEditText.getText().toString(), mFileManager.getLoadedFile()).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // New document is checked before the lock test. In the first-payment state it opens the
        // purchase screen; otherwise it saves and starts an empty document.
        if (item.getItemId() == R.id.action_new_document) {
            if (billingManager.isAppFirstPayment()) {
                startActivity(new Intent(this, BuyDialog.class));
                return true;
            } else {
                saveText();
                newText(null, false);
                return true;
            }
        }
        // When the app is fully locked, every other item except home opens the purchase screen
        // instead of acting.
        if (billingManager.isAppFullyLocked() && item.getItemId() != android.R.id.home) {
            startActivity(new Intent(this, BuyDialog.class));
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                openFileList();
                return true;
            case R.id.action_export:
                PopupMenu popup = new PopupMenu(EditorActivity.this, findViewById(R.id.action_export));
                Menu popup_menu = popup.getMenu();
                popup.getMenuInflater().inflate(R.menu.export_menu, popup_menu);

                // Collaborate is offered only to a signed-in user.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    popup.getMenu().findItem(R.id.export_collaborate_item).setVisible(false);
                } else {
                    popup.getMenu().findItem(R.id.export_collaborate_item).setVisible(true);
                }
                popup.getMenu().findItem(R.id.export_pdf_item).setVisible(true);
                // Each publish item is visible only when its API's readToken returns true.
                popup.getMenu().findItem(R.id.publish_medium_item).setVisible(mApplication.mMediumApi.readToken());
                popup.getMenu().findItem(R.id.publish_wordpress_item).setVisible(mApplication.mWordPressApi.readToken());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        mTracker.sendAction(AnalyticsHelper.getExportActionText(item.getItemId()));

                        if (item.getItemId() == R.id.export_collaborate_item) {
                            showBuyDialogBeforeAction(EXPORT_COLLABORATE_REQ);
                        } else {
                            // Non-collaborate exports remember the chosen item, because the export
                            // itself may only run after the purchase dialog returns.
                            exportOutsideItemId = item.getItemId();
                            showBuyDialogBeforeAction(EXPORT_OUTSIDE);
                        }
                        return true;
                    }
                });
                popup.show();
                return true;
            case R.id.action_focus_mode:
                showBuyDialogBeforeAction(FOCUS_MODE_REQ);
                return true;
            case R.id.action_format_size:
                showFormatSizePopUp();
                return true;
            case R.id.action_night_mode:
                saveText();
                showBuyDialogBeforeAction(NIGHT_MODE_REQ);
                return true;
            case R.id.action_preview:
                // Preview and settings save first and set mRecreate, so the pause caused by
                // leaving does not save again and the return resumes without reloading.
                saveText();
                mRecreate = true;
                showBuyDialogBeforeAction(PREVIEW_MODE_REQ);
                return true;
            case R.id.action_settings:
                saveText();
                mRecreate = true;
                showBuyDialogBeforeAction(SETTINGS_REQ);
                return true;
            case R.id.action_stylecheck:
                saveText();
                showBuyDialogBeforeAction(STYLECHECK_REQ);
                return true;
            case R.id.action_word_count:
                showBuyDialogBeforeAction(WORD_COUNT_REQ);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens a modal list popup of font size choices, anchored to the new-document toolbar button,
     * with a fixed width from resources and a height that wraps its rows.
     */
    private void showFormatSizePopUp() {
        ListPopupWindow fontSizePopupMenu = new ListPopupWindow(this);
        fontSizePopupMenu.setAdapter(new PopUpAdapter(mApplication, mEditText, mTypographyHelper));
        fontSizePopupMenu.setAnchorView(findViewById(R.id.action_new_document));
        fontSizePopupMenu.setWidth(getResources().getDimensionPixelSize(R.dimen.font_size_popup_menu_width));
        fontSizePopupMenu.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        fontSizePopupMenu.setModal(true);
        fontSizePopupMenu.show();
    }

    /**
     * When the app is locked, the purchase dialog opens with reqCode, and the action runs only if
     * it returns OK; otherwise the action runs now.
     */
    private void showBuyDialogBeforeAction(int reqCode) {
        // show some intermediate stuff to buy iA Writer
        if (billingManager.isAppLocked()) {
            startActivityForResult(new Intent(this, BuyDialog.class), reqCode);
        } else {
            handleDialogResult(reqCode);
        }
    }

    /**
     * Runs the feature behind a request code and returns true; unknown codes return false so
     * onActivityResult passes them on. Night mode recreates the activity, and so does stylecheck
     * when there is text, setting mRecreate first so the pause does not save.
     */
    private boolean handleDialogResult(int reqCode) {
        switch (reqCode) {
            case NIGHT_MODE_REQ:
                mTracker.sendAction(Action.NIGHTMODETOGGLE);
                mApplication.toggleNightMode();
                invalidateOptionsMenu();
                mRecreate = true;
                recreate();
                return true;
            case FOCUS_MODE_REQ:
                mTracker.sendAction(Action.FOCUSMODETOGGLE);
                mApplication.toggleFocusMode();
                invalidateOptionsMenu();
                // Focus mode is applied or removed at once, after the toggle, according to the new
                // state.
                if (mApplication.isFocusMode()) {
                    prepareFocus();
                } else {
                    exitFocus();
                }
                return true;
            case WORD_COUNT_REQ:
                mTracker.sendAction(Action.WORDCOUNTTOGGLE);
                mApplication.toggleWordCount();
                invalidateOptionsMenu();
                return true;
            case EXPORT_COLLABORATE_REQ:
                startCollaboration();
                return true;
            case EXPORT_OUTSIDE:
                mApplication.mOutOfJailTicket = true;
                new ExportAsyncTask(mApplication, this, exportOutsideItemId,
                        mEditText.getText().toString(), mFileManager.getLoadedFile()).execute();
                return true;
            case SETTINGS_REQ:
                mRecreate = true;
                openSettings();
                return true;
            case STYLECHECK_REQ:
                mTracker.sendAction(Action.PREFERENCE_CHANGE_STYLECHECK);
                mApplication.toggleStylecheck();
                if (!mEditText.getText().toString().isEmpty()) {
                    invalidateOptionsMenu();
                    mRecreate = true;
                    recreate();
                }
                return true;
            case PREVIEW_MODE_REQ:
                mRecreate = true;
                openPreview();
                return true;
            default:
                return false;
        }
    }

    /**
     * Reloads the loaded file silently only when the editor has no unsaved changes, so local edits
     * are never replaced by the stored version.
     */
    private void fileChanged() {
        if (mFileManager.getLoadedFile() != null && !mEditText.textChanged()) {
            loadText(mFileManager.getLoadedFile(), true);
        }
    }

    /**
     * Hardware shortcuts on key down: Escape acts as Back, Ctrl+R opens preview, Ctrl+E saves and
     * closes the editor, Ctrl+N saves and starts a new document, and Ctrl+Shift+N toggles night
     * mode and recreates. Other keys go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ESCAPE:
                    onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_R:
                    if (event.isCtrlPressed()) {
                        openPreview();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_E:
                    if (event.isCtrlPressed()) {
                        saveText();
                        openFileList();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_N:
                    if (event.isCtrlPressed() && event.isShiftPressed()) {
                        mApplication.toggleNightMode();
                        mRecreate = true;
                        recreate();
                    } else if (event.isCtrlPressed()) {
                        saveText();
                        newText(null, false);
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * With a hardware keyboard, Back works in steps: a hidden toolbar is shown and focused first,
     * an unfocused toolbar is focused next, and only a Back with the toolbar focused leaves. Any
     * open search layer is closed on the same press, and focus returns to the editor.
     */
    @Override
    public void onBackPressed() {
        if (WriterEditText.hardwareKeyboardAvailable() && mActionBar != null) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (!mActionBar.isShowing()) {
                showActionBar();
                toolbar.requestFocusFromTouch();
            } else {
                if (!toolbar.hasFocus()) {
                    toolbar.requestFocusFromTouch();
                } else {
                    super.onBackPressed();
                }
            }
            LinearLayoutSearch linearLayoutSearch = findViewById(R.id.Linear_Layout_search);
            if (linearLayoutSearch.getVisibility() == View.VISIBLE) {
                onHideLayoutSearch();
                mEditText.requestFocus();
            }

        } else {
            super.onBackPressed();
        }
    }

    /**
     * A noisy load empties and disables the editor, and shows the indicator if the load is still
     * running 200 ms later, so quick loads never show it. A silent load leaves the current text in
     * place until new text arrives. The load runs in FileAccessService; TextReceiver clears the
     * noisy flag and hides the indicator.
     */
    private void loadText(final FileInfo file, final boolean silent) {
        if (!silent) {
            mIsLoadingTextNoisily = true;
            mEditText.setText("");
            mEditText.setEnabled(false);
            /* show loading indicator */
            final Runnable indicatorShower = new Runnable() {
                @Override
                public void run() {
                    if (mIsLoadingTextNoisily) {
                        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                    }
                }
            };
            mHandler.postDelayed(indicatorShower, 200);
        }
        Intent iFileAccess = new Intent(this, FileAccessService.class);
        iFileAccess.setAction("net.ia.iawriter.LOAD");
        iFileAccess.putExtra("net.ia.iawriter.FILE", file);
        startService(iFileAccess);
    }

    public void saveText() {
        // With no unsaved change and no injected text, only the cursor state is stored and nothing
        // is written.
        if (!mEditText.textChanged() && !hasInjectedText) {
            storeState();
            return;
        }
        hasInjectedText = false;
        Intent iFileAccess = new Intent(this, FileAccessService.class);
        iFileAccess.setAction("net.ia.iawriter.SAVE");

        // With no loaded file, the text is saved under a new FileInfo in the current file system
        // and directory, with the fixed name that newText uses for an unsaved document.
        if (mFileManager.getLoadedFile() == null) {
            iFileAccess.putExtra("net.ia.iawriter.FILE",
                    new FileInfo(mFileManager.getCurrentFsID(),
                            mFileManager.getCurrentDirectory(),
                            "net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY"));
        } else {
            iFileAccess.putExtra("net.ia.iawriter.FILE", mFileManager.getLoadedFile());
        }

        // write tempfile
        File tempFile;
        FileOutputStream os;
        OutputStreamWriter writer;
        // The text is handed to FileAccessService as the Uri of a temp file in the external cache,
        // not as a string extra. The intent therefore carries only a reference, whatever the
        // document length. If writing the temp file throws, nothing is sent and the text stays
        // marked as changed.
        try {
            tempFile = File.createTempFile("prefix", ".extension", getExternalCacheDir());
            os = new FileOutputStream(tempFile);
            writer = new OutputStreamWriter(os);
            writer.append(mEditText.getText().toString());
            writer.close();
            os.flush();
            os.close();
            iFileAccess.putExtra("net.ia.iawriter.TEXT", Uri.fromFile(tempFile));
        } catch (Exception e) {
            Timber.e("cant create file");
            return;
        }
        // The cursor position travels with the save request; storeState also records it locally.
        iFileAccess.putExtra("net.ia.iawriter.SELECTION", mEditText.getSelectionStart());
        storeState();

        startService(iFileAccess);
        // The editor is marked as saved only after the service request is sent.
        mEditText.textSaved();
    }

    /**
     * Makes a fresh loaded file and sets it as the chosen file. With injected text, the name comes
     * from generateFileName plus .md, for example Notes.md when it returns Notes, or the default
     * name when it returns nothing. Without text, the editor is emptied and the unsaved-document
     * name is used. Undo history is cleared in both cases.
     */
    private void newText(String inject, boolean gotoStart) {
        String s = "";
        if (inject != null) {
            s = mApplication.mMarkdownParser.generateFileName(inject);
            if (s.length() == 0) {
                s = getString(R.string.default_file_name);
            }
        }

        mFileManager.setLoadedFile(new FileInfo(mFileManager.getCurrentFsID(),
                mFileManager.getCurrentDirectory(),
                inject != null ? s + ".md" : "net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY"));
        mFileManager.setFile(mFileManager.getLoadedFile());

        if (inject != null) {
            mEditText.setText(inject);
            mEditText.textHasChanged();
        } else {
            mEditText.setText("");
        }

        mEditText.clearUndoHistory();
        startEditing();

        if (gotoStart) {
            mEditText.setSelection(0);
        }
    }

    /**
     * Stores a hash of the trimmed text and the cursor position under keys built from the file id;
     * for example, id 42 uses 42.hash and 42.sel_start. Does nothing when no file is loaded.
     */
    private void storeState() {

        if (mFileManager.getLoadedFile() == null)
            return;

        String fileId = mFileManager.getLoadedFile().getId();
        String hashKey = fileId + ".hash";
        String selectionKey = fileId + ".sel_start";

        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
        String text = mEditText.getText().toString();
        String hash = String.valueOf(text.trim().hashCode());
        editor.putString(hashKey, hash);
        editor.putInt(selectionKey, mEditText.getSelectionStart());
        editor.apply();
    }

    /**
     * Puts the cursor back at the stored position only when a hash exists and equals the hash of
     * the current trimmed text, so a file changed elsewhere never gets a stale position.
     */
    private void restoreState() {
        if (mFileManager.getLoadedFile() == null)
            return;

        String fileId = mFileManager.getLoadedFile().getId();
        String hashKey = fileId + ".hash";
        String selectionKey = fileId + ".sel_start";

        String oldHashStr = mApplication.mSharedPref.getString(hashKey, null);
        if (oldHashStr == null)
            return;
        String text = mEditText.getText().toString().trim();
        int oldHash = Integer.parseInt(oldHashStr);
        int newHash = text.hashCode();
        if (oldHash != newHash)
            return;
        int pos = mApplication.mSharedPref.getInt(selectionKey, 0);
        mEditText.setSelection(pos);
    }

    /**
     * Only finishes this activity.
     */
    private void openFileList() {
        finish();
    }

    public void openPreview() {
        // Passes the current text and loaded file to the preview screen.
        PreviewActivity.newInstance(this, mEditText.getText().toString(), mFileManager.getLoadedFile());
    }

    /**
     * Passes the billing flags to the settings screen as extras.
     */
    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.putExtra("net.ia.iawriter.IS_YEARLYANDMONTHLY", billingManager.isYearlyAndMonthLy);
        settingsIntent.putExtra("PRODUCT_PURCHASED", billingManager.sharedPreferences.getBoolean("PRODUCT_PURCHASED", false));
        startActivity(settingsIntent);
    }

    /**
     * Focus mode centers the cursor line and opens the keyboard itself. Otherwise the keyboard
     * reopens after a delay if it was open before, or the editor just takes focus.
     */
    private void startEditing() {
        if (mApplication.isFocusMode()) {
            prepareFocus();
        } else {
            if (mRestoreKeyboardOnResume) {
                showKeyboardDelayed();
            } else {
                mEditText.requestFocus();
            }
        }
    }

    /**
     * Hides the word count while the toolbar shows. When the cursor line is within a toolbar
     * height of the top, it scrolls back by that height so the toolbar does not cover it. Then it
     * leaves fullscreen: by window flag up to Android 8.1, or by resetting the status bar flags on
     * later versions.
     */
    private void showActionBar() {
        if (mActionBar != null && !mActionBar.isShowing()) {
            mWordCount.setVisibility(View.GONE);

            if (!mApplication.isFocusMode() && getCursorY() < actionBarSize()) {
                mScrollView.smoothScrollBy(0, -actionBarSize());
            }

            mActionBar.show();

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                setStatusBarIconColor();
            }
        }
    }

    /**
     * Hides the toolbar and goes fullscreen: by window flag up to Android 8.1, by system UI flags
     * on later versions. Nothing happens if the bar is already hidden.
     */
    private void hideActionBar() {
        if (mActionBar != null && mActionBar.isShowing()) {
            mActionBar.hide();

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Converts the gap between the root view height and the visible frame height from pixels to dp
     * and treats more than 150 dp as an open keyboard; for example, a 2400 px root, a 1500 px
     * frame and density 3 give 300 dp, which counts as visible.
     */
    private boolean keyboardVisible() {
        int visibleHeight = (int) ((mRootView.getRootView().getHeight() - (mVisibleDisplayFrame.bottom - mVisibleDisplayFrame.top)) / mDisplayMetrics.density);
        return visibleHeight > 150;
    }

    public boolean keyboardExtensionOn() {
        // The extension row is on unless the setting is stored as false.
        return mApplication.mSharedPref.getBoolean("setting.keyboardExtension", true);
    }

    private void showKeyboardExtension() {
        // Flags a padding update only when the visibility actually changes, so repeated layouts
        // don't recompute it.
        if (keyboardExtensionOn() && mExtensionView.getVisibility() != View.VISIBLE) {
            mExtensionView.setVisibility(View.VISIBLE);
            mAdjustPaddingOnLayout = true;
        }
    }

    private void hideKeyboardExtension() {
        if (mExtensionView.getVisibility() != View.GONE) {
            mExtensionView.setVisibility(View.GONE);
            mAdjustPaddingOnLayout = true;
        }
    }

    private void showKeyboardNow() {
        // toggleSoftInput flips the keyboard, so it is called only when the keyboard looks closed.
        if (!keyboardVisible()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    /**
     * Shows the keyboard and focuses the editor after delay ms on the main handler; onPause
     * removes it if it has not run yet.
     */
    private void showKeyboardDelayed(int delay) {
        final Runnable startKeyboard = new Runnable() {
            @Override
            public void run() {
                showKeyboardNow();
                mEditText.requestFocus();
            }
        };
        mHandler.postDelayed(startKeyboard, delay);
    }

    private void showKeyboardDelayed() {
        showKeyboardDelayed(200);
    }

    /**
     * Click handler taking a View: brings back the toolbar and opens the keyboard after the
     * default 200 ms.
     */
    public void layoutClick(final View v) {
        showActionBar();
        showKeyboardDelayed();
    }

    /**
     * Sizes both bumpers so the first and last lines can scroll to the focus target line; for
     * example, a target of 740 px with 150 px of top padding gives a 590 px top bumper. Layout
     * params are set only when a height changes.
     */
    private void adjustBumperHeight() {
        int topBumperHeight = focusTargetY() - mEditText.getPaddingTop();
        int bottomBumperHeight = focusTargetY() - mEditText.getPaddingBottom();

        ViewGroup.LayoutParams topLayoutParams = mTopBumper.getLayoutParams();
        ViewGroup.LayoutParams bottomLayoutParams = mBottomBumper.getLayoutParams();

        if (topLayoutParams.height != topBumperHeight) {
            topLayoutParams.height = topBumperHeight;
            mTopBumper.setLayoutParams(topLayoutParams);
        }
        if (bottomLayoutParams.height != bottomBumperHeight) {
            bottomLayoutParams.height = bottomBumperHeight;
            mBottomBumper.setLayoutParams(bottomLayoutParams);
        }
    }

    private void showBumpers() {
        mTopBumper.setVisibility(View.VISIBLE);
        mBottomBumper.setVisibility(View.VISIBLE);
        adjustBumperHeight();
    }

    private void hideBumpers() {
        mTopBumper.setVisibility(View.GONE);
        mBottomBumper.setVisibility(View.GONE);
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, or 0 if it is not set.
     */
    private int actionBarSize() {
        TypedArray sizes = WriterApplication.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarSize = (int) sizes.getDimension(0, 0);
        sizes.recycle();
        return actionBarSize;
    }

    private int editorPaddingTop() {
        float paddingTop = getResources().getDimension(R.dimen.editor_padding_top);
        return (int) paddingTop;
    }

    private int editorPaddingBottom() {
        float paddingBottom = getResources().getDimension(R.dimen.editor_padding_bottom);
        return (int) paddingBottom;
    }

    /**
     * Returns the top of the cursor's line relative to the visible scroll area. getLineAscent is
     * negative, so baseline 300, ascent −40 and padding 100 give 360; with 200 px scrolled and a
     * visible 740 px top bumper, the result is 360 − 200 + 740 = 900. The editor must have a
     * layout.
     */
    private int getCursorY() {
        int cursorPos = mEditText.getSelectionStart();
        Layout layout = mEditText.getLayout();
        int line = layout.getLineForOffset(cursorPos);
        int baseline = layout.getLineBaseline(line);
        int ascent = layout.getLineAscent(line);

        int bumperHeight = mTopBumper.getVisibility() == View.VISIBLE ? mTopBumper.getHeight() : 0;

        // baseline and ascent are relative to the EditText, so we adjust by the EditTexts padding
        int cursorY = baseline + ascent + mEditText.getPaddingTop();

        // adjust for the scrolling offset and the top bumper
        return cursorY - mScrollView.getScrollY() + bumperHeight;
    }

    /**
     * Half of the visible frame height, less the extension row when it is shown; for example,
     * (1600 − 120) / 2 = 740.
     */
    private int focusTargetY() {
        int screenHeight = (mVisibleDisplayFrame.bottom - mVisibleDisplayFrame.top);
        if (mExtensionView.getVisibility() == View.VISIBLE) {
            screenHeight -= mExtensionView.getHeight();
        }
        return screenHeight / 2;
    }

    /**
     * Collapses the selection to its end, turns on the editor's focus state, shows the bumpers,
     * opens the keyboard and hides the toolbar.
     */
    public void prepareFocus() {
        mEditText.setSelection(mEditText.getSelectionEnd());
        mEditText.focusOn();
        showBumpers();
        showKeyboardDelayed();
        hideActionBar();
    }

    /**
     * Removes the bumpers and the focus state, then scrolls back by the top bumper's height, never
     * below 0; for example, scrollY 500 with a 740 px bumper gives −240, which becomes 0.
     */
    public void exitFocus() {
        hideBumpers();
        mEditText.removeFocus(mEditText.getText());
        mEditText.focusOff();
        int scrollAdjust = mScrollView.getScrollY() - mTopBumper.getHeight();    // remove top bumper
        if (scrollAdjust < 0) scrollAdjust = 0;
        mScrollView.scrollTo(0, scrollAdjust);
    }

    private void refreshEditorContent() {
        String text = mEditText.getText().toString();
        mEditText.setText(text);
    }

    /**
     * Typing hides the toolbar.
     */
    public void userIsTyping() {
        hideActionBar();
    }

    /**
     * Called on each text change. While the text is unsaved, it restarts a 15 s save timer. When
     * word counting is on, it replaces any pending count with a new one 400 ms later. The count
     * runs on the thread pool and only while the toolbar is hidden at that moment.
     */
    public void onTextChanged() {
        if (mEditText != null && mEditText.textChanged()) {
            textChangedTimer.cancel();
            textChangedTimer = new Timer();
            textChangedTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(EditorActivity.this::saveText);
                }
            }, DELAY_TIME_SAVE_BACKUP_FILE);
        }
        if (mHandler == null)
            return;
        if (!mApplication.countWords())
            return;
        if (mWordCounter != null)
            mHandler.removeCallbacks(mWordCounter);

        mWordCounter = new Runnable() {
            @Override
            public void run() {
                mWordCounter = null;
                // only display word count when action bar is hidden
                if (mActionBar != null && mActionBar.isShowing())
                    return;
                new WordCounter(EditorActivity.this, mEditText.getText().toString()).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        mHandler.postDelayed(mWordCounter, WORD_COUNT_DELAY_MS);
    }

    @Override
    public void onGlobalLayout() {
        // Padding is recomputed only once per flagged change.
        if (mAdjustPaddingOnLayout) {
            mAdjustPaddingOnLayout = false;
            setEditorPadding();
        }

        // The frame must be read before keyboardVisible, which compares it with the root height.
        mRootView.getWindowVisibleDisplayFrame(mVisibleDisplayFrame);

        if (keyboardVisible()) {
            showKeyboardExtension();
        } else {
            hideKeyboardExtension();
        }

        // In focus mode, each layout resizes the bumpers and re-centers the cursor line when there
        // is no selected range.
        if (mApplication.isFocusMode()) {
            adjustBumperHeight();
            if (mEditText.getSelectionStart() == mEditText.getSelectionEnd())
                focusNow();
        }
    }

    /**
     * Side margins come from the typography helper. The top padding adds the action bar height to
     * the base padding, so the first line starts below the toolbar.
     */
    private void setEditorPadding() {
        int margin = mTypographyHelper.getIdealMarginSize();
        int topPadding = editorPaddingTop() + actionBarSize();
        int bottomPadding = editorPaddingBottom();
        mEditText.setPadding(margin, topPadding, margin, bottomPadding);
    }

    @Override
    public void onScrollChanged(int currenScrollX, int currentScrollY, int previousScrollX, int previousScrollY) {
        // In focus mode, any scroll that leaves the position set by focusNow removes the focus
        // state.
        if (mApplication.isFocusMode()) {
            if (mScrollView.getScrollY() != mFocusLocation) {
                mEditText.removeFocus(mEditText.getText());
            }
        }
    }

    /**
     * Scrolls so the cursor line's top sits at the focus target, records that position for
     * onScrollChanged, and sets the editor's focus state; for example, cursorY 900 and target 740
     * scroll down by 160 px. Returns early before the editor has a layout.
     */
    public void focusNow() {
        Layout layout = mEditText.getLayout();

        if (layout == null) return; // nothing to focus yet

        int currentScrollY = mScrollView.getScrollY();

        int cursorY = getCursorY();
        int targetY = focusTargetY();

        // scroll so that the cursor line sits at the focus target
        int needScrollBy = cursorY - targetY;
        if (needScrollBy != 0) {
            mScrollView.scrollTo(0, currentScrollY + needScrollBy);
            mFocusLocation = mScrollView.getScrollY();
        }
        mEditText.setFocus();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees each touch first, and a touch it consumes doesn't reach the
        // views.
        return (mGestureDetector != null && mGestureDetector.onTouchEvent(ev))
                || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (mGestureDetector != null && mGestureDetector.onTouchEvent(event))
                || super.onTouchEvent(event);
    }

    @Override
    public boolean onLeftSwipe() {
        // A left swipe saves and opens preview.
        saveText();
        openPreview();
        return true;
    }

    @Override
    public boolean onRightSwipe() {
        // A right swipe saves and closes the editor.
        saveText();
        openFileList();
        return true;
    }

    @Override
    public boolean onUpSwipe() {
        return false;
    }

    @Override
    public boolean onDownSwipe() {
        return false;
    }

    private void setStatusBarIconColor() {
        // A day theme sets the light status bar flag for dark icons; night clears all system UI
        // flags.
        View decorView = getWindow().getDecorView();
        if (mApplication.isNightMode()) {
            decorView.setSystemUiVisibility(0);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static String getClassName() {
        return "EditorActivity";
    }

    /**
     * Handles the app's local broadcast, which carries text and its FileInfo. Non-null text
     * replaces the editor content when needed; null text counts as a failed load. It always clears
     * the noisy-load flag and hides the indicator.
     */
    private class TextReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String text = intent.getStringExtra("net.ia.iawriter.TEXT");
            FileInfo file = intent.getParcelableExtra("net.ia.iawriter.FILE");

            // The editor's enabled state is set on each broadcast: disabled in the first-payment
            // state, enabled otherwise.
            if (billingManager.isAppFirstPayment()) {
                EditorActivity.this.mEditText.setEnabled(false);
            } else {
                EditorActivity.this.mEditText.setEnabled(true);
            }
            if (text != null) {
                // Text is replaced only when it belongs to another file or its hash differs from
                // the editor's, so reloading the same content keeps the cursor and undo history.
                // On a replace, the file becomes both loaded and chosen, and the stored cursor is
                // restored.
                if (!file.equals(mFileManager.getLoadedFile())
                        || mEditText.getText().toString().hashCode() != text.hashCode()) {
                    mEditText.setText(text);
                    mEditText.clearUndoHistory();
                    mFileManager.setLoadedFile(new FileInfo(file));
                    mFileManager.setFile(mFileManager.getLoadedFile());
                    restoreState();
                }
                startEditing();
            } else {
                // A failed noisy load shows an error and starts an empty document; a failed silent
                // load just resumes editing with the current text.
                if (mIsLoadingTextNoisily) {
                    mApplication.toast(R.string.load_error, Toast.LENGTH_LONG);
                    newText(null, false);
                } else {
                    startEditing();
                }
            }
            mIsLoadingTextNoisily = false;
            findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        }
    }

    /**
     * Used up to Android 8.1. It resizes the first child of the content view to the visible window
     * height while the keyboard takes more than a quarter of the screen, and back to full height
     * otherwise.
     */
    private static class EditorActivityHelper {
        private final View mChildOfContent;
        private final FrameLayout.LayoutParams frameLayoutParams;
        private int usableHeightPrevious;

        /**
         * The new instance stays alive through the layout listener it registers; the caller keeps
         * no reference.
         */
        public static void assistActivity(Activity activity) {
            new EditorActivityHelper(activity);
        }

        private EditorActivityHelper(Activity activity) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            mChildOfContent.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            possiblyResizeChildOfContent();
                        }
                    });
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        private void possiblyResizeChildOfContent() {
            // Acts only when the usable height changed since the last check. For example, a 2000
            // px root with 1200 px usable gives an 800 px difference, which is above 500, so the
            // child gets 1200 px; a 100 px difference restores 2000 px.
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    // keyboard probably just became visible
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    // keyboard probably just became hidden
                    frameLayoutParams.height = usableHeightSansKeyboard;
                }
                mChildOfContent.requestLayout();
                usableHeightPrevious = usableHeightNow;
            }
        }

        /**
         * Height of the visible window frame in pixels.
         */
        private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            return (r.bottom - r.top);
        }

    }
}
