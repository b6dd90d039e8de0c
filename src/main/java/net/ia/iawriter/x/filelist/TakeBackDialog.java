/*
 * Shows a dialog for picking a directory on one of the app's file systems; confirming it clears
 * the FileManager's current and loaded file, injects the collaboration text's content into the
 * application and hands that text to the saved listener. Browsing works by changing the
 * FileManager's current file system and current directory, then calling fileListChanged, which
 * refreshes the title and path labels and starts an AsyncLoader. The loader refills the list
 * shared with the DirectoryListAdapter. The dialog must come from newInstance, and its host
 * activity must be a FileListActivity.
 */
package net.ia.iawriter.x.filelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.firebase.CollaborationHelper;

public class TakeBackDialog extends DialogFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * The text and both listeners are set directly on fields rather than in an arguments Bundle,
     * so only the instance built here carries them.
     */
    public static TakeBackDialog newInstance(CollaborationHelper.FirebaseText firebaseText, OnSavedListener saveListener, OnCanceledListener cancelListener) {
        TakeBackDialog dialog =  new TakeBackDialog();
        dialog.mText = firebaseText;
        dialog.mOnSavedListener = saveListener;
        dialog.mOnCanceledListener = cancelListener;

        return dialog;
    }

    private FileManager mFileManager;

    private TextView mTitleTextView;
    private TextView mDirectoryView;

    private WriterApplication mApplication;

    public CollaborationHelper.FirebaseText mText;

    private View mDialogView;

    /**
     * The adapter is built with this exact list instance, so loads clear and refill it in place
     * instead of replacing it.
     */
    private ArrayList<FileInfo> mFiles;
    private DirectoryListAdapter mAdapter;

    private FileListActivity mActivity;

    /**
     * Non-null while a listing runs; fileListChanged starts a new load only when this is null, and
     * each completion path sets it back to null.
     */
    private AsyncLoader mLoader;

    private View mTitleView;

    public OnSavedListener mOnSavedListener;
    public OnCanceledListener mOnCanceledListener;

    @Override
    public void onPause() {
        super.onPause();
        // The dialog closes whenever the fragment pauses instead of staying open across it.
        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Casts the host, so any activity other than FileListActivity fails here with a
        // ClassCastException.
        mActivity = ((FileListActivity) getActivity());
        mApplication = (WriterApplication) mActivity.getApplication();
        mFileManager = mApplication.mFileManager;

        mFiles = new ArrayList<>();

        LayoutInflater inflater = mActivity.getLayoutInflater();
        mDialogView = inflater.inflate(R.layout.dialog_directory_select, null);

        mDirectoryView = mDialogView.findViewById(R.id.directory);
        mAdapter = new DirectoryListAdapter(mActivity, this, mFiles);
        ((ListView) mDialogView.findViewById(R.id.directory_list)).setAdapter(mAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setView(mDialogView)
                .setPositiveButton(mActivity.getText(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Both file references are cleared before the content is injected,
                                // and the listener then receives the same FirebaseText object.
                                mFileManager.setFile(null);
                                mFileManager.setLoadedFile(null);
                                mApplication.injectText(mText.content);
                                mOnSavedListener.onInjected(mText);
                            }
                        })
                .setNegativeButton(mActivity.getText(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                               mOnCanceledListener.onCanceled();
                            }
                        });

        AlertDialog dialog = builder.create();

        mTitleView = dialog.getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
        mTitleTextView = mTitleView.findViewById(R.id.alertTitle);
        // Clicks on the custom title reach onClick, which tells them apart from list rows by view
        // id and opens the file system menu.
        mTitleView.setOnClickListener(this);
        dialog.setCustomTitle(mTitleView);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first load happens here, after onCreateDialog has created the title and directory
        // views that fileListChanged writes to.
        fileListChanged();

    }



    @Override
    public void onClick(View v) {

        if (v.getId() == mTitleView.getId()) {
            PopupMenu menu = new PopupMenu(mActivity, v);
            menu.getMenuInflater().inflate(R.menu.select_fs_menu, menu.getMenu());

            Menu mainMenu = menu.getMenu();

            // Dropbox and Drive entries are offered only when that file system is both linked and
            // has synced.
            mainMenu.findItem(R.id.action_dropbox_fs).setVisible(
                    mFileManager.getFs("dropbox").isLinked() &&
                            mFileManager.getFs("dropbox").hasSynced());
            mainMenu.findItem(R.id.action_drive_fs).setVisible(
                    mFileManager.getFs("drive").isLinked() &&
                            mFileManager.getFs("drive").hasSynced());

            menu.setOnMenuItemClickListener(this);
            menu.show();
        } else {

            // Every other click comes from a list row, whose tag is the adapter's ViewHolder
            // carrying the row's FileInfo.
            DirectoryListAdapter.ViewHolder holder = (DirectoryListAdapter.ViewHolder) v.getTag();

            if (holder.mFile.getDirectory().equals("..")) {

                // Cuts at the last slash to reach the parent: "/notes/drafts" gives "/notes",
                // while "/notes" and "/" both give "", which is replaced with the root "/".
                String directory = mFileManager.getCurrentDirectory().substring(0, mFileManager.getCurrentDirectory().lastIndexOf("/"));

                if (directory.length() > 0) {
                    mFileManager.setCurrentDirectory(directory);
                } else {
                    mFileManager.setCurrentDirectory("/");
                }

            } else {
                mFileManager.setCurrentDirectory(holder.mFile.getDirectory());
            }

            fileListChanged();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_documents_fs:
                mFileManager.setFs("documents");
                break;

            case R.id.action_drive_fs:
                mFileManager.setFs("drive");
                break;

            case R.id.action_dropbox_fs:
                mFileManager.setFs("dropbox");
                break;

        }

        // Every file system choice restarts at the root, including a reselection of the current
        // one.
        mFileManager.setCurrentDirectory("/");

        fileListChanged();

        return true;
    }

    private void fileListChanged() {

        // The title names the current file system and is styled as a whole with the DialogTitle
        // appearance.
        String title = getString(R.string.save_to, mFileManager.getCurrentFs().getName());

        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new TextAppearanceSpan(mActivity, R.style.DialogTitle), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitleTextView.setText(spannableString);
        mDirectoryView.setText(mFileManager.getCurrentDirectory());

        // While a load is running, only the labels refresh; no second loader is started for the
        // new directory.
        if (mLoader == null) {
            mLoader = new AsyncLoader();
            mLoader.execute();
        }

    }

    private class AsyncLoader extends AsyncTask<Void, Void, ArrayList<FileInfo>> {
        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the background listing, so the old entries disappear at
            // once.
            mFiles.clear();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... voids) {

            // Reads the current file system and directory when the background work starts, not
            // when the load was requested.
            ArrayList<FileInfo> files = mFileManager.getCurrentFs().directoryList(new FileInfo(mFileManager.getCurrentFs().getId(), mFileManager.getCurrentDirectory()));

            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> files) {

            if (files != null) {
                mFiles.addAll(files);

                // Entries are sorted by FileInfo's case-insensitive comparison, whatever order the
                // file system returns them in.
                Collections.sort(mFiles, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });

                // Notify the adapter
                mAdapter.notifyDataSetChanged();
                mDialogView.findViewById(R.id.fs_error).setVisibility(View.GONE);

                if (mFiles.size() == 0) {
                    mDialogView.findViewById(R.id.no_directories).setVisibility(View.VISIBLE);
                } else {
                    mDialogView.findViewById(R.id.no_directories).setVisibility(View.GONE);
                }

            } else {
                // A null result below the root falls back to listing "/" once; at the root, the
                // error view is shown instead.
                if (!mFileManager.getCurrentDirectory().equals("/")) {
                    mFileManager.setCurrentDirectory("/");
                    // The loader reference is cleared before the restart so fileListChanged can
                    // begin a new load, and the return keeps the final line from clearing that new
                    // loader's reference.
                    mLoader = null;
                    fileListChanged();
                    return;
                } else {
                    mDialogView.findViewById(R.id.fs_error).setVisibility(View.VISIBLE);
                    mDialogView.findViewById(R.id.no_directories).setVisibility(View.GONE);
                }
            }

            mLoader = null;
        }

        @Override
        protected void onCancelled(ArrayList<FileInfo> fileInfos) {
            // A cancelled load also frees the slot, so later refreshes can still start a loader.
            mLoader = null;
        }
    }

    interface OnSavedListener {
        public void onInjected(CollaborationHelper.FirebaseText text);
    }
    interface OnCanceledListener {
        public void onCanceled();
    }
}
