/*
 * Shows a folder picker over the target file system and, once the user confirms, moves or copies a
 * list of files into the folder being browsed. Folder listings load on an AsyncTask each time the
 * dialog starts or a row is tapped, and only one load runs at a time. Pressing OK first checks in
 * parallel which targets already exist and asks about each clash in its own confirmation dialog.
 * The free targets and the confirmed clashes then go to a thread pool that moves or copies each
 * entry and reports per-file errors. Static mActivity and optionActionFile are shared by all
 * instances, and the progress dialog opened before the work is closed by whichever path ends last.
 */
package net.ia.iawriter.x.filelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.DocumentsFs;
import net.ia.iawriter.x.filesystem.DriveFs;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.filesystem.FsCacheWrapper;
import net.ia.iawriter.x.utilities.BackupHelper;

public class MoveDialog extends DialogFragment
        implements View.OnClickListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateDialog.
     */
    private static final String TITLE_KEY = "title_key";
    private static final String SOURCE_FILE_SYSTEM_KEY = "source_file_system_key";
    private static final String SOURCE_DIRECTORY_KEY = "source_directory_key";
    private static final String TARGET_FILE_SYSTEM_KEY = "target_file_system_key";
    private static final String CURRENT_DIRECTORY_KEY = "current_directory_key";
    /**
     * Static, so every instance shares it; the list factory sets it and onCreateDialog overwrites
     * it with the host activity. Worker threads post all UI work through it.
     */
    public static Activity mActivity;
    /**
     * Values for optionActionFile. The progress and result messages use the move wording only for
     * actionMoveFile and the copy wording otherwise.
     */
    public static final int actionMoveFile = 1;
    public static final int actionCopyFile = 2;
    /**
     * Static and not written to the Bundle, so it survives a configuration change only while the
     * process lives, and a later newInstance call changes it for every open instance.
     */
    private static int optionActionFile;
    /**
     * Key for the selected file list; its text does not match the constant's name.
     */
    private static final String FILES_KEY = "file_name_key";
    public String mTitle;
    public String mSourceFileSystem;
    public String mSourceDirectory;
    public String mTargetFileSystem;
    /**
     * Folder being browsed in the target file system; it starts as targetDirectory, changes in
     * onClick, and is the destination when OK is pressed.
     */
    public String mCurrentDirectory;
    private FileManager mFileManager;
    /**
     * Backing list handed to mAdapter; AsyncLoader refills this same list in place rather than
     * replacing it.
     */
    private ArrayList<FileInfo> mFiles;
    private DirectoryListAdapter mAdapter;
    /**
     * Non-null while a listing load is in flight; fileListChanged checks it to avoid starting a
     * second load.
     */
    private AsyncLoader mLoader;
    private View mView;
    /**
     * Target file system resolved in onCreateDialog; AsyncLoader lists folders from it.
     */
    private FileSystem mFileSystem;
    private WriterApplication mApplication;
    private TextView mDirectoryDisplay;
    /**
     * Files picked for the action. The first entry supplies the source fields, and the move result
     * handler searches it for the open document.
     */
    private List<FileInfo> files;
    /**
     * Fragment found in fragment_container; it is told after each successful move.
     */
    public OnMovedListener mOnMovedListener;
    /**
     * Indeterminate progress dialog opened before the work starts; every later use of it is posted
     * to the UI thread.
     */
    private ProgressDialog mProgressDialog = null;


    /**
     * Copies the given values into the fields. It leaves files, the static action and the static
     * activity untouched, so those keep whatever values they already had.
     */
    public static MoveDialog newInstance(String title, String sourceFileSystem, String sourceDirectory, String name, String targetFileSystem, String targetDirectory) {
        MoveDialog dialog = new MoveDialog();

        dialog.mTitle = title;
        dialog.mSourceFileSystem = sourceFileSystem;
        dialog.mSourceDirectory = sourceDirectory;
        dialog.mTargetFileSystem = targetFileSystem;
        dialog.mCurrentDirectory = targetDirectory;

        return dialog;
    }

    /**
     * Source directory and file system are taken from the first file only. With an empty list,
     * title and directories stay null and only files and the statics are set.
     */
    public static MoveDialog newInstance(String title, List<FileInfo> files, String targetFileSystem, String targetDirectory, int optionAction, Activity activity) {
        MoveDialog dialog = new MoveDialog();
        dialog.files = files;
        // Both statics change for every MoveDialog, not just the one returned.
        optionActionFile = optionAction;
        MoveDialog.mActivity = activity;
        if (files.size() > 0) {
            FileInfo firstFile = files.get(0);
            dialog.mTitle = title;
            dialog.mSourceDirectory = firstFile.getDirectory();
            dialog.mSourceFileSystem = firstFile.getFileSystem();
            dialog.mTargetFileSystem = targetFileSystem;
            dialog.mCurrentDirectory = targetDirectory;
        }

        return dialog;
    }

    // for configuration change
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each field goes under its own key so onCreateDialog can restore the dialog after
        // recreation.
        outState.putString(TITLE_KEY, mTitle);
        outState.putString(SOURCE_FILE_SYSTEM_KEY, mSourceFileSystem);
        outState.putString(SOURCE_DIRECTORY_KEY, mSourceDirectory);
        outState.putString(TARGET_FILE_SYSTEM_KEY, mTargetFileSystem);
        outState.putString(CURRENT_DIRECTORY_KEY, mCurrentDirectory);
        // This compiles only because FileInfo is Parcelable. The list itself is read back in
        // onCreateDialog.
        outState.putParcelableArrayList(FILES_KEY, new ArrayList<Parcelable>(files));
        super.onSaveInstanceState(outState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a FileListActivity, and the fragment in fragment_container must
        // implement OnMovedListener; otherwise these casts throw ClassCastException.
        FileListActivity activity = (FileListActivity) getActivity();
        mActivity = activity;

        Fragment newFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        mOnMovedListener = (OnMovedListener) newFragment;

        // A null Bundle means first creation, where the fields already hold the newInstance
        // values; after recreation they are read back, including the file list.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(TITLE_KEY);
            mSourceFileSystem = savedInstanceState.getString(SOURCE_FILE_SYSTEM_KEY);
            mSourceDirectory = savedInstanceState.getString(SOURCE_DIRECTORY_KEY);
            mTargetFileSystem = savedInstanceState.getString(TARGET_FILE_SYSTEM_KEY);
            mCurrentDirectory = savedInstanceState.getString(CURRENT_DIRECTORY_KEY);
            files = savedInstanceState.getParcelableArrayList(FILES_KEY);
        }


        mApplication = (WriterApplication) activity.getApplication();
        mFileManager = mApplication.mFileManager;
        // Browsing and listing both use the target file system, not the source.
        mFileSystem = mFileManager.getFs(mTargetFileSystem);



        // Starts empty; the first load comes from onStart.
        mFiles = new ArrayList<FileInfo>();


        mView = activity.getLayoutInflater().inflate(R.layout.dialog_directory_select, null);
        mDirectoryDisplay = mView.findViewById(R.id.directory);
        mDirectoryDisplay.setText(mCurrentDirectory);
        // mFiles is the same list the adapter shows, so refilling it and calling
        // notifyDataSetChanged updates the rows.
        mAdapter = new DirectoryListAdapter(activity, this, mFiles);
        ListView lv = mView.findViewById(R.id.directory_list);
        lv.setAdapter(mAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The DialogTitle style spans the whole title text.
        Spannable titleText = new SpannableString(mTitle);
        titleText.setSpan(
                new TextAppearanceSpan(activity, R.style.DialogTitle),
                0, titleText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setView(mView).setTitle(titleText);

        // The OK action reads mCurrentDirectory when tapped, so it targets the folder the user
        // browsed to, not the one passed to newInstance.
        builder.setPositiveButton(activity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                eventButtonMoveOrCopyFile(files, mTargetFileSystem, mCurrentDirectory, optionActionFile);
            }
        });


        // moveCancel has an empty body, so Cancel only closes the dialog through the builder's
        // default behaviour.
        builder.setNegativeButton(activity.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                moveCancel();
            }
        });

        Dialog dialog = builder.create();

        return dialog;
    }

    /**
     * Loads the listing every time the dialog becomes visible, including after recreation.
     */
    public void onStart() {
        super.onStart();
        fileListChanged();
    }

    public void moveCancel() {

    }

    /**
     * Rows carry a DirectoryListAdapter.ViewHolder tag. A row whose directory is ".." goes up one
     * level and any other row opens its own directory.
     */
    public void onClick(View v) {
        DirectoryListAdapter.ViewHolder holder = (DirectoryListAdapter.ViewHolder) v.getTag();

        if (holder.mFile.getDirectory().equals("..")) {
            // Cuts at the last slash, so "/notes/drafts" becomes "/notes" and "/notes" becomes "",
            // which falls back to "/". The path must contain a slash, or substring gets -1 and
            // throws.
            String loc = mCurrentDirectory.substring(0, mCurrentDirectory.lastIndexOf("/"));
            if (loc.length() > 0) {
                mCurrentDirectory = loc;
            } else {
                mCurrentDirectory = "/";
            }
        } else {
            mCurrentDirectory = holder.mFile.getDirectory();
        }

        mDirectoryDisplay.setText(mCurrentDirectory);
        fileListChanged();
    }

    /**
     * Starts a load only when none is running; the task clears mLoader when it ends.
     */
    private void fileListChanged() {
        if (mLoader == null) {
            mLoader = new AsyncLoader();
            mLoader.execute();
        }
    }

    /**
     * Lists the current target folder on a background thread and applies the result to mFiles and
     * the status views on the UI thread.
     */
    private class AsyncLoader extends AsyncTask<Void, Void, ArrayList<FileInfo>> {

        protected void onPreExecute() {
        }


        protected ArrayList<FileInfo> doInBackground(Void... nothing) {
            // mCurrentDirectory is read when the task runs, not when it is created.
            FileInfo newFile = new FileInfo(mTargetFileSystem, mCurrentDirectory);

            return mFileSystem.directoryList(newFile);
        }

        protected void onPostExecute(ArrayList<FileInfo> result) {
            // A null result means the listing failed: fs_error is shown and no_directories hidden.
            // Otherwise the sorted entries are shown, and no_directories appears only when the
            // list is empty.
            if (result != null) {
                mFiles.clear();
                mFiles.addAll(result);
                // Sorted with FileInfo.compareToIgnoreCase, so case does not affect the order.
                Collections.sort(mFiles, new Comparator<FileInfo>() {
                    public int compare(FileInfo i1, FileInfo i2) {
                        return i1.compareToIgnoreCase(i2);
                    }
                });

                mAdapter.notifyDataSetChanged();

                mView.findViewById(R.id.fs_error).setVisibility(View.GONE);
                if (mFiles.size() == 0) {
                    mView.findViewById(R.id.no_directories).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.no_directories).setVisibility(View.GONE);
                }
            } else {
                mFiles.clear();
                mView.findViewById(R.id.fs_error).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.no_directories).setVisibility(View.GONE);
            }

            // Clearing the reference lets the next fileListChanged start a new load.
            mLoader = null;
        }

        /**
         * A cancelled load also clears mLoader so later loads are not blocked.
         */
        protected void onCancelled(ArrayList<FileInfo> result) {
            mLoader = null;
        }
    }

    /**
     * Runs on the UI thread from the OK button. It shows the progress dialog, then on one
     * background thread checks with a two-thread pool whether each target exists, and hands the
     * two groups to moveOrCopyFile.
     */
    public void eventButtonMoveOrCopyFile(List<FileInfo> oldFiles, String targetSystem, String targetDirectory, int optionActionFile) {
        if (oldFiles.size() > 0) {
            String fileSystem = oldFiles.get(0).getFileSystem();
            String directory = oldFiles.get(0).getDirectory();
            // Only the first file's location is compared. Moving from "/notes" to "/notes" on the
            // same file system just shows the nothing_to_move toast and does no work.
            if (fileSystem.equals(targetSystem) && directory.equals(targetDirectory)) {
                mApplication.toast(R.string.nothing_to_move, Toast.LENGTH_SHORT);
            } else {
                // The last argument makes the progress dialog indeterminate, and its text is
                // "moving" or "copying" followed by "...".
                mActivity.runOnUiThread(() -> mProgressDialog =
                        ProgressDialog.show(mActivity, "", mActivity.getString(optionActionFile == actionMoveFile ? R.string.moving : R.string.copying) + "..."
                                , true));

                // The outer single thread holds the blocking invokeAll, so the UI thread never
                // waits on the checks. Calling shutdown right after submitting lets that thread
                // end once its one task finishes.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                ExecutorService workerService = Executors.newFixedThreadPool(2);
                // Synchronized because two worker threads add to these lists at once; entries
                // appear in the order the checks finish, not in selection order.
                List<FileInfo> listFileExist = Collections.synchronizedList(new ArrayList<FileInfo>());
                List<FileInfo> listFileNotExist = Collections.synchronizedList(new ArrayList<FileInfo>());
                executorService.execute(() -> {
                    List<Callable<Void>> callables = new ArrayList<>();
                    for (FileInfo oldFile : oldFiles) {
                        callables.add(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                FileInfo newFile;
                                // A directory's target is a folder FileInfo whose path is the name
                                // placed inside targetDirectory. A file's target is the name
                                // inside targetDirectory.
                                if (oldFile.isDirectory()) {
                                    newFile = new FileInfo(targetSystem, new FileInfo(targetSystem, targetDirectory, oldFile.getName()).getPath());
                                } else {
                                    newFile = new FileInfo(targetSystem, targetDirectory, oldFile.getName());
                                }
                                FileSystem fileSystem = mFileManager.getFs(newFile.getFileSystem());
                                if (fileSystem.exists(newFile)) {
                                    listFileExist.add(oldFile);
                                } else {
                                    listFileNotExist.add(oldFile);
                                }
                                return null;
                            }
                        });
                    }

                    try {
                        // invokeAll blocks until every check has finished. A check that throws is
                        // reported for its file, which lands in neither list and is skipped.
                        List<Future<Void>> futures = workerService.invokeAll(callables);
                        // invokeAll returns futures in the order of callables, which follows
                        // oldFiles, so index i names the right file. The false flag means these
                        // error toasts never close the progress dialog.
                        for (int i = 0; i < futures.size(); i++) {
                            try {
                                futures.get(i).get();
                            } catch (ExecutionException e) {
                                showFalseResultToast(false, oldFiles.get(i).getName());
                            }
                        }

                        // When every check threw, nothing is left to do, so only the progress
                        // dialog is closed.
                        if (listFileExist.isEmpty() && listFileNotExist.isEmpty()) {
                            mActivity.runOnUiThread(() -> mProgressDialog.cancel());
                        } else {
                            moveOrCopyFile(listFileExist, listFileNotExist, targetSystem, targetDirectory, optionActionFile);
                        }
                    } catch (InterruptedException e) {
                        Toast toast = Toast.makeText(mActivity, optionActionFile == actionMoveFile ? R.string.move_error_timout : R.string.copy_error_timout, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        mProgressDialog.cancel();
                    } finally {
                        // The worker pool is shut down on both the success and the interrupted
                        // path.
                        workerService.shutdown();
                    }
                });
                executorService.shutdown();
            }
        } else {
            mApplication.toast(R.string.nothing_to_move, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Called from the background checking thread. allCopyFiles starts with the free targets in
     * their listed order, and each clash the user confirms is appended when its dialog is
     * dismissed.
     */
    private void moveOrCopyFile(List<FileInfo> oldFilesExist, List<FileInfo> oldFilesNotExist, String targetSystem, String targetDirectory, int optionActionFile) {
        List<FileInfo> allCopyFiles = new ArrayList<>(oldFilesNotExist);
        for (int i = 0; i < oldFilesExist.size(); i++) {
            // One-element array so the button listener can set a flag that the dismiss listener
            // later reads.
            boolean[] isOKRename = {false};
            FileInfo newFile;
            if (oldFilesExist.get(i).isDirectory()) {
                newFile = new FileInfo(targetSystem, new FileInfo(targetSystem, targetDirectory, oldFilesExist.get(i).getName()).getPath());
            } else {
                newFile = new FileInfo(targetSystem, targetDirectory, oldFilesExist.get(i).getName());
            }
            if (!oldFilesExist.get(i).isDirectory()) {
                newFile.isDirectory();
            }

            // Message text depends on the action and names the clashing target by its display
            // name.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mActivity);
            if (optionActionFile == actionMoveFile) {
                builder.setMessage(
                        mActivity.getResources().getString(R.string.move_file_exist_dialog_text, newFile.getDisplayName()));
            } else if (optionActionFile == actionCopyFile) {
                builder.setMessage(
                        mActivity.getResources().getString(R.string.copy_file_exist_dialog_text, newFile.getDisplayName()));
            }
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isOKRename[0] = true;
                }
            });
            // Cancel, and any dismissal without OK, leaves the flag false, so that clash is
            // skipped.
            builder.setNegativeButton(R.string.button_cancel, null);
            // Copy of the loop index, since the lambda needs an effectively final value.
            int finalI = i;
            // The dialogs stack up, so the one for index 0 is dismissed last and starts the work
            builder.setOnDismissListener(dialogInterface -> {
                if (isOKRename[0]) {
                    allCopyFiles.add(oldFilesExist.get(finalI));
                }
                if (finalI == 0) {
                    // If the user declined every clash and there were no free targets, only the
                    // progress dialog is closed.
                    if (allCopyFiles.isEmpty()) {
                        mProgressDialog.cancel();
                    } else {
                        handleMoveOrCopyFile(allCopyFiles, oldFilesExist, oldFilesNotExist.size(), targetSystem, targetDirectory);
                    }
                }
            });
            // The builder is filled on the background thread, but show must run on the UI thread.
            mActivity.runOnUiThread(() -> builder.show());
        }
        // With no clashes, no dialog will trigger the work, so it starts here at once;
        // handleMoveOrCopyFile only queues tasks and returns.
        if (oldFilesExist.isEmpty()) {
            handleMoveOrCopyFile(allCopyFiles, oldFilesExist, oldFilesNotExist.size(), targetSystem, targetDirectory);
        }
    }

    /**
     * Queues one task per entry on a three-thread pool. Each task updates the progress text, moves
     * or copies its entry, and posts a success or error result. Tasks can finish in any order, so
     * the progress text can show, for example, "3 of 5" before "2 of 5".
     */
    private void handleMoveOrCopyFile(List<FileInfo> allCopyFiles, List<FileInfo> oldFilesExist, int oldFilesNotExistLength, String targetSystem, String targetDirectory) {
        // Every task path increments this exactly once, whether it returns early or reaches the
        // end, so the task that brings it to allCopyFiles.size() is the last one and closes the
        // progress dialog.
        AtomicInteger finished = new AtomicInteger();

        ExecutorService executorService = Executors.newFixedThreadPool(3);
        for (int i = 0; i < allCopyFiles.size(); i++) {
            final int indexFinal = i;
            executorService.execute(() -> {
                // One-element array that carries the outcome from the worker into the posted UI
                // runnable.
                boolean[] result = {false};
                String waitMsg = optionActionFile == actionMoveFile ? mActivity.getString(R.string.number_of_files_moving, (indexFinal + 1), allCopyFiles.size())
                        : mActivity.getString(R.string.number_of_files_copying, (indexFinal + 1), allCopyFiles.size());
                mActivity.runOnUiThread(() -> mProgressDialog.setMessage(waitMsg));
                // Entries from oldFilesNotExistLength onward are the clashes the user confirmed.
                // With 2 free targets and 1 confirmed, index 2 is a clash and maps to
                // oldFilesExist index 0. This branch loads the content and saves it as a numbered
                // copy beside the existing target, so even in move mode the source is left in
                // place.
                if (indexFinal >= oldFilesNotExistLength && !oldFilesExist.isEmpty()) {
                    FileInfo newFile;
                    // In this branch a directory is saved straight into targetDirectory, while a
                    // file keeps its name inside it.
                    if (allCopyFiles.get(indexFinal).isDirectory()) {
                        newFile = new FileInfo(targetSystem, targetDirectory);
                    } else {
                        newFile = new FileInfo(targetSystem, targetDirectory, allCopyFiles.get(indexFinal).getName());
                    }
                    // Subtracting the free-target count gives the clash's position in
                    // oldFilesExist: with 2 free targets, index 2 maps to 0.
                    FileSystem sourceFs = mFileManager.getFs(oldFilesExist.get(indexFinal - oldFilesNotExistLength).getFileSystem());
                    FileSystem targetFs = mFileManager.getFs(newFile.getFileSystem());
                    String content = sourceFs.load(allCopyFiles.get(indexFinal));
                    if (content != null) {
                        // A cache wrapper around DriveFs saves through copyFileToDrive,
                        // DocumentsFs through saveExistFile, and any other file system through
                        // save.
                        if (targetFs instanceof FsCacheWrapper) {
                            FsCacheWrapper wrapper = (FsCacheWrapper) targetFs;
                            if (wrapper.getFs() instanceof DriveFs) {
                                result[0] = ((DriveFs) wrapper.getFs()).copyFileToDrive(newFile, content);
                            } else {
                                result[0] = targetFs.save(newFile, content);
                            }
                        } else if (targetFs instanceof DocumentsFs) {
                            result[0] = ((DocumentsFs) targetFs).saveExistFile(newFile, content);
                        } else {
                            result[0] = targetFs.save(newFile, content);
                        }
                    } else {
                        // A null load counts as a failed entry: the error toast is shown and the
                        // task stops without posting a result.
                        showFalseResultToast(finished.incrementAndGet() == allCopyFiles.size(), allCopyFiles.get(indexFinal).getName());
                        return;
                    }
                } else {
                    // Free targets on the same file system are moved or copied natively; across
                    // file systems only plain files are copied, as text.
                    FileInfo newFile;
                    if (allCopyFiles.get(indexFinal).isDirectory()) {
                        newFile = new FileInfo(targetSystem, targetDirectory);
                    } else {
                        newFile = new FileInfo(targetSystem, targetDirectory, allCopyFiles.get(indexFinal).getName());
                    }
                    if (allCopyFiles.get(indexFinal).getFileSystem().equals(newFile.getFileSystem())) {
                        if (allCopyFiles.get(indexFinal).isDirectory()) {
                            if (newFile.isDirectory()) {
                                // Adds the folder's name to the target folder, so target "/a" with
                                // folder "b" becomes "/a/b", and target "/" becomes "/b".
                                if (newFile.getDirectory().endsWith("/")) {
                                    newFile.setDirectory(newFile.getDirectory() + allCopyFiles.get(indexFinal).getName());
                                } else {
                                    newFile.setDirectory(newFile.getDirectory() + "/" + allCopyFiles.get(indexFinal).getName());
                                }
                            } else {
                                showFalseResultToast(finished.incrementAndGet() == allCopyFiles.size(), allCopyFiles.get(indexFinal).getName());
                                return;
                            }
                        }
                        FileSystem fileSystem = mFileManager.getFs(allCopyFiles.get(indexFinal).getFileSystem());
                        // The && short-circuits, so move is never called when the target already
                        // exists, and that case counts as a failure.
                        boolean moved = !fileSystem.exists(newFile) && fileSystem.move(allCopyFiles.get(indexFinal), newFile);
                        result[0] = moved;
                        if (moved) {
                            // Only a successful move updates the backup records to the new
                            // location.
                            BackupHelper.updateFileDirectoryInfo(allCopyFiles.get(indexFinal), newFile);
                        }
                    } else {
                        // Folders cannot cross file systems here, so they fail at once.
                        if (allCopyFiles.get(indexFinal).isDirectory() || newFile.isDirectory()) {
                            showFalseResultToast(finished.incrementAndGet() == allCopyFiles.size(), allCopyFiles.get(indexFinal).getName());
                            return;
                        }

                        FileSystem sourceFs = mFileManager.getFs(allCopyFiles.get(indexFinal).getFileSystem());
                        FileSystem targetFs = mFileManager.getFs(newFile.getFileSystem());
                        // Content is loaded as a String and saved under the same name on the
                        // target file system; the source is not deleted in this branch.
                        String content = sourceFs.load(allCopyFiles.get(indexFinal));
                        if (content != null) {
                            result[0] = targetFs.save(newFile, content);
                        } else {
                            showFalseResultToast(finished.incrementAndGet() == allCopyFiles.size(), allCopyFiles.get(indexFinal).getName());
                            return;
                        }
                    }
                }

                // Worked out on the worker thread before posting, so each task's flag is fixed
                // when its runnable runs.
                boolean isLast = finished.incrementAndGet() == allCopyFiles.size();
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After a successful move, any selected file equal to the open
                            // document, revision aside, becomes the current file. The listener
                            // fires once per successful entry, so a batch can trigger it several
                            // times.
                            if (optionActionFile == actionMoveFile && result[0]) {
                                FileInfo fiCurrent = mFileManager.getFile();
                                for (FileInfo f : files) {
                                    if (f.equalsIgnoreRevision(fiCurrent)) {
                                        if (f.equalsIgnoreRevision(fiCurrent)) {
                                            mFileManager.setFile(f);
                                        }
                                    }
                                }
                                mOnMovedListener.onMoved();
                            }

                            if (result[0]) {
                                // The completion toast and closing the progress dialog belong to
                                // the last task to finish.
                                if (isLast) {
                                    String result = optionActionFile == actionMoveFile ? mActivity.getString(R.string.move_completed, allCopyFiles.size())
                                            : mActivity.getString(R.string.copy_completed, allCopyFiles.size());
                                    Toast toast = Toast.makeText(mActivity, result, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    mProgressDialog.cancel();
                                }
                            } else {
                                String errorMsg = mActivity.getString(optionActionFile == actionMoveFile ? R.string.move_error_file_name : R.string.copy_error_file_name, allCopyFiles.get(indexFinal).getName());
                                Toast toast = Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                if (isLast) {
                                    mProgressDialog.cancel();
                                }
                            }
                        }
                    });
                }
            });
        }
        executorService.shutdown();
    }

    /**
     * Shows the per-file error toast. Only the last task to finish closes the progress dialog.
     */
    private void showFalseResultToast(boolean isLast, String fileName) {
        // Callers run on worker threads, so the toast and the cancel are posted to the UI thread.
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                String result = mActivity.getString(optionActionFile == actionMoveFile ? R.string.move_error_file_name : R.string.copy_error_file_name, fileName);
                Toast toast = Toast.makeText(mActivity, result, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                if (isLast) {
                    mProgressDialog.cancel();
                }
            });
        }
    }

    /**
     * Runs exists on its own thread and waits at most 4000 ms. When the target system id is
     * "drive" it first sleeps 1000 ms, which leaves 3000 ms for the check.
     */
    private boolean isFileExistsAsync(FileInfo newFile, String targetSystem) {
        boolean[] exits = {false};

        ExecutorService executorService = Executors.newSingleThreadExecutor();

        Future<Boolean> future;

        if (targetSystem.equals("drive")) {
            future = executorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Interrupting the sleep marks the CHECK_FILE_EXIST preference false, but
                        // the existence check still runs.
                        mApplication.mSharedPref.edit().putBoolean("CHECK_FILE_EXIST", false).apply();
                    }
                    FileSystem fileSystem = mFileManager.getFs(newFile.getFileSystem());
                    exits[0] = fileSystem.exists(newFile);
                    return exits[0];
                }
            });
        } else {
            future = executorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    FileSystem fileSystem = mFileManager.getFs(newFile.getFileSystem());
                    exits[0] = fileSystem.exists(newFile);
                    return exits[0];
                }
            });
        }
        try {
            // On timeout, interruption or any error the CHECK_FILE_EXIST preference is set to
            // false, and the method returns whatever exits holds, which is false unless the check
            // already finished.
            future.get(4000L, TimeUnit.MILLISECONDS);
        } catch (RuntimeException | InterruptedException | TimeoutException | ExecutionException e) {
            mApplication.mSharedPref.edit().putBoolean("CHECK_FILE_EXIST", false).apply();
        }
        // shutdown does not interrupt a check that is still running; that check may still write
        // exits after this method returns.
        executorService.shutdown();
        return exits[0];
    }

    /**
     * Shows one toast for a whole batch from a single success flag. A successful move also points
     * the file manager at the moved document and notifies the listener.
     */
    private void handleShowAlertDoActionFileExists(Boolean result) {
        if (optionActionFile == actionMoveFile) {
            if (result) {
                FileInfo fiCurrent = mFileManager.getFile();
                for (FileInfo f : files) {
                    if (f.equalsIgnoreRevision(fiCurrent)) {
                        if (f.equalsIgnoreRevision(fiCurrent)) {
                            mFileManager.setFile(f);
                        }
                    }
                }
                mApplication.toast(R.string.file_moved, Toast.LENGTH_SHORT);
                mOnMovedListener.onMoved();
            } else {
                mApplication.toast(R.string.move_error, Toast.LENGTH_SHORT);
            }
        } else if (optionActionFile == actionCopyFile) {
            if (result) {
                mApplication.toast(R.string.copy_success, Toast.LENGTH_SHORT);
            } else {
                mApplication.toast(R.string.copy_error, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Works through oldFiles in order on a background thread and reports one overall result.
     * oldFiles, targetSystem and targetDirectory must be set before execute.
     */
    private class AsyncMoveOrCopy extends AsyncTask<Void, Void, Boolean> {
        List<FileInfo> oldFiles;
        String targetSystem;
        String targetDirectory;

        protected void onPreExecute() {
        }

        protected Boolean doInBackground(Void... nothing) {
            for (FileInfo f : oldFiles) {
                FileInfo newFile;
                if (f.isDirectory()) {
                    newFile = new FileInfo(targetSystem, targetDirectory);
                } else {
                    newFile = new FileInfo(targetSystem, targetDirectory, f.getName());
                }

                // Stops at the first failure, and entries already moved or copied stay where they
                // are.
                if (!moveOrCopy(f, newFile)) {
                    return false;
                }

            }
            return true;
        }

        protected void onPostExecute(Boolean success) {
            handleShowAlertDoActionFileExists(success);
        }

        /**
         * Same file system: a folder is placed inside the target folder, and the move happens only
         * when the target does not exist yet. Different file systems: only plain files are copied,
         * by loading their text and saving it. A null load or a folder counts as failure.
         */
        private boolean moveOrCopy(FileInfo oldFile, FileInfo newFile) {
            boolean result = false;
            if (oldFile.getFileSystem().equals(newFile.getFileSystem())) {

                if (oldFile.isDirectory()) {
                    if (!newFile.isDirectory()) {
                        return result;
                    } else {
                        if (newFile.getDirectory().endsWith("/")) {
                            newFile.setDirectory(newFile.getDirectory() + oldFile.getName());
                        } else {
                            newFile.setDirectory(newFile.getDirectory() + "/" + oldFile.getName());
                        }
                    }
                }

                FileSystem fileSystem = mFileManager.getFs(oldFile.getFileSystem());
                result = !fileSystem.exists(newFile) && fileSystem.move(oldFile, newFile);
            } else {
                if (oldFile.isDirectory() || newFile.isDirectory()) {
                    return result;
                }

                FileSystem sourceFs = mFileManager.getFs(oldFile.getFileSystem());
                FileSystem targetFs = mFileManager.getFs(newFile.getFileSystem());
                String content = sourceFs.load(oldFile);
                if (content != null) {
                    result = targetFs.save(newFile, content);
                } else {
                    return result;
                }
            }
            return result;
        }
    }

    /**
     * Implemented by the fragment in fragment_container. onMoved is called on the UI thread after
     * each successful move.
     */
    interface OnMovedListener {

        void onMoved();

    }
}
