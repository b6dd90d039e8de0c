/*
 * Builds every requested editable text as a WriterSpannableStringBuilder over the given source,
 * with one shared factory instance returned by getInstance.
 */
package net.ia.iawriter.x.editor;

import android.text.Editable;

public class WriterEditableFactory extends Editable.Factory {
    private static final WriterEditableFactory mInstance = new WriterEditableFactory();

    @Override
    public WriterSpannableStringBuilder newEditable(CharSequence source) {
        return new WriterSpannableStringBuilder(source);
    }

    public static WriterEditableFactory getInstance() {
        return mInstance;
    }
}
