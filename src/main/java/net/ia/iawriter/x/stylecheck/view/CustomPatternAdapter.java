/*
 * Backs a RecyclerView of editable custom style-check patterns kept in the list passed in, and
 * shows the last list entry at the top. Each view holder owns one text watcher whose list index is
 * refreshed on every bind. Typing writes the text straight into that slot and then reports the
 * whole list through the change listener. The delete button removes a pattern by its text and
 * reports it, and adding a rule appends an empty entry that appears at the top.
 */
package net.ia.iawriter.x.stylecheck.view;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.ia.iawriter.x.R;

public class CustomPatternAdapter extends RecyclerView.Adapter<CustomPatternAdapter.CustomPatternViewHolder> {
    private List<String> mRules;

    private final OnCustomPatternChangeListener mOnCustomPatternDeleteListener;

    private final Activity activity;

    public CustomPatternAdapter(Activity activity,
                                OnCustomPatternChangeListener myDataSet,
                                List<String> rules) {
        this.activity = activity;
        this.mOnCustomPatternDeleteListener = myDataSet;

        mRules = rules;
    }

    /**
     *  It is called when a new CustomPatternViewHolder is needed.
     */
    @Override
    public CustomPatternViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stylecheck_custom_pattern, parent, false);
        return new CustomPatternViewHolder(view, new MyCustomEditTextListener());
    }

    /**
     * Created once per holder and reused across rebinds; its position is a list index, not a
     * display position, and it must be updated before the holder's text is set.
     */
    private class MyCustomEditTextListener implements TextWatcher {
        private int position;

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            mRules.set(position, charSequence.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // no op
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit, including the one caused by setText during binding, so the
            // listener also receives the full list each time a row is bound.
            mOnCustomPatternDeleteListener.onPatternChanged(mRules);
        }

        public void updatePosition(int position) {
            this.position = position;
        }
    }

    /**
     * Binds the rule at the reversed position to the holder, newest rule first.
     */
    @Override
    public void onBindViewHolder(final CustomPatternViewHolder holder, final int position) {
        // Display positions are reversed into list indices: with three rules, position 0 maps to
        // index 2 and position 2 to index 0. The watcher index is set first because setText below
        // fires the watcher, which would otherwise write into the slot of the row the holder
        // showed before.
        holder.myCustomEditTextListener.updatePosition(mRules.size() - holder.getAdapterPosition() - 1);

        holder.editText.setText(mRules.get(mRules.size() - holder.getAdapterPosition() - 1));
    }

    public void focus() {
    }

    public void addNewRule() {
        // The new empty rule goes to the end of the list, which the reversed binding shows at
        // display position 0.
        mRules.add("");
        notifyDataSetChanged();
    }

    /**
     * Return the size of the dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        return mRules.size();
    }

    /**
     * Changes to the item in the dataset may require the RecyclerView to reflect those changes.
     * This interface receives those callbacks.
     */
    public interface OnCustomPatternChangeListener {
        void onDelete(String pattern, int position);
        void onPatternChanged(List<String> patterns);
    }
    /**
     * Holds and recycles views as they are scrolled off screen.
     */
    public class CustomPatternViewHolder extends RecyclerView.ViewHolder {
        public String text = null;
        public EditText editText;
        public ImageButton deleteRule;
        public MyCustomEditTextListener myCustomEditTextListener;

        /**
         * Setup the onClickListener and view references.
         */
        public CustomPatternViewHolder(View view, MyCustomEditTextListener myCustomEditTextListener) {
            super(view);
            this.editText =  view.findViewById(R.id.edit_text);
            this.deleteRule =  view.findViewById(R.id.action_delete);

            // setup myCustomEditTextListener
            this.myCustomEditTextListener = myCustomEditTextListener;
            this.editText.addTextChangedListener(myCustomEditTextListener);


            this.deleteRule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read before the data set is refreshed; this is the display position, which
                    // counts from the newest rule, not the list index.
                    final int adapterPosition = getAdapterPosition();
                    // Removes by value: the first list entry equal to the field's text, searched
                    // from the start of the list.
                    mRules.remove(editText.getText().toString());
                    notifyDataSetChanged();
                    mOnCustomPatternDeleteListener.onDelete(editText.getText().toString(), adapterPosition);
                }
            });
        }
    }
}
