/*
 * Hosts the file browser screen, keeping one fragment in the container: a filesystem chooser, a
 * folder listing, or a "firebase" view. The app-wide fileListState number records which of these
 * should show. openFilesystem and showFilesystemChooser set it when they swap fragments, and
 * onResume reads it back to put the matching fragment in place after the activity is rebuilt.
 * Choosing a filesystem may first go through a permission prompt, a link flow or the system
 * document picker. Their results come back through onRequestPermissionsResult and
 * onActivityResult, which then open the filesystem or the editor. Touches pass through an optional
 * gesture detector first.
 */
package net.ia.iawriter.filelist;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.filesystem.FileInfo;
import net.ia.iawriter.x.R;

import unnamed.ActionBar;
import unnamed.BaseActivity;
import unnamed.BaseFragment;
import unnamed.ContextCompat;
import unnamed.DocumentListener;
import unnamed.DocumentSession;
import unnamed.EnterFilesystemAction;
import unnamed.EventTracker;
import unnamed.FileListFragment;
import unnamed.FileSystemChooserFragment;
import unnamed.FirebaseFragment;
import unnamed.FragmentTransaction;
import unnamed.GestureListener;
import unnamed.NavigationCallbacks;
import unnamed.PermissionCompat;
import unnamed.ScreenName;
import unnamed.WriteStoragePermissionTask;

public class FileListActivity extends BaseActivity
	implements FileSystemChooserFragment.Callbacks, NavigationCallbacks, GestureListener.EditorCallbacks {

	/**
	 * Request codes for runtime permission prompts; onRequestPermissionsResult switches on them to
	 * decide whether to open "drive" or run the storage task.
	 */
	private static final int PERMISSION_REQUEST_DRIVE = 12;
	private static final int PERMISSION_REQUEST_WRITE  = 13;

	/** Pointer to the current fragment.*/
	private BaseFragment currentFragment;

	/** Reference to the application singleton.
	 * (Eliminates the need to call getApplication and casting the result.) */
	private WriterApplication app;

	/** The resource ID for the current theme. Used to detect theme changes. */
	private int themeResId;

	/**
	 * Built in onResume only when gesture navigation is enabled; null sends touch events straight
	 * to the default handling.
	 */
	private GestureDetector gestureDetector = null;

	/**
	 * Set when the "dropbox" link flow starts; the next onResume clears it and opens that
	 * filesystem only if the link took effect.
	 */
	private boolean dropboxPending = false;

	/** Access to the Filesystems. */
	private DocumentSession fileSystems;
	private EventTracker eventTracker;
	/**
	 * Posts the drive permission explanation dialog to the main thread's queue, so it is built
	 * after the current callback returns.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get application singleton.
		app = (WriterApplication) getApplication();

		app.activityMonitor.register(this);

		// Get access to filesystems.
		fileSystems = app.fileSystems;
		eventTracker = app.getEventTracker();

		// Check theme.
		themeResId = (app.isDarkTheme() ? (app.isAbyssTheme() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) : R.style.WriterAppThemeDay);
		// The theme must be set before setContentView inflates the layout; the chosen id is kept
		// so onResume can detect a later theme switch.
		setTheme(themeResId);

		// Load layout.
		setContentView(R.layout.activity_file_list);

		// Set up toolbar.
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
		}

		handler  = new Handler();

	}

	/**
	 * Start a filesystem.
	 * If the filesystem is not linked yet, linking is started instead.
	 * @param filesystem The filesystem to open.
	 */
	private void openFilesystem(String filesystem) {
		BaseFragment fragment = null;

		// The "firebase" key needs no linking and goes straight to its own fragment with state 4.
		if (filesystem.equals("firebase")) {
			app.fileListState = 4;
			fragment = new FirebaseFragment();
		} else {
			DocumentListener fs = fileSystems.getFileSystem(filesystem);
			// An unlinked filesystem starts its link flow and returns without swapping fragments.
			// Only "dropbox" and "drive" have a link flow here; any other unlinked key just
			// returns with externalActionPending set.
			if (!fs.isLinked()) {
				app.externalActionPending = true;
				if (filesystem.equals("dropbox")) {
					dropboxPending = true;
					fs.link(this, 9);
					return;
				} else if (filesystem.equals("drive")) {
					fs.link(this, 10);
					return;
				}
				return;
			}

			// State 2 plus a reset to "/" means a freshly opened listing always starts at the root
			// of the chosen filesystem.
			app.fileListState = 2;
			fileSystems.setCurrentFileSystem(filesystem);
			fileSystems.setCurrentDirectory("/");
			fragment = new FileListFragment();
		}

		currentFragment = fragment;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, currentFragment);
		// commitAllowingStateLoss does not throw when called after the activity saved its state,
		// as can happen from result callbacks; onResume can still rebuild the fragment from
		// fileListState.
		ft.commitAllowingStateLoss();

	}

	/**
	 * Maps a filesystem key to a tracking action by naming convention, so "saf" would look up
	 * ENTER_FILESYSTEM_SAF; a key with no matching constant falls back to ENTER_FILESYSTEM_UNKOWN
	 * instead of throwing.
	 */
	private EnterFilesystemAction parseFilesystemType(String filesystem) {
		EnterFilesystemAction filesystemType;
		try {
			// Locale.ROOT keeps the upper-casing independent of the device language, so a key maps
			// to the same constant name on every device.
			filesystemType = EnterFilesystemAction.valueOf("ENTER_FILESYSTEM_" + filesystem.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			filesystemType = EnterFilesystemAction.ENTER_FILESYSTEM_UNKOWN;
		}
		return filesystemType;
	}

	/**
	 * Callback for the filesystem chooser.
	 * @param s The filesystem to start.
	 */
	@Override
	public void onFilesystemSelected(String s) {
		// The choice is tracked before any permission or link detour, so it is counted even if the
		// filesystem never opens.
		eventTracker.trackAction(parseFilesystemType(s));

		switch (s) {
			// The document picker is handled entirely here; its result returns to onActivityResult
			// with request code 11, and openFilesystem is never called for "saf".
			case "saf":
				try {
					app.externalActionPending = true;

					Intent chooseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
					chooseIntent.setType("text/plain");
					// The base type is text/plain but EXTRA_MIME_TYPES widens the picker to any
					// type; onActivityResult filters by file extension afterwards.
					chooseIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"*/*"});
					startActivityForResult(chooseIntent, 11);
				} catch (Exception ex) {
					// Application not present.
					app.showToast(R.string.no_action_open, Toast.LENGTH_LONG);
				}
				return;

			case "drive":
				// Without GET_ACCOUNTS an explanation dialog comes first, and the permission is
				// requested only when the user taps OK; openFilesystem then runs from
				// onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
					Runnable showExplanation = new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(FileListActivity.this);
							Spannable spanTitle = new SpannableString(getText(R.string.drive_permission_title));
							// The styled title span is applied only on API 16 and above; older
							// versions show the plain title.
							if (Build.VERSION.SDK_INT >= 16) {
								spanTitle.setSpan(new TextAppearanceSpan(FileListActivity.this, R.style.DialogTitle), 0, spanTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							builder.setTitle(spanTitle);
							builder.setMessage(R.string.drive_permission_explanation);
							builder.setNegativeButton(R.string.button_cancel, null);
							builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									FileListActivity.this.app.externalActionPending = true;
									PermissionCompat.requestPermissions(FileListActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_DRIVE);
								}
							});
							builder.show();
						}
					};
					handler.post(showExplanation);
					return;
				}
				break;

			case "external":
				// Without write permission the request is made here; once granted,
				// onRequestPermissionsResult runs WriteStoragePermissionTask rather than calling
				// openFilesystem.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					app.externalActionPending = true;
					PermissionCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE);
					return;
				}
				break;
		}

		// Reached for "drive" and "external" when permission is already held, and for every other
		// key, including "firebase".
		openFilesystem(s);
	}

	@Override
	public void showFilesystemChooser() {
		// State 1 falls under the default case in onResume, which brings the chooser back after a
		// rebuild.
		app.fileListState = 1;

		currentFragment = new FileSystemChooserFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replace whatever is in the fragment container view with this fragment
		ft.replace(R.id.fragment_container, currentFragment);
		// Commit the transaction
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		BaseFragment fragment = currentFragment;

		// The list and firebase fragments handle Back themselves; only the chooser, or an empty
		// container, lets the system handle it.
		if (fragment instanceof FileListFragment) {
			((FileListFragment)fragment).handleBackPressed();
		} else if (fragment instanceof FirebaseFragment) {
			((FirebaseFragment)fragment).handleBackPressed();
		} else {
			// Let the system handle the Back button.
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set animation for this activity: right to left transition.
		overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);

		eventTracker.trackScreen(ScreenName.FILE_LIST);

		if (app.isGestureNavigationEnabled()) {
			// The detector is rebuilt on every resume, so a change to the gesture setting takes
			// effect when the user returns here.
			gestureDetector = new GestureDetector(this, new GestureListener(this));
		} else {
			gestureDetector = null;
		}

		if (dropboxPending) {
			dropboxPending = false;

			DocumentListener dropboxFs = fileSystems.getFileSystem("dropbox");
			if (dropboxFs.isLinked()) {
				openFilesystem("dropbox");
			}
		}

		if (findViewById(R.id.fragment_container) != null) {
			// After a rebuild the field starts null while the fragment manager may already hold a
			// restored fragment, so the field is reloaded from the container.
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

			// Check if we have to replace the current fragment.
			BaseFragment newFragment = null;
			// States 2 and 3 want the file list, 4 and 5 the firebase view, and any other value
			// the chooser; a fragment is built only when the current one has the wrong type.
			switch(app.fileListState) {
				case 2:
				case 3:
					if (!(currentFragment instanceof FileListFragment))
						newFragment = new FileListFragment();
					break;
				case 4:
				case 5:
					if (!(currentFragment instanceof FirebaseFragment))
						newFragment = new FirebaseFragment();
					break;
				default:
					if (!(currentFragment instanceof FileSystemChooserFragment))
						newFragment = new FileSystemChooserFragment();
					break;
			}
			// Replace if necessary.
			if (newFragment != null) {
				BaseFragment old = currentFragment;
				currentFragment = newFragment;

				FragmentTransaction ft;
				// With an empty container the new fragment is added and receives the launching
				// intent's extras as arguments; otherwise it replaces the old one without them.
				if (old == null) {
					// Pass on extras as arguments for the editor.
					newFragment.setArguments(getIntent().getExtras());
					// Add the first occurence to the view.
					ft = getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, currentFragment);
				} else {
					// Replace subsequent occurrences.
					ft = getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment);
				}
				// Commit the transaction
				ft.commit();
			}

		}

		// Check for theme change.
		int themeResId = (app.isDarkTheme() ? (app.isAbyssTheme() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) : R.style.WriterAppThemeDay);
		// A theme switch made elsewhere rebuilds the activity, and the editor check is skipped
		// because the recreated activity runs onResume again.
		if (themeResId != this.themeResId) {
			recreate();
		} else {
			if (app.shouldOpenEditor()) {
				openEditor();
			}
		}
	}

	public void openEditor() {
		Intent editorActivity = new Intent(this, EditorActivity.class);
		startActivity(editorActivity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every returning result first tells the application that the external action has ended,
		// before the request code is examined.
		app.onExternalActionFinished(this);

		// Codes 7000 and 7001 go to the superclass first, and a successful result then opens the
		// "drive" filesystem.
		if (requestCode == 7000 || requestCode == 7001) {
			super.onActivityResult(requestCode, resultCode, data);

			// If successful: open the Drive filesystem.
			if (resultCode == Activity.RESULT_OK) {
				openFilesystem("drive");
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// Handle Storage Access Framework.
			// The returned Uri provides read and write access to the selected document
			if (data != null && data.getData() != null) {
				Uri uri = data.getData();
				FileInfo file = new FileInfo(uri);
				// The display name is queried and stored on the FileInfo, and the extension check
				// below runs on that name rather than on the Uri.
				file.setDisplayName(file.queryDisplayName(this));
				// Open the file in the editor.
				String name = file.getDisplayName();
				// Only names passing one of the three extension checks become the current file and
				// open in the editor; any other name shows a short toast and nothing opens.
				if (FileInfo.hasMarkdownExtension(name) || FileInfo.hasTextExtension(name) || FileInfo.hasOtherTextExtension(name)) {
					fileSystems.setCurrentFile(file);
					openEditor();
				} else {
					// Report an unsupported file extension.
					Toast.makeText(this, getString(R.string.file_open_error_extention, name), Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			// Otherwise: bubble up!
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// As with activity results, the application hears that the external action ended before
		// the grant is checked.
		app.onExternalActionFinished(this);

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case PERMISSION_REQUEST_DRIVE: {
				if (hasPermissionGranted(permissions, grantResults, Manifest.permission.GET_ACCOUNTS)) {
					openFilesystem("drive");
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE: {
				if (hasPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// A granted write permission only starts WriteStoragePermissionTask with no
					// arguments; nothing is opened directly here.
					new WriteStoragePermissionTask(this).execute(new Void[0]);
				}
				break;
			}
		}
	}

	/**
	 * Scans the parallel arrays for the named permission and is true only if that entry was
	 * granted; empty arrays, as from a cancelled prompt, yield false.
	 */
	private boolean hasPermissionGranted(String[] permissions, int[] grantResults, String permission) {
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i].equals(permission) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees the event first, and only events it does not consume reach the
		// default handling.
		boolean consumed = (gestureDetector != null ? gestureDetector.onTouchEvent(event) : false);
		if (!consumed) {
			consumed = super.onTouchEvent(event);
		}
		return consumed;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Feeding the detector at dispatch time lets it see touches before child views get them; a
		// consumed gesture is not delivered to the views at all.
		boolean consumed = (gestureDetector != null ? gestureDetector.onTouchEvent(e) : false);
		if (!consumed) {
			consumed = super.dispatchTouchEvent(e);
		}
		return consumed;
	}

	@Override
	public boolean shouldConfirmExit() {
		return false;
	}

	@Override
	public boolean shouldShowRecents() {
		return false;
	}

	@Override
	public boolean onBackButton() {
		// Routes this navigation callback through the same fragment-aware handling as the Back
		// key.
		onBackPressed();
		return true;
	}

	@Override
	public boolean onNewFile() {
		// Go to editor.
		openEditor();
		return true;
	}
}
