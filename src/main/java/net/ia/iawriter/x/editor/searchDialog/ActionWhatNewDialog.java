package net.ia.iawriter.x.editor.searchDialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.ia.iawriter.x.R;

/**
 * The quick search's "What's new" action: a plain dialog listing what this version adds.
 */
public class ActionWhatNewDialog extends DialogFragment {

    public ActionWhatNewDialog() {
        // Empty constructor, so the fragment can be recreated after a configuration change.
    }

    /**
     * The title the caller passes is a placeholder; the dialog shows its own title resource.
     */
    public static ActionWhatNewDialog newInstance(String title) {
        return new ActionWhatNewDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.quick_search_whats_new_title)
                .setMessage(R.string.quick_search_whats_new_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
