/*
 * Sends the editor's text to an export target picked by a menu item id. doInBackground resolves
 * content blocks in the text against the file through the application's markdown parser.
 * onPostExecute then runs on the UI thread and, depending on the id, creates a Firebase
 * collaboration, shows a WordPress site picker, or starts the Medium, Word, plain-text or HTML
 * service. The PDF id hands off to a PdfExportAsyncTask. The services get the text from their
 * static CONTENT_TEXT fields, set just before startService.
 */
package net.ia.iawriter.x.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.util.stream.IntStream;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.export.HtmlExportService;
import net.ia.iawriter.x.export.PlainTextExportService;
import net.ia.iawriter.x.export.PublishingService;
import net.ia.iawriter.x.export.WordExportService;
import net.ia.iawriter.x.export.WordPressApi;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.firebase.CollaborationHelper;
import net.ia.iawriter.x.preferences.WordPressAuth;
import net.ia.iawriter.x.security.WriterObfuscator;

public class ExportAsyncTask extends AsyncTask<Void, Void, String> {

    public static final int LIMITED_NUMBER_OF_CHARACTERS = 120000;

    /**
     * Weak references keep the task from holding the application and activity alive; each phase
     * checks them and stops early when they are gone.
     */
    private WeakReference<WriterApplication> mApplicationReference;
    private WeakReference<AppCompatActivity> mActivityReference;
    /**
     * May be null; the code then skips content-block resolution and uses "documents", "/" and the
     * export_title string as defaults.
     */
    private FileInfo mFile;
    private String mText;
    /**
     * A menu item id such as R.id.export_word_item, matched in the switch in onPostExecute.
     */
    private int mType;

    ExportAsyncTask(WriterApplication application, AppCompatActivity activity, int exportType, String textToExport, FileInfo file) {

        mApplicationReference = new WeakReference<>(application);
        mActivityReference = new WeakReference<>(activity);
        mType = exportType;
        mText = textToExport;
        mFile = file;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Void... params) {

        WriterApplication application = mApplicationReference.get();
        // With the application gone, empty text is returned, and onPostExecute bails out as well.
        if (application == null) {
            return "";
        }
        // Content blocks are resolved only against a known file; with no file the raw text passes
        // through unchanged.
        if (mFile != null) {
            mText = application.mMarkdownParser.resolveContentBlocks(mText, mFile);
        }
        return mText;
    }

    @Override
    protected void onPostExecute(String text) {

        WriterApplication application = mApplicationReference.get();
        if (application == null) {
            return;
        }
        AppCompatActivity activity = mActivityReference.get();
        // The activity is gone but the application is not, so the user still sees an export error
        // toast.
        if (activity == null) {
            application.toast(R.string.export_error, Toast.LENGTH_SHORT);
            return;
        }

        // Ids that match no case, including any unknown one, export nothing.
        switch (mType) {
            case R.id.export_collaborate_item:
                final FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
                // Only a signed-in user can publish; otherwise nothing happens and the activity
                // stays open.
                if (mFirebaseAuth.getCurrentUser() != null) {
                    String fileSystem = (mFile != null) ? mFile.getFileSystem() : "documents";
                    String directory = (mFile != null) ? mFile.getDirectory() : "/";

                    final String uid = mFirebaseAuth.getCurrentUser().getUid();

                    CollaborationHelper.FirebaseText fbText = new CollaborationHelper.FirebaseText(uid, fileSystem, directory, text);
                    // The publish result is kept on the application so code outside this task can
                    // use the new collaboration.
                    application.mCollaborationRecentlyCreated = application.mCollaborationHelper.publishText(fbText);

                    // Switch the file list to collaboration mode
                    application.mFileListMode = FileListActivity.MODE_LIST_COLLABORATIONS;


                    application.toast(R.string.collaboration_created, Toast.LENGTH_SHORT);

                    // The editor closes once the collaboration has been published and the list
                    // mode switched.
                    activity.finish();
                }
                break;
            case R.id.publish_wordpress_item:
                try {

                    WriterApplication writerApplication = (WriterApplication) activity.getApplication();
                    WriterObfuscator obfuscator = new WriterObfuscator();
                    SharedPreferences.Editor editor = writerApplication.mSharedPref.edit();

                    // The three settings hold space-separated lists that line up by index: site n
                    // uses tokens[n], blogIds[n] and urls[n].
                    String publishWpTokenKey = writerApplication.mSharedPref.getString("setting.wordPressToken", null);
                    String publishWpBlogIdKey = writerApplication.mSharedPref.getString("setting.wordPressBlogId", null);
                    String publishWpBlogUrlKey = writerApplication.mSharedPref.getString("setting.wordPressBlogUrl", null);


                    String tokensObf = obfuscator.deobfuscate(publishWpTokenKey);
                    String blogIdsObf = obfuscator.deobfuscate(publishWpBlogIdKey);
                    String blogUrlsObf = obfuscator.deobfuscate(publishWpBlogUrlKey);

                    // With no stored URLs or blog ids, the break leaves the switch without showing
                    // a dialog.
                    if (blogUrlsObf == null || blogIdsObf == null) {
                        break;
                    }

                    String[] tokens = tokensObf.split(" ");
                    String[] blogIds = blogIdsObf.split(" ");
                    String[] urls = blogUrlsObf.split(" ");

                    // The lists must have equal lengths so one index picks a matching URL, id and
                    // token; for example, 2 URLs with 3 tokens shows no dialog.
                    if (urls.length != blogIds.length || blogIds.length != tokens.length) {
                        break;
                    }

                    // A one-element array lets the listeners below change the choice; it starts at
                    // 0, so OK with no tap uses the first site.
                    final int[] checkedItem = {0};
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.select_site_title));
                    builder.setSingleChoiceItems(urls, checkedItem[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkedItem[0] = which;
                        }
                    });
                    builder.setPositiveButton(activity.getString(R.string.button_ok), (di, i) -> {
                        // The static blog id and token must be set before the service starts,
                        // since they are the only way the choice reaches it here.
                        WordPressApi.BLOG_ID = blogIds[checkedItem[0]];
                        WordPressApi.TOKEN = tokens[checkedItem[0]];
                        Intent intent = new Intent(activity, PublishingService.class);
                        intent.setAction("net.ia.iawriter.POST");
                        intent.putExtra("net.ia.iawriter.TARGET", "WordPress");
                        PublishingService.CONTENT_TEXT = text;
                        activity.startService(intent);
                    });
                    // The button labelled with delete_button removes the selected site from all
                    // three lists.
                    builder.setNegativeButton(activity.getString(R.string.delete_button), (di, i) -> {
                        // Each list is rebuilt without the selected index: with urls "a b c" and
                        // index 1 selected, newUrls becomes "a c".
                        String newTokens = String.join(" ", IntStream.range(0, tokens.length).filter(j -> j != checkedItem[0]).mapToObj(j -> tokens[j]).toArray(String[]::new));
                        String newBlogIds = String.join(" ", IntStream.range(0, blogIds.length).filter(j -> j != checkedItem[0]).mapToObj(j -> blogIds[j]).toArray(String[]::new));
                        String newUrls = String.join(" ", IntStream.range(0, urls.length).filter(j -> j != checkedItem[0]).mapToObj(j -> urls[j]).toArray(String[]::new));

                        editor.putString("setting.wordPressToken", obfuscator.obfuscate(newTokens));
                        editor.putString("setting.wordPressBlogId", obfuscator.obfuscate(newBlogIds));
                        editor.putString("setting.wordPressBlogUrl", obfuscator.obfuscate(newUrls));
                        editor.apply();
                    });
                    builder.setNeutralButton(activity.getString(R.string.add_site), (di, i) -> {
                        Intent wpIntent = new Intent(activity, WordPressAuth.class);
                        // The flag is set before the activity starts so WordPressAuth knows the
                        // request came from the editor.
                        WordPressAuth.ADD_BLOG_URL_FLAG = EditorActivity.getClassName();

                        activity.startActivity(wpIntent);
                    });
                    builder.show();
                } catch (Exception ex) {
                    // Missing or malformed stored sites: nothing is published
                }
                break;
            case R.id.publish_medium_item:
                Intent intent = new Intent(activity, PublishingService.class);
                intent.setAction("net.ia.iawriter.POST");
                intent.putExtra("net.ia.iawriter.TARGET", "Medium");
                PublishingService.CONTENT_TEXT = text;
                activity.startService(intent);
                break;
            case R.id.export_word_item:
                intent = new Intent(activity, WordExportService.class);
                intent.setAction("net.ia.iawriter.POST");
                WordExportService.CONTENT_TEXT = text;
                // A null file, or one carrying the fixed name checked here, is exported under the
                // export_title string instead of its own name.
                if (mFile == null || mFile.getName().equals("net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY")) {
                    intent.putExtra("net.ia.iawriter.NAME", activity.getResources().getString(R.string.export_title));
                } else {
                    intent.putExtra("net.ia.iawriter.NAME", mFile.getNameWithoutExtension());
                }
                activity.startService(intent);
                break;
            case R.id.export_plain_item:
                intent = new Intent(activity, PlainTextExportService.class);
                intent.setAction("net.ia.iawriter.POST");
                // Plain text keeps the full file name with its extension, unlike the Word and HTML
                // exports.
                intent.putExtra("net.ia.iawriter.NAME", (mFile != null) ? mFile.getName() : activity.getResources().getString(R.string.export_title));
                PlainTextExportService.CONTENT_TEXT = text;
                activity.startService(intent);
                break;
            case R.id.export_html_item:
                intent = new Intent(activity, HtmlExportService.class);
                intent.setAction("net.ia.iawriter.POST");
                // The HTML export uses the application's current preview template.
                intent.putExtra("net.ia.iawriter.TEMPLATE_ID", application.getPreviewTemplate());
                intent.putExtra("net.ia.iawriter.NAME", (mFile != null) ? mFile.getNameWithoutExtension() : activity.getResources().getString(R.string.export_title));
                HtmlExportService.CONTENT_TEXT = text;
                activity.startService(intent);
                break;
            case R.id.export_pdf_item:
                // PDF export is passed to a separate async task with the resolved text rather than
                // to a service.
                new PdfExportAsyncTask(application, activity, text).execute();
                break;
            default:
                break;
        }
    }
}
