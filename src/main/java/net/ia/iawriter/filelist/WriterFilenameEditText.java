package net.ia.iawriter.filelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import net.ia.iawriter.x.R;

import unnamed.AuthHost;
import unnamed.BaseFragment;
import unnamed.EditTextCompat;
import unnamed.FileListFragment;

/**
 * Hook into the back key in the filename edit text.
 */
public class WriterFilenameEditText extends EditTextCompat {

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
		// be an AuthHost.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			BaseFragment fragment = ((AuthHost)getContext()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (fragment instanceof FileListFragment) {
				((FileListFragment)fragment).cancelFilenameEdit();
			}
			// Do not bubble back key.
			return true;
		} else {
			return super.dispatchKeyEvent(event);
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
