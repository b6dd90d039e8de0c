/*
 * Binds a row like a normal one but treats the name view as an editable WriterFilenameEditText. It
 * attaches the editor action listener, moves the cursor to the end of the current text and
 * requests focus.
 */
package net.ia.iawriter.x.filelist.viewholders;

import android.view.View;
import android.widget.TextView;

import net.ia.iawriter.x.filelist.WriterFilenameEditText;
import net.ia.iawriter.x.filesystem.FileInfo;

public class EditViewHolder extends NormalViewHolder {

    public EditViewHolder(View v) {
        super(v);
    }

    public void bind(FileInfo file, int k, boolean active, TextView.OnEditorActionListener listener) {
        super.bind(file, k, active);

        // The layout's file_name view must be a WriterFilenameEditText, or this cast throws.
        WriterFilenameEditText editView = (WriterFilenameEditText) mFileName;
        editView.setOnEditorActionListener(listener);

        if (editView.getText() != null) {
            editView.setSelection(editView.getText().length());
            editView.requestFocus();
        }
    }
}
