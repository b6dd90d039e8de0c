/*
 * Shows the current Markdown text as rendered HTML in a WebView, and offers template switching,
 * export and publishing from the toolbar. Callers hand over the text and file through static
 * fields set in newInstance before the activity starts. onCreate copies the text into mText and
 * starts an AsyncLoader, which resolves content blocks and applies the selected template off the
 * main thread, then loads the HTML into the WebView. Choosing a template stores its ordinal in the
 * application and reloads, cancelling any load still running. Export items pass mText to services
 * through their static CONTENT_TEXT fields, while PDF prints the page the WebView already shows.
 */
package net.ia.iawriter.x.preview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.stream.IntStream;

import net.ia.iawriter.x.Analytics.Analytics;
import net.ia.iawriter.x.Analytics.AnalyticsHelper;
import net.ia.iawriter.x.Analytics.Screen;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.export.HtmlExportService;
import net.ia.iawriter.x.export.PlainTextExportService;
import net.ia.iawriter.x.export.PublishingService;
import net.ia.iawriter.x.export.WordExportService;
import net.ia.iawriter.x.export.WordPressApi;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.markdown.MarkdownUtilities;
import net.ia.iawriter.x.preferences.WordPressAuth;
import net.ia.iawriter.x.security.WriterObfuscator;
import net.ia.iawriter.x.templating.Template;
import net.ia.iawriter.x.utilities.WriterActivity;
import net.ia.iawriter.x.utilities.WriterGestureDetector;

public class PreviewActivity extends WriterActivity implements
        WriterGestureDetector.GestureActivity {

    private Analytics mTracker;
    private WebView mWebView;
    /**
     * Text handed over by newInstance and read once in onCreate. Being static, it outlives any
     * single activity instance and changes only when newInstance is called again.
     */
    public static String CONTENT_TEXT = "";
    /**
     * File of the previewed text, also set by newInstance. When it is null, HTML and plain text
     * exports are named with the export_title string instead.
     */
    private static FileInfo mFile;

    /**
     * Loader now running, or null. loadPreview cancels it before starting another, and the loader
     * sets it back to null when it finishes or is cancelled.
     */
    private AsyncLoader mLoader = null;
    private Template mTemplate;
    private WriterApplication mApplication;
    /**
     * True until the first successful render, so only the first load hides the WebView behind the
     * loading indicator. Later template switches keep the old page visible until the new one
     * arrives.
     */
    private boolean mFirstLoad;
    /**
     * Pending delayed close posted by Ctrl+R. It is kept so that a repeated shortcut, or onPause,
     * can remove it.
     */
    private Runnable runnable;
    private Handler mHandler;
    /**
     * Markdown being previewed. The loader overwrites it with the content-block-resolved text, and
     * exports then read that resolved text.
     */
    private String mText;
    private GestureDetector mGestureDetector = null;

    /**
     * Stores the text and file in static fields rather than intent extras, so they are set before
     * startActivity runs. A second call before the activity reads them replaces the earlier
     * values.
     */
    public static void newInstance(Context callingClass, String text, FileInfo file) {

        Intent previewIntent = new Intent(callingClass, PreviewActivity.class);

        CONTENT_TEXT = text;
        mFile = file;

        callingClass.startActivity(previewIntent);

    }

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        mApplication = (WriterApplication) this.getApplication();

        mTracker = mApplication.getDefaultTracker();

        // The theme has to be set before setContentView so the inflated views use it. Night mode
        // picks Abyss or Night depending on the Abyss setting; otherwise Day is used.
        if (mApplication.isNightMode()) {
            if (mApplication.isNightModeAbyssSelected()) {
                this.setTheme(R.style.WriterAppThemeAbyss);
            } else {
                this.setTheme(R.style.WriterAppThemeNight);
            }
        } else {
            this.setTheme(R.style.WriterAppThemeDay);
        }

        setContentView(R.layout.activity_preview);

        mWebView = findViewById(R.id.preview);
        mHandler = new Handler();

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Applies the ActionBarTitle appearance over the whole title, from index 0 to its
            // length.
            Spannable actionTitle = new SpannableString(getString(R.string.preview));
            actionTitle.setSpan(new TextAppearanceSpan(this, R.style.ActionBarTitle), 0,
                    actionTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(actionTitle);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        }

        getIntent();
        mText = CONTENT_TEXT;
        // finish only schedules the close, so execution goes on past this block, marks the first
        // load and starts a loader.
        if (mText == null) {

            mApplication.toast(R.string.load_error_preview, 0);
            finish();

        }
        mFirstLoad = true;
        mTemplate = new Template();

        loadPreview();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts on key release with Ctrl held. Ctrl+R closes the preview after 500 ms and consumes
        // the event; any other key goes to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.isCtrlPressed()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_R:
                    // Removing the earlier runnable first means several Ctrl+R presses within 500
                    // ms still schedule a single finish.
                    mHandler.removeCallbacks(runnable);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    };
                    mHandler.postDelayed(runnable, 500);
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Plays the slide-in-from-right transition as the screen comes forward.
        overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
        mTracker.screenEntered(Screen.PREVIEW);

        // Read on every resume, so a swipe setting changed elsewhere takes effect on return. With
        // swipes off the detector is null, and touch dispatch skips it.
        if (mApplication.horizontalSwipeOn()) {
            mGestureDetector = new GestureDetector(this, new WriterGestureDetector(this));
        } else {
            mGestureDetector = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reverse transition for leaving the screen.
        overridePendingTransition(R.anim.slide_in_left,
                android.R.anim.slide_out_right);

        // Drops any pending Ctrl+R close, so leaving the screen within the 500 ms delay cancels
        // that close.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_preview, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_select_template:
                final PopupMenu templateMenu = new PopupMenu(this,
                        findViewById(R.id.action_select_template));
                Menu templates = templateMenu.getMenu();
                templateMenu.getMenuInflater().inflate(R.menu.templates_menu, templates);
                // All six items start uncheckable. Only the item for the stored template is then
                // made checkable and checked, so the menu shows a single mark.
                templates.findItem(R.id.mono_item).setCheckable(false);
                templates.findItem(R.id.duo_item).setCheckable(false);
                templates.findItem(R.id.github_item).setCheckable(false);
                templates.findItem(R.id.quattro_item).setCheckable(false);
                templates.findItem(R.id.sans_item).setCheckable(false);
                templates.findItem(R.id.serif_item).setCheckable(false);

                // The stored template is a TemplateType ordinal, so the enum order must stay in
                // step with the ordinals saved by setPreviewTemplate.
                switch (TemplateType.of(mApplication.getPreviewTemplate())) {
                    case MONO:
                        templates.findItem(R.id.mono_item).setCheckable(true);
                        templates.findItem(R.id.mono_item).setChecked(true);
                        break;

                    case DUO:
                        templates.findItem(R.id.duo_item).setCheckable(true);
                        templates.findItem(R.id.duo_item).setChecked(true);
                        break;
                    case GITHUB:
                        templates.findItem(R.id.github_item).setCheckable(true);
                        templates.findItem(R.id.github_item).setChecked(true);
                        break;
                    case QUATTRO:
                        templates.findItem(R.id.quattro_item).setCheckable(true);
                        templates.findItem(R.id.quattro_item).setChecked(true);
                        break;
                    case SANS:
                        templates.findItem(R.id.sans_item).setCheckable(true);
                        templates.findItem(R.id.sans_item).setChecked(true);

                        break;
                    case SERIF:
                        templates.findItem(R.id.serif_item).setCheckable(true);
                        templates.findItem(R.id.serif_item).setChecked(true);
                        break;
                }

                // Each choice saves the template's ordinal and reloads the preview with it.
                // loadPreview cancels any load still in progress, so only the newest choice is
                // rendered.
                templateMenu.setOnMenuItemClickListener(
                        templateItem -> {
                            switch (templateItem.getItemId()) {
                                case R.id.mono_item:
                                    mApplication.setPreviewTemplate(TemplateType.MONO.ordinal());
                                    loadPreview();
                                    break;
                                case R.id.duo_item:
                                    mApplication.setPreviewTemplate(TemplateType.DUO.ordinal());
                                    loadPreview();
                                    break;
                                case R.id.github_item:
                                    mApplication.setPreviewTemplate(TemplateType.GITHUB.ordinal());
                                    loadPreview();
                                    break;
                                case R.id.quattro_item:
                                    mApplication.setPreviewTemplate(TemplateType.QUATTRO.ordinal());
                                    loadPreview();
                                    break;
                                case R.id.sans_item:
                                    mApplication.setPreviewTemplate(TemplateType.SANS.ordinal());
                                    loadPreview();
                                    break;
                                case R.id.serif_item:
                                    mApplication.setPreviewTemplate(TemplateType.SERIF.ordinal());
                                    loadPreview();
                                    break;
                            }

                            return true;
                        });

                templateMenu.show();

                return true;
            case R.id.action_export:
                PopupMenu exportMenu = new PopupMenu(this,
                        findViewById(R.id.action_export));

                Menu exportMenuItems = exportMenu.getMenu();

                exportMenu.getMenuInflater().inflate(R.menu.export_menu, exportMenuItems);


                // Collaborate is always hidden and PDF always shown here. Medium and WordPress
                // appear only when readToken on their API object returns true.
                exportMenuItems.findItem(R.id.export_collaborate_item).setVisible(false);

                exportMenuItems.findItem(R.id.export_pdf_item).setVisible(true);
                exportMenuItems.findItem(R.id.publish_medium_item).setVisible(mApplication.mMediumApi.readToken());
                exportMenuItems.findItem(R.id.publish_wordpress_item).setVisible(mApplication.mWordPressApi.readToken());

                exportMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Every tap is logged with its item's action label before the switch,
                        // including taps on items that have no case below.
                        mTracker.sendAction(AnalyticsHelper.getExportActionText(menuItem.getItemId()));

                        mApplication.mOutOfJailTicket = true;

                        switch (menuItem.getItemId()) {
                            case R.id.export_html_item:

                                Intent exportIntent = new Intent(PreviewActivity.this,
                                        HtmlExportService.class);
                                exportIntent.setAction("net.ia.iawriter.POST");
                                exportIntent.putExtra("net.ia.iawriter.TEMPLATE_ID",
                                        mApplication.getPreviewTemplate());

                                // HTML export is named after the file without its extension, or
                                // export_title when there is no file. The template ordinal is
                                // passed along so the export uses the same template as the
                                // preview.
                                exportIntent.putExtra("net.ia.iawriter.NAME", (mFile != null) ? mFile.getNameWithoutExtension() : getResources().getString(R.string.export_title));

                                // The text goes through a static field of the service, not the
                                // intent, so it is set before startService.
                                HtmlExportService.CONTENT_TEXT = mText;


                                PreviewActivity.this.startService(exportIntent);
                                break;

                            case R.id.export_plain_item:

                                Intent exportPlain = new Intent(PreviewActivity.this,
                                        PlainTextExportService.class);
                                exportPlain.setAction("net.ia.iawriter.POST");
                                // Unlike HTML, plain text keeps the full file name, extension
                                // included.
                                exportPlain.putExtra("net.ia.iawriter.NAME", (mFile != null) ? mFile.getName() : getResources().getString(R.string.export_title));

                                PlainTextExportService.CONTENT_TEXT = mText;


                                PreviewActivity.this.startService(exportPlain);
                                break;

                            case R.id.export_pdf_item:
                                // PDF prints the page already loaded in the WebView, so it
                                // reflects the current template and the resolved text.
                                exportPdf();
                                break;

                            case R.id.export_word_item:
                                Intent exportWordIntent = new Intent(PreviewActivity.this,
                                        WordExportService.class);
                                exportWordIntent.setAction("net.ia.iawriter.POST");

                                WordExportService.CONTENT_TEXT = mText;
                                // The Word file name is made from the text by the markdown parser
                                // rather than from mFile. An empty name falls back to
                                // export_title.
                                String fileName = mApplication.mMarkdownParser.generateFileName(mText);
                                exportWordIntent.putExtra("net.ia.iawriter.NAME", fileName.length() == 0 ? getResources().getString(R.string.export_title) : fileName);

                                PreviewActivity.this.startService(exportWordIntent);
                                break;

                            case R.id.publish_medium_item: {
                                Intent publishIntent = new Intent(PreviewActivity.this,
                                        PublishingService.class);
                                publishIntent.setAction("net.ia.iawriter.POST");
                                // Medium and WordPress share PublishingService; the TARGET extra
                                // tells the service which one to post to.
                                publishIntent.putExtra("net.ia.iawriter.TARGET", "Medium");

                                PublishingService.CONTENT_TEXT = mText;


                                PreviewActivity.this.startService(publishIntent);
                                break;
                            }

                            case R.id.publish_wordpress_item: {
                                try {
                                    WriterApplication application = (WriterApplication) getApplication();

                                    WriterObfuscator obscurator = new WriterObfuscator();

                                    SharedPreferences.Editor editor = application.mSharedPref.edit();
                                    // The three settings are stored encoded and are decoded before
                                    // splitting. A setting that was never saved is read with a
                                    // null default.
                                    String wordPressTokens = obscurator.deobfuscate(application.mSharedPref.getString("setting.wordPressToken", null));

                                    String wordPressBlogIds = obscurator.deobfuscate(application.mSharedPref.getString("setting.wordPressBlogId", null));

                                    String wordPressBlogUrls = obscurator.deobfuscate(application.mSharedPref.getString("setting.wordPressBlogUrl", null));
                                    // Without stored URLs and ids, no dialog is shown and the tap
                                    // does nothing more.
                                    if (wordPressBlogUrls != null && wordPressBlogIds != null) {

                                        // each setting holds one space-separated entry per site
                                        String[] tokens = wordPressTokens.split(" ");
                                        String[] blogIds = wordPressBlogIds.split(" ");
                                        String[] blogUrls = wordPressBlogUrls.split(" ");

                                        // The three lists are matched by position, so the dialog
                                        // is shown only when their counts agree. For example,
                                        // tokens "a b", ids "1 2" and URLs "x y" make the second
                                        // site use token b, id 2 and URL x's neighbour y.
                                        if (blogUrls.length == blogIds.length && blogIds.length == tokens.length) {
                                            // A one-element array lets the lambdas update the
                                            // selection. It starts at 0, so the first site is
                                            // preselected and is used if OK is pressed without a
                                            // tap.
                                            final int[] checkedItem = {0};

                                            AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);

                                            builder.setTitle(getString(R.string.select_site_title));

                                            // Lists the URLs as the choices; tapping one only
                                            // records its index.
                                            builder.setSingleChoiceItems(blogUrls, checkedItem[0], (dialog, which) -> checkedItem[0] = which);

                                            builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
                                                // The chosen site's id and token go into static
                                                // fields of WordPressApi before the service starts,
                                                // so the service finds them already set.
                                                WordPressApi.BLOG_ID = blogIds[checkedItem[0]];
                                                WordPressApi.TOKEN = tokens[checkedItem[0]];

                                                Intent publishIntent = new Intent(PreviewActivity.this,
                                                        PublishingService.class);
                                                publishIntent.setAction("net.ia.iawriter.POST");
                                                publishIntent.putExtra("net.ia.iawriter.TARGET", "WordPress");

                                                PublishingService.CONTENT_TEXT = mText;


                                                PreviewActivity.this.startService(publishIntent);

                                            });

                                            // Removes the chosen site from all three stored lists
                                            // by its index, so sites sharing a token stay. For
                                            // example, ids "1 2 3" with index 1 chosen become
                                            // "1 3". Only the preferences change, not the arrays of
                                            // this dialog.
                                            builder.setNegativeButton(getString(R.string.delete_button), (dialog, which) -> {
                                                String tokensStr = String.join(" ", IntStream.range(0, tokens.length).filter(j -> j != checkedItem[0]).mapToObj(j -> tokens[j]).toArray(String[]::new));
                                                String blogIdsStr = String.join(" ", IntStream.range(0, blogIds.length).filter(j -> j != checkedItem[0]).mapToObj(j -> blogIds[j]).toArray(String[]::new));
                                                String blogUrlsStr = String.join(" ", IntStream.range(0, blogUrls.length).filter(j -> j != checkedItem[0]).mapToObj(j -> blogUrls[j]).toArray(String[]::new));
                                                // Each shortened list is encoded again before
                                                // storing, the same way it was read above.
                                                editor.putString("setting.wordPressToken", obscurator.obfuscate(tokensStr));
                                                editor.putString("setting.wordPressBlogId", obscurator.obfuscate(blogIdsStr));
                                                editor.putString("setting.wordPressBlogUrl", obscurator.obfuscate(blogUrlsStr));
                                                editor.apply();
                                            });

                                            // Opens WordPressAuth to add another site, first
                                            // telling it which screen started it.
                                            builder.setNeutralButton(getString(R.string.add_site), (dialog, which) -> {
                                                Intent intent = new Intent(PreviewActivity.this, WordPressAuth.class);
                                                WordPressAuth.ADD_BLOG_URL_FLAG = getClassName();
                                                startActivity(intent);
                                            });

                                            builder.show();
                                        }
                                    }
                                } catch (Exception e) {

                                }
                                break;
                            }

                        }
                        return true;
                    }
                });

                exportMenu.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cancels with false, so a running background step is not interrupted; its result is dropped
     * instead, because a cancelled task runs onCancelled rather than onPostExecute.
     */
    private void loadPreview() {
        if (null != mLoader) {
            mLoader.cancel(false);
        }
        mLoader = new AsyncLoader();
        mLoader.execute();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void exportPdf() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(getString(R.string.export_title));

        printManager.print(getString(R.string.export_title), printAdapter, new PrintAttributes.Builder().build());
    }

    // swipe methods
    public boolean onDownSwipe() {
        // stub
        return false;
    }

    public boolean onLeftSwipe() {
        // stub
        return false;

    }

    /**
     * A right swipe closes the preview and reports it as handled. The other three directions
     * return false, so their events pass on.
     */
    public boolean onRightSwipe() {

        finish();
        return true;
    }

    public boolean onUpSwipe() {
        // stub
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        // The detector sees every touch first. If it reports a gesture the event is consumed and
        // the WebView never gets it; otherwise normal dispatch continues.
        return (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Same check for touches that no child view handled.
        return (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }

    /**
     * Renders mText into HTML on a background thread. It hides the WebView on the first load,
     * resolves content blocks, applies the template, then shows the page or an error toast.
     */
    private class AsyncLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // Later loads skip this step, so the current page stays on screen while the new one
            // renders.
            if (mFirstLoad) {
                mWebView.setVisibility(View.GONE);
                findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(final Void... arg0) {

            // A task cancelled before it starts returns an empty string right away.
            if (!isCancelled()) {


                // Content blocks are resolved against the file loaded in the file manager, not
                // against mFile. With no loaded file, the text is used as it is.
                if (mApplication.mFileManager.getLoadedFile() != null) {
                    mText = mApplication.mMarkdownParser.resolveContentBlocks(mText, mApplication
                            .mFileManager.getLoadedFile());
                }

                // Each template has its own asset folder with a document.html, and every case
                // passes true as the last argument.
                switch (TemplateType.of(mApplication.getPreviewTemplate())) {
                    case MONO:
                        return mTemplate.applyTemplate(mApplication,
                                "template_mono/document.html", mText, true);

                    case DUO:
                        return mTemplate.applyTemplate(mApplication,
                                "template_duo/document.html", mText, true);
                    case GITHUB:
                        return mTemplate.applyTemplate(mApplication,
                                "template_github/document.html", mText,
                                true);
                    case QUATTRO:
                        return mTemplate.applyTemplate(mApplication,
                                "template_quattro/document.html", mText,
                                true);
                    case SANS:
                        return mTemplate.applyTemplate(mApplication,
                                "template_sans/document.html", mText,
                                true);
                    case SERIF:
                        return mTemplate.applyTemplate(mApplication,
                                "template_serif/document.html", mText,
                                true);
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String resultText) {
            // An empty result counts as a failure: the indicator is hidden, the WebView shown and
            // an error toast raised.
            if (resultText.length() > 0) {


                // Cleared only on success, so after a failed first load the next load still shows
                // the indicator.
                mFirstLoad = false;

                // The asset folder as base URL lets relative references in the generated HTML
                // resolve against the app's bundled assets.
                mWebView.loadDataWithBaseURL("file:///android_asset/", resultText,
                        "text/html", "UTF-8", null);

                // The client is attached right after loadDataWithBaseURL, and each successful load
                // installs a new one.
                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        return handleUri(view, Uri.parse(url));
                    }

                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                        return handleUri(view, request.getUrl());
                    }

                    // Links that MarkdownUtilities.isURL accepts open in an outside app through
                    // ACTION_VIEW and stay out of the WebView. Anything else, a null uri included,
                    // loads inside the WebView.
                    boolean handleUri(final WebView view, final Uri uri) {
                        if (uri != null && MarkdownUtilities.isURL(uri.toString())) {
                            Intent link = new Intent(Intent.ACTION_VIEW, uri);
                            view.getContext().startActivity(link);
                            return true;
                        }

                        return false;
                    }

                    // The indicator is hidden and the WebView shown only once the page has
                    // finished loading, which ends the hiding done in onPreExecute.
                    public void onPageFinished(final WebView view, final String url) {


                        findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                });

            } else {

                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mApplication.toast(R.string.load_error_preview, 0);
            }

            // Setting this to null tells loadPreview that nothing is left to cancel.
            mLoader = null;
        }

        @Override
        protected void onCancelled(final String result) {

            // A loader replaced by loadPreview finds a newer loader in mLoader. It returns early
            // so it neither changes the views nor clears that field under the running load.
            if (mLoader != this) {
                return;
            }
            findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mLoader = null;
        }
    }

    /**
     * Fixed name that this screen passes to WordPressAuth as ADD_BLOG_URL_FLAG.
     */
    public static String getClassName() {
        return "PreviewActivity";
    }

    /**
     * Maps an export menu item id to its action label; any other id gives "None".
     */
    private String getExportActionText(int itemId) {
        switch (itemId) {
            case R.id.export_html_item:
                return "Export-HTML";
            case R.id.export_plain_item:
                return "Export-Plain";
            case R.id.export_pdf_item:
                return "Export-PDF";
            case R.id.export_word_item:
                return "Export-Word";
            case R.id.publish_medium_item:
                return "Publish-Medium";
            case R.id.publish_wordpress_item:
                return "Publish-Wordpress";
        }

        return "None";
    }
}
