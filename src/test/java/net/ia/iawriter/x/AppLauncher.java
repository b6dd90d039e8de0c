package net.ia.iawriter.x;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.editor.WriterEditText;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.filelist.viewholders.NormalViewHolder;
import net.ia.iawriter.x.preferences.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Starts the app as a device does: the Application from the manifest is already made by
 * Robolectric, then the launcher activity that the manifest names is built and resumed. Like a
 * device's package manager, it keeps when the app was installed and last updated (now, unless a
 * test said otherwise with {@link #installed}). It also holds the steps the job tests share: the
 * services run as the system runs them, the library's lists, menus and dialogs, the editor and
 * the settings reached from the start.
 */
public final class AppLauncher {

    /** The launcher activity that {@link #openDocument} started last. */
    public static ActivityController<FileListActivity> library;

    private AppLauncher() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (packageInfo().firstInstallTime == 0L) {
            installed(System.currentTimeMillis(), System.currentTimeMillis());
        }
        try {
            Class<T> activityClass = (Class<T>) Class.forName(launch.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, launch).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores, as BillingManager does on the app's first run, that the trial began that many days ago. */
    public static void trialBeganDaysAgo(int days) {
        RuntimeEnvironment.getApplication().getSharedPreferences("BILLING", Context.MODE_PRIVATE).edit()
                .putBoolean("INSTALL_FIRST", false).putLong("INSTALLED", System.currentTimeMillis() / 1000L - days * 24 * 3600L).commit();
    }

    /** Sets when the app was first installed and last updated, in milliseconds, as a device keeps it. */
    public static void installed(long firstInstallTime, long lastUpdateTime) {
        packageInfo().firstInstallTime = firstInstallTime;
        packageInfo().lastUpdateTime = lastUpdateTime;
    }

    private static PackageInfo packageInfo() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    /**
     * Runs what is posted to the main thread until it and AsyncTask's pool are quiet, so that
     * background work can post back (at most about five seconds).
     */
    public static void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Quiet three times running, as a task may be on its way from the serial queue to the pool.
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            if (quiet == 3) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The texts of the TextViews (buttons included) under the view that are shown on screen, in
     * layout order: views that are not VISIBLE, or attached and laid out wholly outside the window
     * (a hidden bottom sheet), are left out.
     */
    public static List<String> texts(View view) {
        View root = view.getRootView();
        if (root.isLayoutRequested() && root.getWidth() > 0) {
            // Lays the window out as its next frame would, so that views just shown have a place.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        }
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE
                || view.isAttachedToWindow() && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Clicks the item with this title in the newest popup window's list (a popup menu's items). */
    public static void clickPopupItem(String title) {
        clickPopupItem(item -> title.contentEquals(item.getTitle()), title);
    }

    /** Taps the item with this id in the newest popup menu, opening its submenu first; gives the item. */
    public static MenuItem clickPopupItem(int id) {
        return clickPopupItem(item -> item.getItemId() == id, "id " + id);
    }

    private static MenuItem clickPopupItem(Predicate<MenuItem> wanted, String what) {
        ListView list = popupList();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            MenuItem item = (MenuItem) list.getItemAtPosition(i);
            if (item != null && (wanted.test(item) || item.hasSubMenu() && holds(item.getSubMenu(), wanted))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return wanted.test(item) ? item : clickPopupItem(wanted, what);
            }
        }
        throw new AssertionError("No popup item " + what);
    }

    private static boolean holds(Menu menu, Predicate<MenuItem> wanted) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (wanted.test(item) || item.hasSubMenu() && holds(item.getSubMenu(), wanted)) {
                return true;
            }
        }
        return false;
    }

    /** The list in the newest window, a popup's (null if it has none). */
    public static ListView popupList() {
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        return findList(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Taps the first row of the list whose texts include the text. */
    public static void clickRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No row " + text + " in " + texts(list));
    }

    /** Taps the view under the root that shows the text (a button, say). */
    public static void clickText(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("No " + text + " in " + texts(root));
        }
        found.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialogs showing now, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** Draws the activity's window, and the dialogs showing over it dimmed and centred, into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(153, 0, 0, 0));
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Launches the app with the given documents (names and texts, in turns) in Documents, taps the
     * Documents row and the first document's row, and lets the editor load it through the file
     * service.
     */
    public static ActivityController<EditorActivity> openDocument(String... namesAndTexts) throws IOException {
        File documents = RuntimeEnvironment.getApplication().getFilesDir();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Files.write(new File(documents, namesAndTexts[i]).toPath(), namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        library = launch();
        ListView fileSystems = library.get().findViewById(R.id.fs_list);
        fileSystems.performItemClick(fileSystems.getChildAt(0), 0, 0);
        idle();
        String first = namesAndTexts[0];
        clickRow(library.get().findViewById(android.R.id.list), first.substring(0, first.lastIndexOf('.')));
        return editor(library.get());
    }

    /** Builds the editor that the activity started, and lets it load its document through the file service. */
    public static ActivityController<EditorActivity> editor(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, next).setup();
        runServices();
        return editor;
    }

    public static WriterEditText editorText(ActivityController<EditorActivity> editor) {
        return editor.get().findViewById(R.id.editor);
    }

    /**
     * Runs the intent services the app started, in order, as the system would: each request on
     * the service's own worker thread (off the main thread, where FsCacheWrapper.exists answers
     * true unchecked), at most 20 seconds each, and lets what they post run after each.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = ReflectionHelpers.loadClass(AppLauncher.class.getClassLoader(), started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService((Class<IntentService>) type, started).create().get();
                service.onStartCommand(started, 0, 1);
                CountDownLatch handled = new CountDownLatch(1);
                new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(handled::countDown);
                try {
                    if (!handled.await(20, TimeUnit.SECONDS)) {
                        throw new AssertionError(type.getSimpleName() + " did not finish in 20 seconds");
                    }
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                service.onDestroy();
            }
            idle();
        }
    }

    /** A check that {@link #eventually} retries. */
    public interface Check {
        void run() throws Exception;
    }

    /**
     * Retries the check, at most that many times, while the app's background work finishes. If
     * the clock goes on, the main thread's clock goes on with the time waited, so that work
     * posted for later runs too; if not, only what is due now runs.
     */
    public static void eventually(int tries, boolean clockGoesOn, Check check) throws Exception {
        for (int i = 0; ; i++) {
            if (clockGoesOn) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 200 : 30));
            }
            idle();
            try {
                check.run();
                return;
            } catch (AssertionError | Exception e) {
                if (i == tries) throw e;
            }
            Thread.sleep(30);
        }
    }

    /** The message of the dialog shown last. */
    public static String question() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers OK to the question the app asks last. */
    public static void confirm() {
        Object dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /** Goes back until the library's list of file systems shows. */
    public static void toLibrary(Activity activity) {
        while (activity.findViewById(R.id.fs_list) == null) {
            activity.onBackPressed();
            idle();
        }
    }

    /** The list of files the library shows. */
    public static RecyclerView fileList(FileListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(android.R.id.list);
    }

    /** The names the list of files shows, in order. */
    public static List<String> rows(FileListActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = fileList(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) ((NormalViewHolder) list.findViewHolderForAdapterPosition(i)).mFileName).getText().toString());
        }
        return names;
    }

    public static Menu toolbarMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks the toolbar's item with this id. */
    public static void select(Activity activity, int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbarMenu(activity).findItem(id));
        idle();
    }

    /** Long-presses the row and picks the action from the toolbar; gives the folder dialog it opens, if any. */
    public static AlertDialog fileAction(FileListActivity activity, int row, int action) {
        fileList(activity).getChildAt(row).performLongClick();
        idle();
        select(activity, action);
        activity.getFragmentManager().executePendingTransactions();
        idle();
        DialogFragment folders = (DialogFragment) activity.getFragmentManager().findFragmentByTag("directory_select_dialog");
        return folders == null ? null : (AlertDialog) folders.getDialog();
    }

    /** Long-presses the row and picks the item from the row's own menu. */
    public static void rowMenu(FileListActivity activity, int row, int item) {
        fileList(activity).getChildAt(row).performLongClick();
        idle();
        fileList(activity).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.forward_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** The toolbar's New folder item and the dialog it shows. */
    public static AlertDialog newFolderDialog(Activity activity) {
        select(activity, R.id.action_new_folder);
        activity.getFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("directory_name_dialog")).getDialog();
    }

    /** The folder names the move or copy dialog shows. */
    public static List<String> folders(AlertDialog move) {
        ListView folders = move.findViewById(R.id.directory_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getChildCount(); i++) {
            names.add(((TextView) folders.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    /** The editor's Settings item and the screen it starts. */
    public static ActivityController<SettingsActivity> openSettings(EditorActivity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idle();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        idle();
        return settings;
    }

    public static PreferenceFragment settingsFragment(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps the entry's row in the settings list, as a user does. */
    public static void clickPreference(Activity settings, String key) {
        clickPreference(settings, key, Preference.class);
    }

    /** Taps the row of the entry with this key, or of the first entry of this class. */
    public static void clickPreference(Activity settings, String key, Class<?> type) {
        ListView list = settingsFragment(settings).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (key == null ? type.isInstance(preference) : key.equals(preference.getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No row for " + key + " " + type);
    }
}
