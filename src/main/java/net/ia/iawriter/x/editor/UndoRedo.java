package net.ia.iawriter.x.editor;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Watches a TextView and keeps a linear undo/redo history of its text changes. Undo and redo
 * change the text themselves, so a flag stops the watcher from recording those changes again.
 */
class UndoRedo {

    private TextView mTextView;
    private boolean mIsUndoOrRedo = false;
    private EditHistory mEditHistory;


    /**
     * UndoRedo records text changes in a TextView and allows the user to undo
     * and redo those changes.
     *
     * @param mTextView is the TextView that this UndoRedo instance should watch.
     */
    public UndoRedo(TextView mTextView) {
        this.mTextView = mTextView;
        mEditHistory = new EditHistory();
        EditTextChangeListener mChangeListener = new EditTextChangeListener();
        this.mTextView.addTextChangedListener(mChangeListener);
    }

    /**
     * Call this to remove all undo and redo history.
     */
    public void clearHistory() {
        mEditHistory.clear();
    }

    /**
     * @return true if there's a change that can be undone.
     */
    public boolean canUndo() {
        return mEditHistory.mPosition > 0;
    }

    /**
     * Does an undo.
     */
    public void undo() {
        EditItem edit = mEditHistory.getPrevious();
        if (edit == null) {
            return;
        }

        Editable text = mTextView.getEditableText();
        int start = edit.mStart;
        // The text now holds mAfter at mStart, so that range is swapped back to mBefore.
        int end = start + (edit.mAfter != null ? edit.mAfter.length() : 0);

        // Set before the text changes so the watcher ignores this edit; it must be cleared again
        // afterwards or later typing goes unrecorded.
        mIsUndoOrRedo = true;
        StringBuffer sb = new StringBuffer(text);
        sb.replace(start, end, String.valueOf(edit.mBefore));
        // setText installs a new Editable, so spans and selection must be applied to the one
        // fetched again below, not to text.
        mTextView.setText(sb);

        Editable editable = mTextView.getEditableText();
        mIsUndoOrRedo = false;

        // Removes every underline span from the restored text.
        for (UnderlineSpan o : editable.getSpans(0, editable.length(), UnderlineSpan.class)) {
            editable.removeSpan(o);
        }

        // Puts the caret just after the restored text.
        Selection.setSelection(editable, edit.mBefore == null ? start : start + edit.mBefore.length());
    }

    /**
     * @return true if there's a change that can be redone.
     */
    public boolean canRedo() {
        return mEditHistory.mPosition < mEditHistory.mHistory.size();
    }

    /**
     * Does a redo.
     */
    public void redo() {
        EditItem edit = mEditHistory.getNext();
        if (edit == null) {
            return;
        }

        Editable text = mTextView.getEditableText();
        final int start = edit.mStart;
        int end = start + (edit.mBefore != null ? edit.mBefore.length() : 0);

        mIsUndoOrRedo = true;
        // Unlike undo, this edits the Editable in place, so text stays the view's current text.
        text.replace(start, end, edit.mAfter);
        mIsUndoOrRedo = false;

        Editable mtv = text;
        for (UnderlineSpan o : mtv.getSpans(0, mtv.length(), UnderlineSpan.class)) {
            mtv.removeSpan(o);
        }

        Selection.setSelection(text, edit.mAfter == null ? start : start + edit.mAfter.length());
    }

    /**
     * TextWatcher is notified before and after each change in the TextView
     * that this UndoRedo is configured to watch.
     *
     */
    private final class EditTextChangeListener implements TextWatcher {
        private CharSequence mBeforeChange;
        private CharSequence mAfterChange;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing if we're in the middle of an undo or redo.
            if (mIsUndoOrRedo) {
                return;
            }
            // Keeps the text about to be replaced; onTextChanged pairs it with what replaced it.
            mBeforeChange = s.subSequence(start, start + count);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing if we're in the middle of an undo or redo.
            if (mIsUndoOrRedo)
                return;

            mAfterChange = s.subSequence(start, start + count);

            // Only record changes that actually alter the text.
            if (!mBeforeChange.toString().equals(mAfterChange.toString())) {
                // Insert into the undo history.
                mEditHistory.add(new EditItem(start, mBeforeChange, mAfterChange));
            }
        }

        public void afterTextChanged(Editable s) {
            // Nothing to do here.
        }
    }

    /**
     * EditItem stores one edit operation (which can be undone and redone).
     */
    private final class EditItem {
        private int mStart;
        private StringBuilder mBefore;
        private StringBuilder mAfter;

        private boolean mIsInsertOne = false;
        private boolean mIsDeleteOne = false;

        /**
         * Constructs an edit item used to keep track of insert, deletes, and
         * replaces.
         *
         * @param start
         *            is the starting position where text was added or removed
         * @param before
         *            is the deleted text.
         * @param after
         *            is the inserted text.
         */
        public EditItem(int start, CharSequence before, CharSequence after) {
            // A one-character edit reported as a whole-word replacement is reduced to that one
            // character. For example, start 10, "ca" to "cat" becomes an insert of "t" at 12, and
            // "cat" to "ca" becomes a delete of "t" at 12. This only applies when the shorter text
            // is a prefix of the longer one.
            int mBeforeLength = before.length();
            int mAfterLength = after.length();
            boolean single_change = false;

            if (mBeforeLength > 0 && mBeforeLength == mAfterLength - 1) {
                if (after.subSequence(0, mBeforeLength).toString().equals(before.toString())) {
                    single_change = true;
                    mStart = start + mBeforeLength;
                    mBefore = new StringBuilder();
                    mAfter = new StringBuilder(after.subSequence(mBeforeLength, mBeforeLength + 1));
                    mIsInsertOne = true;
                }
            }
            else if (mAfterLength > 0 && mBeforeLength == mAfterLength + 1) {
                if (before.subSequence(0, mAfterLength).toString().equals(after.toString())) {
                    single_change = true;
                    mStart = start + mAfterLength;
                    mBefore = new StringBuilder(before.subSequence(mAfterLength, mAfterLength + 1));
                    mAfter = new StringBuilder();
                    mIsDeleteOne = true;
                }
            }

            if (!single_change) {
                mStart = start;
                mBefore = new StringBuilder(before);
                mAfter = new StringBuilder(after);
                // A plain one-character insert or delete is flagged too, so it can be merged with
                // neighbouring edits.
                mIsInsertOne = mBeforeLength == 0 && mAfterLength == 1;
                mIsDeleteOne = mBeforeLength == 1 && mAfterLength == 0;
            }
        }

        /**
         * @return true if the specified EditItem was consolidated with this edit item (meaning no need to add it to the undo stack).
         */
        public boolean consolidate(EditItem item) {
            // Typing forward merges: "a" inserted at 5, then "b" at 6, gives "ab" at 5. The merged
            // item stays flagged, so later characters keep appending.
            if (mIsInsertOne && item.mIsInsertOne && (item.mStart == mStart + mAfter.length())) {
                mAfter.append(item.mAfter);
                return true;
            }

            // Backspacing merges: a delete at 5, then one at 4, gives one delete of both
            // characters starting at 4.
            if (mIsDeleteOne && item.mIsDeleteOne && (item.mStart == mStart - 1)) {
                mBefore.insert(0, item.mBefore);
                --mStart;
                return true;
            }

            return false;
        }
    }

    /**
     * EditHistory contains a list of edit items and a pointer to the current edit.
     * The list of edits can be traversed forward and backward using undo and redo.
     */
    private final class EditHistory {
        /**
         * Items before mPosition are applied and items from mPosition on are redoable; 0 <=
         * mPosition <= size.
         */
        private int mPosition = 0;
        private int mMaxHistorySize = -1;  // No max history size by default.
        private final LinkedList<EditItem> mHistory = new LinkedList<EditItem>();

        /**
         * Clears out all history of edits.
         */
        private void clear() {
            mPosition = 0;
            mHistory.clear();
        }

        /**
         * Adds a new edit operation to the history at the current position. If
         * executed after a call to undo, this will trash all records at and
         * after the current position.
         *
         * @param item is the edit to record.
         */
        private void add(EditItem item) {
            // A new edit drops every redoable item.
            while (mHistory.size() > mPosition) {
                mHistory.removeLast();
            }
            // if there is a previous edit add this one to it and then return
            if (mPosition > 0) {
                // A merged edit leaves mPosition unchanged.
                if (mHistory.get(mPosition-1).consolidate(item))
                    return;
            }
            mHistory.add(item);
            ++mPosition;

            if (mMaxHistorySize >= 0) {
                trimHistory();
            }
        }

        /**
         * Trim the history down to its max size.
         */
        private void trimHistory() {
            // Drops the oldest items and shifts mPosition so it still points at the same edit. A
            // negative limit means trimming never runs.
            while (mHistory.size() > mMaxHistorySize) {
                mHistory.removeFirst();
                mPosition--;
            }
            if (mPosition < 0)
                mPosition = 0;
        }

        /**
         * @return the EditItem before the current position in the edit history.
         */
        private EditItem getPrevious() {
            if (mPosition == 0) {
                return null;
            }
            // Steps back first, so the returned item is the last applied edit.
            --mPosition;
            return mHistory.get(mPosition);
        }

        /**
         * @return the EditItem at the current position in the edit history.
         */
        private EditItem getNext() {
            if (mPosition >= mHistory.size()) {
                return null;
            }

            EditItem item = mHistory.get(mPosition);
            ++mPosition;
            return item;
        }
    }
}
