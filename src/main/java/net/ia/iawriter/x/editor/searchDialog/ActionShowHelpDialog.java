package net.ia.iawriter.x.editor.searchDialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.ia.iawriter.x.R;

/**
 * The quick search's "Help" action: a plain dialog with the help title and text.
 */
public class ActionShowHelpDialog extends DialogFragment {

    public ActionShowHelpDialog() {
        // Empty constructor, so the fragment can be recreated after a configuration change.
    }

    /**
     * The title the caller passes is a placeholder; the dialog shows its own title resource.
     */
    public static ActionShowHelpDialog newInstance(String title) {
        return new ActionShowHelpDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.quick_search_help_title)
                .setMessage(R.string.quick_search_help_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
