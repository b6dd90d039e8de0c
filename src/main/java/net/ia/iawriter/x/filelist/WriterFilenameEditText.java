package net.ia.iawriter.x.filelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import net.ia.iawriter.x.R;

/**
 * Hook into the back key in the filename edit text.
 */
public class WriterFilenameEditText extends AppCompatEditText {

	public WriterFilenameEditText(Context context) {
		super(context);
	}

	public WriterFilenameEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WriterFilenameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back is caught before the keyboard takes it. On release it cancels the filename edit in
		// FileListFragment, and returning true stops the activity from seeing it. The context must
		// be the activity hosting the list, as it is when FileListAdapter inflates the row.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			Fragment fragment = ((AppCompatActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (fragment instanceof FileListFragment) {
				((FileListFragment)fragment).exitRename();
			}
			// Do not bubble back key.
			return true;
		} else {
			return super.onKeyPreIme(keyCode, event);
		}
    }

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		// Focus is requested after every layout pass, so the field takes it back whenever it is
		// laid out again.
		super.onLayout(changed, l, t, r, b);
		// Give focus to the filename field.
		WriterFilenameEditText.this.requestFocus();
	}
}
