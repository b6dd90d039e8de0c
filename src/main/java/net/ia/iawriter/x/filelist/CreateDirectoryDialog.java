/*
 * Asks the user for a new folder name and starts CreateDirectoryAsyncTask for the sanitized name.
 * The title string resource is kept in mTitle and saved and restored across recreation. The OK
 * button and the keyboard's Done action follow the same rule: an empty name shows an error and
 * keeps the dialog open, anything else starts creation and dismisses. Typing a non-empty name
 * clears the error. On success the task notifies the fragment in the activity's
 * fragment_container, which is looked up each time the dialog is created.
 */
package net.ia.iawriter.x.filelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;

public class CreateDirectoryDialog extends DialogFragment implements TextView.OnEditorActionListener {

    /**
     * Called by CreateDirectoryAsyncTask after a folder has been created.
     */
    interface OnDirectoryCreatedListener {
        void onDirectoryCreated();
    }

    public OnDirectoryCreatedListener mOnDirectoryCreatedListener;

    private WriterApplication mApplication;

    private FileManager mFileManager;

    private static final String TITLE_KEY = "title_key";

    private EditText et;

    public int mTitle;

    /**
     * The title goes into a field, not fragment arguments, so it survives recreation only through
     * onSaveInstanceState.
     */
    public static CreateDirectoryDialog newInstance(int title) {
        
        CreateDirectoryDialog f = new CreateDirectoryDialog();
        f.mTitle = title;
        
        return f;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(TITLE_KEY, mTitle);
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FileListActivity activity = (FileListActivity) getActivity();

        // The fragment in the container must implement OnDirectoryCreatedListener, or this cast
        // throws ClassCastException.
        mOnDirectoryCreatedListener = (OnDirectoryCreatedListener) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // A restored title replaces the value set by newInstance, which a recreated fragment has
        // lost.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getInt(TITLE_KEY);
        }

        mApplication = (WriterApplication) activity.getApplication();
        mFileManager = mApplication.mFileManager;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        
        View v = inflater.inflate(R.layout.dialog_directory_name, null);
        
        et = v.findViewById(R.id.directory_name);
        et.setHint(activity.getText(R.string.new_directory_name));
        // Registers this dialog for keyboard actions so Done goes through onEditorAction.
        et.setOnEditorActionListener(this);

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error is cleared only once there is text, so emptying the field does not
                // clear it early.
                if (!et.getText().toString().isEmpty()) {
                    et.setError(null);
                }
            }
        });
        
        // title
        Spannable title = new SpannableString(activity.getText(mTitle));      
        // The span covers the whole title, styling it with DialogTitle.
        title.setSpan(new TextAppearanceSpan(activity, R.style.DialogTitle), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The positive button gets no listener here; its real listener is set in onShow so that an
        // empty name can leave the dialog open.
        builder.setView(v)
                .setTitle(title)
               .setPositiveButton(activity.getText(R.string.button_ok), null)
               .setNegativeButton(activity.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       CreateDirectoryDialog.this.createDirectoryCancel();
                   }
               });
        
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Focus goes to the name field when the dialog appears, together with the visible
                // soft-input mode set in onActivityCreated.
                et.requestFocus();

                // The button exists only after the dialog is shown, which is why this lookup runs
                // in onShow.
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                // Replacing the button's click listener means only the explicit dismiss below
                // closes the dialog.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (et.getText().toString().isEmpty()) {
                            et.setError(CreateDirectoryDialog.this.getString(R.string.empty_folder_error));
                        } else {
                            CreateDirectoryDialog.this.createDirectoryOk(et.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be shown with the dialog so the user can type at once.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes Done even when the name is rejected; other actions return false
        // and get default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (et.getText().toString().isEmpty()) {
                et.setError(getString(R.string.empty_folder_error));
            } else {
                // v is the name field, the only view registered with this listener, so its text
                // equals et's.
                createDirectoryOk(v.getText().toString());
                dismiss();
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Sanitizes the name, resolves it to a FileInfo through the file manager, and hands it to the
     * background task, which checks existence and creates it.
     */
    public void createDirectoryOk(String directoryName) {

        // sanitize user input
        directoryName = FileManager.sanitizeName(directoryName);

        FileInfo dir = mFileManager.getDirectory(directoryName);

        new CreateDirectoryAsyncTask(mApplication, mOnDirectoryCreatedListener, dir).execute();
    }

    /**
     * Cancel needs no work; the negative button dismisses the dialog by itself.
     */
    public void createDirectoryCancel() {
        
    }
}
