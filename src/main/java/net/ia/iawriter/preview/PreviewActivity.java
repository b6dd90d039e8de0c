/*
 * Displays the text passed under Intent.EXTRA_TEXT as HTML in a WebView, rendered in the
 * background with the template stored in the application. onCreate reads the text and marks a
 * first load as pending; onResume and template picks both go through renderPreview, which cancels
 * any running RenderTask and starts a new one. On the first load the task swaps the WebView for a
 * loading indicator, builds the HTML off the main thread, then loads it and sends external link
 * clicks to other apps. The action bar offers a template popup and an export popup that prints,
 * shares plain text or starts an export or publishing service.
 */
package net.ia.iawriter.preview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.export.HtmlExportService;
import net.ia.iawriter.export.PublishingService;
import net.ia.iawriter.export.WordExportService;
import net.ia.iawriter.x.R;

import unnamed.ActionBar;
import unnamed.BaseActivity;
import unnamed.EventTracker;
import unnamed.ExportFormat;
import unnamed.ExportTemplate;
import unnamed.GestureListener;
import unnamed.HtmlTemplateRenderer;
import unnamed.PopupMenu;
import unnamed.ScreenName;
import unnamed.UrlUtils;
import unnamed.ContextCompat;

public class PreviewActivity extends BaseActivity implements GestureListener.EditorCallbacks {

    /**
     * Action and extra keys put on the intents sent to HtmlExportService, WordExportService and
     * PublishingService.
     */
    private static final String ACTION_POST = "net.ia.iawriter.POST";
    private static final String EXTRA_TEMPLATE = "net.ia.iawriter.TEMPLATE_ID";
    private static final String EXTRA_TEXT = "net.ia.iawriter.TEXT";
    private static final String EXTRA_NAME = "net.ia.iawriter.NAME";
    private static final String EXTRA_TARGET = "net.ia.iawriter.TARGET";

    /**
     * Null when gestures are disabled; rebuilt on each onResume so a change in that setting takes
     * effect on return.
     */
    private GestureDetector gestureDetector = null;

    /**
     * Created in onCreate and called from RenderTask's background thread.
     */
    private HtmlTemplateRenderer renderer;

    /**
     * The task whose result should be shown; null when none is running. showResult and showError
     * reset it, and showError compares against it to ignore stale tasks.
     */
    private RenderTask renderTask = null;
    /**
     * The source text; if the intent has none, onCreate finishes the activity.
     */
    private String text;

    private EventTracker tracker;
    /**
     * onPause removes all of this handler's callbacks and messages.
     */
    private Handler handler;
    private WriterApplication application;
    private WebView webView;
    /**
     * True until the first non-empty render loads; only while it is true does a render hide the
     * WebView behind the loading indicator, so later re-renders keep the previous page on screen.
     */
    private boolean pendingLoad;

    /**
     * The text goes under Intent.EXTRA_TEXT, which onCreate reads back.
     */
    public static void start(Context context, String text) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    /*
     * Private methods
     */

    private boolean selectTemplate(MenuItem menuItem) {
        // Stores the chosen template's ordinal as the template index and re-renders; an unknown
        // item id returns true without rendering, so the click is still consumed.
        switch (menuItem.getItemId()) {
            case R.id.mono_item:
                application.setTemplateIndex(ExportTemplate.MONO.ordinal());
                break;
            case R.id.duo_item:
                application.setTemplateIndex(ExportTemplate.DUO.ordinal());
                break;
            case R.id.github_item:
                application.setTemplateIndex(ExportTemplate.GITHUB.ordinal());
                break;
            case R.id.quattro_item:
                application.setTemplateIndex(ExportTemplate.QUATTRO.ordinal());
                break;
            case R.id.sans_item:
                application.setTemplateIndex(ExportTemplate.SANS.ordinal());
                break;
            case R.id.serif_item:
                application.setTemplateIndex(ExportTemplate.SERIF.ordinal());
                break;
            default:
                return true;
        }
        renderPreview();
        return true;
    }

    private void renderPreview() {
        // cancel(false) does not interrupt a running doInBackground; its result goes to
        // onCancelled, whose showError ignores it because renderTask already points to the new
        // task by the time that callback runs on the main thread.
        if (renderTask != null) {
            renderTask.cancel(false);
        }
        renderTask = new RenderTask();
        renderTask.execute();
    }

    /**
     * Prints whatever page the WebView currently holds. The export_pdf_item that calls this is
     * shown only on API 19 and later, where PrintManager exists.
     */
    private void printDocument() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // From API 21 the adapter takes the export title as the job name; older versions use the
        // untitled overload.
        PrintDocumentAdapter documentAdapter = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                                               webView.createPrintDocumentAdapter(getString(R.string.export_title)) :
                                               webView.createPrintDocumentAdapter();
        printManager.print(getString(R.string.export_title), documentAdapter, new PrintAttributes.Builder().build());
    }

    /*
     * Event handlers
     */

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every touch first; if it consumes the event, the short-circuit skips
        // super, so views below do not receive it.
        boolean result = gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;
        return result || super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (WriterApplication) getApplication();
        tracker = application.getEventTracker();

        // Night mode picks Abyss or Night depending on isAbyssTheme, otherwise Day; setTheme comes
        // before setContentView so the layout inflates with that theme.
        setTheme(application.isNightTheme() ? application.isAbyssTheme() ? R.style.WriterAppThemeAbyss :
                                                                               R.style.WriterAppThemeNight
                                                               : R.style.WriterAppThemeDay);
        setContentView(R.layout.activity_preview);
        webView = (WebView) findViewById(R.id.preview);
        handler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the title and up button are set only when a bar
        // exists.
        if (actionBar != null) {
            SpannableString title = new SpannableString(getString(R.string.preview));
            // TextAppearanceSpan styling is applied only on API 16 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                title.setSpan(new TextAppearanceSpan(this, R.style.ActionBarTitle),
                              0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        }
        Intent intent 			= getIntent();
        text 					= intent.getStringExtra(Intent.EXTRA_TEXT);
        // Without text there is nothing to render: a toast is shown and finish() in onCreate takes
        // the activity to onDestroy without reaching onResume, so renderPreview never runs with
        // null text.
        if (text == null) {
            application.showToast(R.string.load_error_preview, Toast.LENGTH_SHORT);
            finish();
        }

        // Makes the first render show the loading indicator.
        pendingLoad = true;

        renderer = new HtmlTemplateRenderer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.action_bar_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The up arrow simply closes the preview.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        // Both cases below assign popupMenu and listener, and the default case returns, so both
        // are set when the popup is shown at the end.
        PopupMenu popupMenu;
        PopupMenu.OnMenuItemClickListener listener;

        switch (itemId) {
        case R.id.action_export: {
                popupMenu = new PopupMenu(this, findViewById(R.id.action_export));
                Menu menu = popupMenu.getMenu();
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.export_menu, menu);

                // Collaboration is always hidden, PDF needs the KitKat print framework, and each
                // publish item appears only when its account reports a connection.
                menu.findItem(R.id.export_collaborate_item).setVisible(false);
                menu.findItem(R.id.export_pdf_item).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
                menu.findItem(R.id.publish_medium_item).setVisible(application.mediumAccount.isConnected());
                menu.findItem(R.id.publish_wordpress_item).setVisible(application.wordpressAccount.isConnected());

                listener = new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Tracking and exportInProgress happen for every clicked item before the
                        // switch, including PDF and plain text, which start no service.
                        ExportFormat format = ExportFormat.fromItemId(item.getItemId());
                        tracker.trackExport(format);
                        application.exportInProgress = true;

                        Intent intent;

                        switch (item.getItemId()) {
                            case R.id.export_html_item:
                                intent = new Intent(PreviewActivity.this, HtmlExportService.class);
                                // HTML export also receives the template index so the exported
                                // file uses the same template as the preview.
                                intent.setAction(ACTION_POST);
                                intent.putExtra(EXTRA_TEMPLATE, application.getTemplateIndex());
                                intent.putExtra(EXTRA_TEXT, text);
                                break;
                            case R.id.export_pdf_item:
                                printDocument();
                                return true;
                            case R.id.export_plain_item:
                                // startActivity throws when no app handles ACTION_SEND; any
                                // exception is caught and reported with a toast instead of
                                // crashing.
                                try {
                                    Intent plainIntent = new Intent();
                                    plainIntent.setAction(Intent.ACTION_SEND);
                                    plainIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    plainIntent.setType("text/plain");
                                    startActivity(plainIntent);
                                } catch (Exception e) {
                                    application.showToast(R.string.no_action_send, Toast.LENGTH_SHORT);
                                }
                                return true;
                            case R.id.export_word_item:
                                intent = new Intent(PreviewActivity.this, WordExportService.class);
                                intent.setAction(ACTION_POST);
                                intent.putExtra(EXTRA_TEXT, text);
                                // If extractTitle returns an empty string, the export_title
                                // resource is used, so the Word file name is never empty.
                                String title = application.textProcessor.extractTitle(text);
                                if (title.length() == 0) {
                                    title = getResources().getString(R.string.export_title);
                                }
                                intent.putExtra(EXTRA_NAME, title);
                                break;
                            case R.id.publish_medium_item:
                                intent = new Intent(PreviewActivity.this, PublishingService.class);
                                intent.setAction(ACTION_POST);
                                // Both publish items start the same service; only EXTRA_TARGET
                                // tells it which platform to post to.
                                intent.putExtra(EXTRA_TARGET, "Medium");
                                intent.putExtra(EXTRA_TEXT, text);
                                break;
                            case R.id.publish_wordpress_item:
                                intent = new Intent(PreviewActivity.this, PublishingService.class);
                                intent.setAction(ACTION_POST);
                                intent.putExtra(EXTRA_TARGET, "WordPress");
                                intent.putExtra(EXTRA_TEXT, text);
                                break;
                            default:
                                return true;
                        }
                        // Reached only from the HTML, Word and publish cases, each of which has
                        // built intent.
                        startService(intent);
                        return true;
                    }
                };
            }
            break;
        case R.id.action_select_template: {
                popupMenu = new PopupMenu(this, findViewById(R.id.action_select_template));
                Menu menu = popupMenu.getMenu();
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.templates_menu, menu);

                // All six items are first made non-checkable; the switch then makes only the
                // current template's item checkable and checked, so at most one check mark
                // appears.
                menu.findItem(R.id.mono_item).setCheckable(false);
                menu.findItem(R.id.duo_item).setCheckable(false);
                menu.findItem(R.id.github_item).setCheckable(false);
                menu.findItem(R.id.quattro_item).setCheckable(false);
                menu.findItem(R.id.sans_item).setCheckable(false);
                menu.findItem(R.id.serif_item).setCheckable(false);

                switch (ExportTemplate.fromId(application.getTemplateIndex())) {
                case MONO:
                    menu.findItem(R.id.mono_item).setCheckable(true);
                    menu.findItem(R.id.mono_item).setChecked(true);
                    break;
                case DUO:
                    menu.findItem(R.id.duo_item).setCheckable(true);
                    menu.findItem(R.id.duo_item).setChecked(true);
                    break;
                case GITHUB:
                    menu.findItem(R.id.github_item).setCheckable(true);
                    menu.findItem(R.id.github_item).setChecked(true);
                    break;
                case QUATTRO:
                    menu.findItem(R.id.quattro_item).setCheckable(true);
                    menu.findItem(R.id.quattro_item).setChecked(true);
                    break;
                case SANS:
                    menu.findItem(R.id.sans_item).setCheckable(true);
                    menu.findItem(R.id.sans_item).setChecked(true);
                    break;
                case SERIF:
                    menu.findItem(R.id.serif_item).setCheckable(true);
                    menu.findItem(R.id.serif_item).setChecked(true);
                    break;
                }
                // Picking an item stores the template and re-renders through selectTemplate.
                listener = menuItem -> selectTemplate(menuItem);
            }
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving slides in from the left and out to the right, the reverse of the transition
        // onResume sets.
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Drops anything still queued on the handler so it cannot run while the activity is
        // paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        tracker.trackScreen(ScreenName.PREVIEW);
        // Rebuilt on every resume so the gestures setting is read again.
        gestureDetector = application.isGesturesEnabled() ? new GestureDetector(this, new GestureListener(this)) : null;
        // Runs on every resume, giving the first render after onCreate and a fresh one after
        // returning from another screen.
        renderPreview();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same rule as dispatchTouchEvent: a consumed gesture skips the default handling.
        boolean result = gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;
        return result || super.onTouchEvent(event);
    }

    /*
     * GestureListener.EditorCallbacks
     */

    @Override
    public boolean closeOnBack() {
        // A back gesture closes the preview and reports it as handled.
        finish();
        return true;
    }

    @Override
    public boolean isFullscreen() {
        // The preview is never fullscreen, swipeable or showing navigation, so these callbacks
        // return false.
        return false;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean shouldShowNavigation() {
        return false;
    }

    /*
     * Inner classes
     */

    class RenderTask extends AsyncTask<Void, Void, String> {

        /**
         * Created only by renderPreview, which also records it as renderTask.
         */
        private RenderTask() {}

        @Override
        protected void onPreExecute() {
            // Only the first load swaps the WebView for the indicator; later renders leave the
            // current page visible.
            if (pendingLoad) {
                webView.setVisibility(View.GONE);
                findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // A task cancelled before its work starts returns "" without rendering.
            if (!isCancelled()) {
                // A local copy, so applying the custom CSS never changes the field; the style is
                // applied only when custom CSS is set.
                String text = PreviewActivity.this.text;
                if (application.styleSettings.getCustomCss() != null) {
                    text = application.textProcessor.applyStyle(text, application.styleSettings.getCustomCss());
                }

                // Each template maps to its own document.html under the assets; an unknown
                // template gives "", which showResult treats as a failed load.
                switch (ExportTemplate.fromId(application.getTemplateIndex())) {
                    case MONO:
                        return renderer.render(application, "template_mono/document.html", text);
                    case DUO:
                        return renderer.render(application, "template_duo/document.html", text);
                    case GITHUB:
                        return renderer.render(application, "template_github/document.html", text);
                    case QUATTRO:
                        return renderer.render(application, "template_quattro/document.html", text);
                    case SANS:
                        return renderer.render(application, "template_sans/document.html", text);
                    case SERIF:
                        return renderer.render(application, "template_serif/document.html", text);
                    default:
                        return "";
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs only for tasks that were not cancelled.
            showResult(result);
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled task loads nothing; if still current, it hides the indicator and shows the WebView.
            showError(result);
        }

        protected void showResult(String result) {
            // A non-empty result clears pendingLoad and loads with the asset base URL, so relative
            // stylesheets and images in the template resolve from the app's assets.
            if (result.length() > 0) {
                pendingLoad = false;
                webView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", null);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // The WebResourceRequest overload is used from API 24; the String overload
                        // serves older versions. Both route through handleUrl.
                        return handleUrl(view, request.getUrl());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUrl(view, Uri.parse(url));
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The indicator is hidden only once the page has finished loading,
                        // avoiding an empty WebView flash.
                        findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }

                    boolean handleUrl(WebView view, Uri uri) {
                        // External URLs open in another app via ACTION_VIEW and return true so the
                        // WebView stays on the preview; other URLs load in the WebView itself.
                        if (uri != null && UrlUtils.isExternal(uri.toString())) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                // An empty render has nothing to load, so the WebView is shown again and an error
                // toast appears.
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                application.showToast(R.string.load_error_preview, Toast.LENGTH_SHORT);
            }
            // Marks no task as running, so a later showError from an older task returns early.
            renderTask = null;
        }

        protected void showError(String result) {
            // A stale, superseded task must not hide the indicator belonging to the newer task.
            if (renderTask != this) {
                return;
            }
            findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            renderTask = null;
        }
    }

}
