/*
 * Hosts one fragment container that switches between a file-system chooser, a file list, a trash
 * list and a collaboration list, and routes menu, back and swipe input to whichever fragment is
 * current. The shared mApplication.mFileListMode field and the activity's mFragment field drive
 * the switching: enterFs and onLeaveFileSystem set the mode and replace the fragment directly, and
 * onResume reconciles the container with the mode after the activity returns. Menu choices are
 * persisted as string and boolean keys in mApplication.mSharedPref and are then re-read to rebuild
 * titles and refresh the lists. A billing listener and two java.util.Timer loops decide when the
 * trial banners appear, keeping their cycle timestamps in billingManager.sharedPreferences. The
 * activity also exports every text-like file under internal storage as a shared zip, and runs the
 * permission and linking hand-offs needed before entering external, Drive, Dropbox or
 * document-picker storage.
 */
package net.ia.iawriter.x.filelist;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cesar.materialcomponents.Banner;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.Analytics.Action;
import net.ia.iawriter.x.Analytics.Analytics;
import net.ia.iawriter.x.Analytics.Screen;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.filesystem.DriveFs;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.rating.RatingDialog;
import net.ia.iawriter.x.rating.RatingManager;
import net.ia.iawriter.x.trial.TrialDialog;
import net.ia.iawriter.x.utilities.DisplayToast;
import net.ia.iawriter.x.utilities.WriterActivity;
import net.ia.iawriter.x.utilities.WriterGestureDetector;

import timber.log.Timber;

/**
 * The activity is the callback target for FsListFragment's enter event, for the leave event, and
 * for the swipe callbacks of WriterGestureDetector.
 */
public class FileListActivity extends WriterActivity implements WriterGestureDetector.GestureActivity, OnLeaveFileSystemListener, FsListFragment.OnEnterFileSystemListener {

	/**
	 * Values written to mApplication.mFileListMode. onResume maps 2 and 3 to FileListFragment, 4
	 * and 5 to CollaborationListFragment, and any other value to FsListFragment.
	 */
	public static final int MODE_SELECT_FILE_SYSTEM = 1;
	public static final int MODE_LIST_FILES = 2;
	public static final int MODE_SEARCH = 3;
	public static final int MODE_LIST_COLLABORATIONS = 4;
	public static final int MODE_SEARCH_COLLABORATIONS = 5;
	/**
	 * Null whenever horizontal swiping is off; both touch overrides check for null before using
	 * it.
	 */
	private GestureDetector mGestureDetector = null;
	private WriterApplication mApplication;

	/**
	 * Created in onCreate on the main thread, so every Runnable posted to it (the delayed banner
	 * check, the share intent, the Drive dialog) runs on the UI thread.
	 */
	private Handler mHandler;
	private Analytics mTracker;
	/**
	 * Set when a Dropbox link flow starts and consumed once in onResume, so Dropbox is entered
	 * automatically only on the first resume after linking.
	 */
	private boolean mShouldLinkDropbox = false;
	/**
	 * The Dropbox and Drive link codes are passed to FileSystem.startLink. REQUEST_OPEN_FROM comes
	 * back through onActivityResult, and the two permission codes come back through
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_LINK_DROPBOX = 9;
	private static final int REQUEST_LINK_DRIVE = 10;
	private static final int REQUEST_OPEN_FROM = 11;
	private static final int REQUEST_GET_ACCOUNT_PERMISSION = 12;
	private static final int REQUEST_GET_STORAGE_PERMISSION = 13;


	@Inject
	BillingManager billingManager;
	/**
	 * Timer for the short-notice banner loop in showBannerTrialRemaining. Its TimerTask cancels it
	 * and sets it to null.
	 */
	private Timer trialTimer;
	/**
	 * Preference key, not a value: it holds the Unix second at which the current banner display
	 * cycle began.
	 */
	private final String setTimeResetShowBannerCycle = "SET_TIME_RESET_SHOW_BANNER_CYCLE";
	/**
	 * Lock object whose notifyAll is called after the export share intent is attempted, in both
	 * the success path and the failure path.
	 */
	private final Object activeSignal = new Object();
	/**
	 * Upper bound, in days, on elapsed cycles that selects the first branch of the trial timer.
	 */
	private final float rateBannerDisplayCycle = 1f; // days
	/**
	 * 86,400 seconds. Elapsed seconds are divided by this value to count whole display cycles.
	 */
	private final long settingScheduleCycleTimeShowBannerDuringTrial = 24 * 60 * 60L; // one day in seconds
	/**
	 * Repeating 20-second timer. Every caller cancels and nulls it before calling
	 * showBannerTrialRemainingDuringTrial, so only one instance is scheduled at a time.
	 */
	private Timer trialTimerTrial;
	private FileManager mFileManager;
	/**
	 * Theme chosen in onCreate. onResume recomputes the theme and calls recreate() when it no
	 * longer matches.
	 */
	private int mThemeResId;
	/**
	 * The activity's own record of the fragment in fragment_container. Menus, toggles and back
	 * handling all branch on its runtime type.
	 */
	private Fragment mFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (WriterApplication) getApplication();
		mApplication.component.inject(this);


		// Night mode picks Abyss or Night, and otherwise Day. setTheme has to come before
		// setContentView so the inflated views use the chosen theme.
		if (mApplication.isNightMode()) {
			if (mApplication.isNightModeAbyssSelected())
				mThemeResId = R.style.WriterAppThemeAbyss;
			else mThemeResId = R.style.WriterAppThemeNight;
		}
		else mThemeResId = R.style.WriterAppThemeDay;
		setTheme(mThemeResId);
		setContentView(R.layout.activity_file_list);

		// All three banners start hidden. Only the billing listener and the trial timers make them
		// visible.
		Banner banner = findViewById(R.id.banner);
		banner.setVisibility(View.GONE);

		Banner bannerUserNew = findViewById(R.id.banner_user_new_update_version);
		bannerUserNew.setVisibility(View.GONE);

		Banner bannerUserExist = findViewById(R.id.banner_user_exist_update_version);
		bannerUserExist.setVisibility(View.GONE);

		mFileManager = mApplication.mFileManager;
		mTracker = mApplication.getDefaultTracker();
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
		}

		toolbar.inflateMenu(R.menu.sort_menu);

		mHandler = new Handler();
		// Runs whenever billing reports a result. It hides the trial banner for an unlocked app,
		// then waits 2 seconds before deciding which update banner to show.
		billingManager.addListener("FileListActivity", billingResult -> {

			if (!billingManager.isAppLocked) {
				banner.setVisibility(View.GONE);
			}

			Runnable bannerCheck = new Runnable() {
				@Override
				public void run() {
					// Shows the new-user banner when the release time is not later than the
					// install time. Dismissing it clears IS_SHOW_BANNER, so it is not offered
					// again, and starts the short-notice trial banner.
					if (billingManager.isShowBanner() && billingManager.isAppLocked && billingManager.getDateTimeRelease() <= billingManager.getDateTimeInstall()) {
						bannerUserNew.show();
						bannerUserNew.setRightButtonAction(new Function0<Unit>() {
							@Override
							public Unit invoke() {
								billingManager.sharedPreferences.edit().putBoolean("IS_SHOW_BANNER", false).apply();
								bannerUserNew.dismiss();
								showBannerTrialRemaining(banner);
								return null;
							}
						});

					} else if (billingManager.isShowBanner() && billingManager.isAppLocked && billingManager.getDateTimeRelease() <= billingManager.getDateTimeUpdate()) {
						bannerUserExist.show();
						bannerUserExist.setRightButtonAction(new Function0<Unit>() {
							@Override
							public Unit invoke() {
								long unixTime = System.currentTimeMillis() / 1000L;

								billingManager.sharedPreferences.edit().putLong("INSTALLED", unixTime).apply();
								billingManager.sharedPreferences.edit().putBoolean("IS_SHOW_BANNER", false).apply();
								billingManager.sharedPreferences.edit().putBoolean("INSTALL_FIRST", false).apply();

								bannerUserExist.dismiss();
								showBannerTrialRemaining(banner);
								return null;
							}
						});
					}

				// This runs whether or not an update banner was shown. The old periodic timer is
				// cancelled first so that repeated billing callbacks never stack timers.
				if (billingManager.isAppLocked) {
					if (trialTimerTrial != null) {
						trialTimerTrial.cancel();
						trialTimerTrial.purge();
						trialTimerTrial = null;
					}
					showBannerTrialRemainingDuringTrial(banner);
				}

				}
			};
			mHandler.postDelayed(bannerCheck, 2000L);
		});

		// The trial banner's right button opens the purchase screen, and its left button only
		// dismisses the banner.
		banner.setRightButtonAction(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				Intent intent= new Intent(FileListActivity.this, BuyDialog.class);
				startActivity(intent);
				return null;
			}
		});
		banner.setLeftButtonAction(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				banner.dismiss();
				return null;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart restarts the periodic banner timer the same way the billing listener does, so a
		// cancelled or stopped timer resumes each time the activity becomes visible.
		if (trialTimerTrial !=null) {
			trialTimerTrial.cancel();
			trialTimerTrial.purge();
			trialTimerTrial = null;
		}
		Banner banner = findViewById(R.id.banner);
		if (billingManager.isAppLocked) {
			showBannerTrialRemainingDuringTrial(banner);
		}
	}

	/**
	 * With a negative day count the banner is hidden and no timer is started. Otherwise a check
	 * runs every 20 seconds, with the first check after 20 seconds.
	 */
	private void showBannerTrialRemainingDuringTrial(Banner banner) {

		if (billingManager.getDaysFromTrialEnd() < 0L) {
			banner.setVisibility(View.GONE);
		} else {

			trialTimerTrial = new Timer();
			trialTimerTrial.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					long unixTime = System.currentTimeMillis() / 1000L;

					// This local long shadows the String field of the same name, so the preference
					// key is read through FileListActivity.this.
					long setTimeResetShowBannerCycle = billingManager.sharedPreferences.getLong(FileListActivity.this.setTimeResetShowBannerCycle, 0L);
					//setTimeResetShowBannerCycle is lower than unixTime
					//return quantity of days between two time above
					float quantityDays = (unixTime - setTimeResetShowBannerCycle) / settingScheduleCycleTimeShowBannerDuringTrial;
					long numberOfImpressionBetweenCycleIntervalRound = (long) Math.floor(quantityDays);

					//minutes left until the trial ends
					long daysRemaining = billingManager.getMinutesFromTrialEnd();

					long installedTime = billingManager.sharedPreferences.getLong("INSTALLED", billingManager.getDateTimeInstall());

					// Exactly one elapsed cycle, while locked with time left and within 14 days
					// (1,209,600 s) of INSTALLED. The banner is shown only if it is GONE, and the
					// cycle start then advances by whole cycles: 1,000,000 + 1 × 86,400 =
					// 1,086,400.
					if (billingManager.isAppLocked && daysRemaining > 0 && numberOfImpressionBetweenCycleIntervalRound > 0 && quantityDays <= rateBannerDisplayCycle && unixTime <= installedTime + (60 * 60 * 24 * 14L)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (banner.getVisibility() == View.GONE) {
									banner.setVisibility(View.VISIBLE);
									banner.setContentText(getString(R.string.trial_remaining, billingManager.getDaysFromTrialEnd()));
									banner.show();
									long newSetTimeResetShowBannerCycle = setTimeResetShowBannerCycle + (numberOfImpressionBetweenCycleIntervalRound * settingScheduleCycleTimeShowBannerDuringTrial);
									billingManager.sharedPreferences.edit().putLong(FileListActivity.this.setTimeResetShowBannerCycle, newSetTimeResetShowBannerCycle).apply();
								}
							}
						});

					} else if (billingManager.isAppLocked && daysRemaining > 0 && numberOfImpressionBetweenCycleIntervalRound > 0 && quantityDays > rateBannerDisplayCycle && unixTime <= installedTime + (60 * 60 * 24 * 14L)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (banner.getVisibility() == View.GONE) {
									banner.setVisibility(View.VISIBLE);
									banner.setContentText(getString(R.string.trial_remaining, billingManager.getDaysFromTrialEnd()));
									banner.show();
									long newSetTimeResetShowBannerCycle = setTimeResetShowBannerCycle + ((long) Math.ceil((unixTime - setTimeResetShowBannerCycle) / settingScheduleCycleTimeShowBannerDuringTrial) * settingScheduleCycleTimeShowBannerDuringTrial) +
											settingScheduleCycleTimeShowBannerDuringTrial;
									billingManager.sharedPreferences.edit().putLong(FileListActivity.this.setTimeResetShowBannerCycle, newSetTimeResetShowBannerCycle).apply();
								}
							}
						});

					} else if (daysRemaining < 0L) {
						trialTimerTrial.cancel();
						trialTimerTrial.purge();
						trialTimerTrial = null;
					}
				}
			}, 20 * 1000L, 20 * 1000L);
		}
	}

	/**
	 * Shows the banner right away and resets the cycle start to now, which holds the periodic loop
	 * off for about a day. A 10-second loop then re-shows the banner once the trial is close to
	 * its end.
	 */
	private void showBannerTrialRemaining(Banner banner) {
		if (billingManager.getDaysFromTrialEnd() < 0L) {
			banner.setVisibility(View.GONE);
		} else {
			banner.setVisibility(View.VISIBLE);
			banner.setContentText(getString(R.string.trial_remaining, billingManager.getDaysFromTrialEnd()));

			long unixTime = System.currentTimeMillis() / 1000L;

			billingManager.sharedPreferences.edit().putLong(setTimeResetShowBannerCycle, unixTime).apply();

			trialTimer = new Timer();
			long unitOfTime = 10000L;
			// Scales minutes by 10,000 so the test below reads in the same unit. Example: 120
			// minutes give 1,200,000, which is below 300 × 10,000 = 3,000,000. The condition
			// therefore holds for 1 to 299 minutes left.
			long daysRemaining = billingManager.getMinutesFromTrialEnd() * unitOfTime;

			// The loop is only scheduled if time remains when the method is called. It stops after
			// showing the banner once, or when the minutes go negative.
			if (daysRemaining > 0) {
				trialTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						long daysRemaining = billingManager.getMinutesFromTrialEnd() * unitOfTime;

						if (billingManager.isAppLocked && daysRemaining > 0 && daysRemaining < 300 * unitOfTime) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// The banner is shown and the timer stopped only while the
									// banner is GONE. While it stays visible the loop keeps
									// running.
									if (banner.getVisibility() == View.GONE) {
										banner.setContentText(getString(R.string.trial_remaining, billingManager.getDaysFromTrialEnd()));
										banner.show();
										trialTimer.cancel();
										trialTimer.purge();
										trialTimer = null;
									}
								}
							});
						} else if (daysRemaining < 0L) {
							trialTimer.cancel();
							trialTimer.purge();
							trialTimer = null;
						}
					}
				}, unitOfTime, unitOfTime);
			}
		}
	}

	/**
	 * With a collaboration list, nothing is inflated and the menu is empty. A file list shows the
	 * sort-by entry only on the "external" and "documents" file systems, and always hides export.
	 * Other fragments, such as the chooser or trash, keep only the non-file items, and trash also
	 * drops export.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		//File List Fragment
		if (mFragment instanceof FileListFragment) {
			final FileManager fileManager = mApplication.mFileManager;
			final String fsId = fileManager.getCurrentFsID();
			if (fsId.equals("external") || fsId.equals("documents")) {
				getMenuInflater().inflate(R.menu.sort_menu, menu);
				setSortByItemTitle(menu.findItem(R.id.menu_sort_name));
				setSortOrderItemTitle(menu.findItem(R.id.menu_sort_order));
				setHideItemTitle(menu.findItem(R.id.menu_hide_file));
				setExtensionItemTitle(menu.findItem(R.id.menu_file_extension));
			} else {
				getMenuInflater().inflate(R.menu.sort_menu, menu);
				menu.removeItem(R.id.menu_sort_name);
				setSortOrderItemTitle(menu.findItem(R.id.menu_sort_order));
				setHideItemTitle(menu.findItem(R.id.menu_hide_file));
				setExtensionItemTitle(menu.findItem(R.id.menu_file_extension));
			}
			menu.findItem(R.id.action_export_all).setVisible(false);
		}
		//Any other fragment except the collaboration list
		else if(!(mFragment instanceof CollaborationListFragment)) {
			getMenuInflater().inflate(R.menu.sort_menu, menu);
			menu.removeItem(R.id.action_new_folder);
			menu.removeItem(R.id.menu_sort_name);
			menu.removeItem(R.id.menu_sort_order);
			menu.removeItem(R.id.menu_file_extension);
			menu.removeItem(R.id.menu_hide_file);
			if (mFragment instanceof TrashFileListFragment) {
				menu.removeItem(R.id.action_export_all);
			}
		}
		return true;
	}

	/**
	 * setting.sortBy holds the index as a string: 0 for name, 1 for date, 2 for size. Any other
	 * index leaves the title unchanged.
	 */
	private void setSortByItemTitle(MenuItem sort) {
		final int mode = Integer.valueOf(mApplication.mSharedPref.getString("setting.sortBy", "0"));
		switch (mode){
			case 0:
				sort.setTitle(getString(R.string.sort_by)+" "+getString(R.string.sort_name));
				break;
			case 1:
				sort.setTitle(getString(R.string.sort_by)+" "+getString(R.string.sort_date));
				break;
			case 2:
				sort.setTitle(getString(R.string.sort_by)+" "+getString(R.string.sort_size));
				break;

		}
	}

	/**
	 * Name sorting gets its own ascending and descending wording, and date or size sorting use the
	 * generic strings. A true value of setting.changeSortOrder means descending.
	 */
	private void setSortOrderItemTitle(MenuItem sort) {
		final Boolean optionEnabled = mApplication.mSharedPref.getBoolean("setting.changeSortOrder", false);
		final int sortSee = Integer.valueOf(mApplication.mSharedPref.getString("setting.sortBy", "0"));

		if (sortSee == 0) {
			if (optionEnabled) {
				sort.setTitle(getString(R.string.sort_order) + " " + getString(R.string.sort_order_descending_name));
			} else sort.setTitle(getString(R.string.sort_order) + " " + getString(R.string.sort_order_ascending_name));

		} else {
			if (optionEnabled) {
				sort.setTitle(getString(R.string.sort_order)+ " " + getString(R.string.sort_order_descending));
			} else sort.setTitle(getString(R.string.sort_order)+ " " + getString(R.string.sort_order_ascending)) ;
		}
	}

	/**
	 * The title offers the opposite of the current state. With the default of true, extensions are
	 * hidden and the item reads "show".
	 */
	private void setHideItemTitle(MenuItem item) {
		final Boolean optionEnabled = Boolean.valueOf(mApplication.mSharedPref.getBoolean("setting.hideFileExtensions", true));
		if (!optionEnabled) {
			item.setTitle(getString(R.string.hide_file_extensions));
		} else item.setTitle(getString(R.string.show_file_extensions));
	}

	/**
	 * The title names the extension given to new files: false, the default, means .md and true
	 * means .txt.
	 */
	private void setExtensionItemTitle(MenuItem item) {
		final Boolean optionEnabled = Boolean.valueOf(mApplication.mSharedPref.getBoolean("setting.switchDefaultExtension", false));
		if (!optionEnabled) {
			item.setTitle(getString(R.string.new_file_extension)+" .md");
		} else item.setTitle(getString(R.string.new_file_extension)+ " .txt");
	}

	private void setStyleCheckItemTitle(MenuItem item) {

	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

			// On a file list the sort dialog only opens for "external" or "documents". Every
			// handled item ends with invalidateOptionsMenu so that onCreateOptionsMenu rebuilds
			// the titles from the updated preferences.
			case R.id.menu_sort_name:
				if (mFragment instanceof FileListFragment) {

					final FileManager fileManager = mApplication.mFileManager;
					final String fsId = fileManager.getCurrentFsID();
					if (fsId.equals("external") || fsId.equals("documents")) {
						callSortByName();
						invalidateOptionsMenu();
					}
				}
				 else {

					callSortByName();
					invalidateOptionsMenu();
				}

				return true;

			case R.id.menu_sort_order:
				toggleSortOrder();
				invalidateOptionsMenu();
				return true;


			case R.id.menu_hide_file:
				toggleHideExtension();
				invalidateOptionsMenu();
				return true;

			case R.id.menu_file_extension:
				toggleNewExtension();
				invalidateOptionsMenu();
				return  true;

			case R.id.action_export_all:
				onActionExportAll();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Gathers the files, writes them into a fresh temporary zip under cache/export, and then posts
	 * a share intent. Any failure while writing returns before the share intent is posted.
	 */
	private void onActionExportAll() {
		String filesDirPath;
		// getCanonicalPath can throw an IOException, so the plain path is used as a fallback.
		try {
			filesDirPath = mApplication.getFilesDir().getCanonicalPath();
		}
		catch (Exception e) {
			filesDirPath = mApplication.getFilesDir().getPath();
		}

		ArrayList<File> files  = new ArrayList<>();
		ArrayList<String> visited  = new ArrayList<>();
        onGetFileRecursive(new File(filesDirPath), files, visited);

		
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		BufferedInputStream bis = null;
		byte[] buffer = new byte[2048];
        int count;
		File zipFile;


		try {

			File exportPath = new File(mApplication.getCacheDir(), "export");
			exportPath.mkdirs();
			zipFile = File.createTempFile("export", ".zip", exportPath);

			fos = new FileOutputStream(zipFile.getPath());
			zos = new ZipOutputStream(new BufferedOutputStream(fos));
            for (File i :files) {
                String file = i.getPath();
                FileInputStream fi = new FileInputStream(file);
                bis = new BufferedInputStream(fi, 2048);
                
                try {
                    // Entries are named by file name only, so two files with the same name in
                    // different folders produce the same entry name. ZipOutputStream throws on the
                    // second one, and the outer catch returns without sharing.
                    zos.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf("/") + 1)));
                    while ((count = bis.read(buffer, 0, 2048)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                } finally {
                    bis.close();
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (zos != null) {
					// Closing the ZipOutputStream also closes the BufferedOutputStream and
					// FileOutputStream beneath it, and writes the zip's central directory.
					zos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent;
				try {

					intent = new Intent(Intent.ACTION_SEND);
					intent.setAction(Intent.ACTION_SEND);
					// FileProvider turns the cache file into a content URI. The authority string
					// must match the provider declared for the app, and
					// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the file.
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mApplication, "net.ia.iawriter.x.fileprovider", zipFile));
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_title));
					intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.export_title));
					intent.setType("application/zip");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					synchronized (activeSignal) {
						activeSignal.notifyAll();
					}
				} catch (Exception e) {
					Timber.e(e);
					mHandler.post(new DisplayToast(FileListActivity.this, R.string.no_action_send, Toast.LENGTH_LONG));
					synchronized (activeSignal) {
						activeSignal.notifyAll();
					}
				}
			}
		});


	}

	/**
	 * listFiles returns null for a path that is not a directory or cannot be read, which ends this
	 * branch. visited holds canonical directory paths so that links that lead back into a folder
	 * are not walked twice. An exception stops scanning this directory's remaining entries, but
	 * files already collected are kept.
	 */
	private void onGetFileRecursive(File dir, ArrayList<File> fileList, ArrayList<String> visited) {
		final File[] paths = dir.listFiles();
		if (paths == null) return;
		try {
			for (File f : paths) {
				if (f.isDirectory()) {
					if (!visited.contains(f.getCanonicalPath())) {
						visited.add(f.getCanonicalPath());
						onGetFileRecursive(f.getCanonicalFile(), fileList, visited);
					}
				}
				else {
					// Only files with a text, CSV or source-code extension are exported. Matched
					// files are added with their listed path, not their canonical path.
					if (FileInfo.hasTextExtension(f.getName()) || FileInfo.hasCSVExtension(f.getName()) || FileInfo.hasSourceCodeExtension(f.getName())) {
						fileList.add(f);
					}
				}
			}
		} catch (Exception e) {
			return;
		}
	}


	/**
	 * Zips the given paths into zipFile, naming entries after the last '/'. It reads in 1,024-byte
	 * chunks into a 2,048-byte array, and any IOException goes to the caller after the stream is
	 * closed.
	 */
	public static void zip(String[] files, String zipFile) throws IOException { 
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

		byte data[] = new byte[2048];
		BufferedInputStream bis = null;
		try {
			for (int i = 0; i < files.length; i++) {
				FileInputStream fi = new FileInputStream(files[i]); 
				bis = new BufferedInputStream(fi, 1024); 

				try {
					ZipEntry ze = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
					zos.putNextEntry(ze);

					int count;
					while ((count = bis.read(data, 0, 1024)) != -1) {
						zos.write(data, 0, count);
					}

				} finally {
					bis.close();
				}
			}
		} finally {
			zos.close(); 
		}
	}

	/**
	 * Preselects the stored index. The order of R.array.sort_order_entries must match the indices
	 * 0 to 2 read by setSortByItemTitle, because the tapped position is stored as-is.
	 */
	private void callSortByName() {

		final int mode = Integer.valueOf(mApplication.mSharedPref.getString("setting.sortBy", "0"));

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.preference_title_sort_by));
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_single_choice);
		arrayAdapter.addAll(getResources().getStringArray(R.array.sort_order_entries));

		builder.setSingleChoiceItems(arrayAdapter, mode, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				mApplication.mSharedPref.edit().putString("setting.sortBy", String.valueOf(which)).apply();
				if (mFragment instanceof FileListFragment) {
					((FileListFragment)mFragment).refreshList();
				}
				dialogInterface.dismiss();
			}
		});
		builder.create().show();
	}


	/**
	 * Flips the stored flag and refreshes whichever list is showing, so that it re-sorts with the
	 * new order.
	 */
	private void toggleSortOrder() {
		final Boolean optionEnabled = mApplication.mSharedPref.getBoolean("setting.changeSortOrder", false);
		mApplication.mSharedPref.edit().putBoolean("setting.changeSortOrder", !optionEnabled).apply();
		if (mFragment instanceof FileListFragment) {
			((FileListFragment)mFragment).refreshList();
		}
		if (mFragment instanceof TrashFileListFragment) {
			((TrashFileListFragment)mFragment).refreshList();
		}
	}

	private void toggleHideExtension() {
		final Boolean optionExtension = mApplication.mSharedPref.getBoolean("setting.hideFileExtensions", true);
		mApplication.mSharedPref.edit().putBoolean("setting.hideFileExtensions", !optionExtension).apply();
		if (mFragment instanceof FileListFragment) {
			((FileListFragment)mFragment).refreshList();
		}
		if (mFragment instanceof TrashFileListFragment) {
			((TrashFileListFragment)mFragment).refreshList();
		}
	}

	/**
	 * Only a file list is refreshed here, because the trash list is not affected by the new-file
	 * extension.
	 */
	private void toggleNewExtension() {
		final Boolean optionNewEx = mApplication.mSharedPref.getBoolean("setting.switchDefaultExtension", false);
		mApplication.mSharedPref.edit().putBoolean("setting.switchDefaultExtension", !optionNewEx).apply();
		if (mFragment instanceof FileListFragment) {
			((FileListFragment)mFragment).refreshList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this);
		overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
		mTracker.screenEntered(Screen.FILE_LIST);
		// The detector is rebuilt on each resume, so changing the swipe setting takes effect when
		// the user returns.
		if (mApplication.horizontalSwipeOn()) {
			mGestureDetector = new GestureDetector(this, new WriterGestureDetector(this));
		}
		else {
			mGestureDetector = null;
		}

		if (mShouldLinkDropbox) {
			mShouldLinkDropbox = false;
			final FileSystem dropbox = mFileManager.getFs("dropbox");
			if (dropbox.isLinked()) {
				enterFs("dropbox");
			}
		}


		// The FragmentManager may have restored a fragment into the container, so mFragment is
		// re-read from it before being compared with the mode.
		if (findViewById(R.id.fragment_container) != null) {
			mFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

			Fragment fragment = null;
			if ((mApplication.mFileListMode == MODE_SEARCH) || (mApplication.mFileListMode == MODE_LIST_FILES)) {
				if (!(mFragment instanceof FileListFragment)) {
					fragment = new FileListFragment();
				}
			}
			else if ((mApplication.mFileListMode == MODE_LIST_COLLABORATIONS) || mApplication.mFileListMode == MODE_SEARCH_COLLABORATIONS) {
				if (!(mFragment instanceof CollaborationListFragment)) {
					fragment = new CollaborationListFragment();
				}
			}
			else if (!(mFragment instanceof FsListFragment)) {
				fragment = new FsListFragment();
			}

			// With an empty container, the target fragment is added along with the intent extras.
			// Otherwise it replaces the current fragment, except for a trash list: enterFs sets
			// MODE_LIST_FILES for trash, and without this exception trash would be swapped for a
			// file list.
			if (fragment != null) {

				if (mFragment == null) {
					mFragment = fragment;
					// Pass intent extras on to result fragment
					fragment.setArguments(getIntent().getExtras());
					// Add the result fragment to the container
					getSupportFragmentManager().beginTransaction()
							.add(R.id.fragment_container, mFragment)
							.commit();

				} else if (!(mFragment instanceof TrashFileListFragment)) {

					mFragment = fragment;
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, fragment)
							.commit();
				}
			}
		}


		// A rating dialog is built and show() is called on every resume. Its first button leads to
		// a feedback dialog that can open a prefilled email intent. Its second button marks the
		// app as rated and starts the in-app review flow, and any exception from that flow is
		// swallowed.
		final RatingDialog dialog = new RatingDialog(this, false);
		dialog.setTitle(getString(R.string.rating_dialog_title_1));
		dialog.setButtonTitleAndListeners(getString(R.string.rating_dialog_bt_1),
				getString(R.string.rating_dialog_bt_2),
				new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						System.out.println("feedback");

						final RatingDialog feedbackDialog = new RatingDialog(FileListActivity.this, true);
						feedbackDialog.setTitle(getString(R.string.rating_dialog_title_2));
						feedbackDialog.setButtonTitleAndListeners(getString(R.string.rating_dialog_bt_3),
								getString(R.string.rating_dialog_bt_4),
								new View.OnClickListener() {

									public void onClick(View v) {
										feedbackDialog.dismiss();

									}
								}
								,new View.OnClickListener() {

							public void onClick(View v) {
								feedbackDialog.dismiss();

								final Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support+android@company.example" });
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rating_feedback_title));
								emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.rating_feedback_body));
								emailIntent.setType("message/rfc822");
								startActivity(emailIntent);

							}
						});
						feedbackDialog.show();
					}
				},
				new View.OnClickListener() {
					public void onClick(View v) {
						new RatingManager(FileListActivity.this).setRated();
						dialog.dismiss();
						try {
							final ReviewManager manager = ReviewManagerFactory.create(FileListActivity.this);
							Task<ReviewInfo> request = manager.requestReviewFlow();
							request.addOnCompleteListener(task -> {
								if (task.isSuccessful()) {
									// We got the ReviewInfo object
									ReviewInfo reviewInfo = task.getResult();
									Task<Void> flow = manager.launchReviewFlow(FileListActivity.this, reviewInfo);
									flow.addOnCompleteListener(task2 -> {
										// Nothing to do once the review flow has finished.
									});
								}
							});

						}catch (Exception e){
						}
					}
				});

		dialog.show();

		// The trial dialog is titled with the number of days left and has one OK button that
		// dismisses it.
		final TrialDialog trialDialog = new TrialDialog(this,false);
		trialDialog.setTitle(getString(R.string.trial_dialog_title, trialDialog.getDayLeft()));
		trialDialog.setButtonTitleAndListeners(getString(R.string.button_ok),
				new View.OnClickListener() {
					public void onClick(View v) {
						trialDialog.dismiss();
					}
				});

		trialDialog.show();




		final int themeResId;
		if (mApplication.isNightMode()) {
			themeResId = mApplication.isNightModeAbyssSelected() ?
					R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight;
		}
		else {
			themeResId = R.style.WriterAppThemeDay;
		}
		// If the day or night settings changed while the activity was away, it recreates itself
		// before anything else. Pending injected text opens the editor only when no recreation is
		// needed.
		if (mThemeResId != themeResId) {
			recreate();
		}

		else if (mApplication.hasInjectText()) {
			openEditor();
		}


	}


	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Each result callback re-registers this activity with the application before acting on
		// it.
		mApplication.registerActiveActivity(this);
		if (requestCode == DriveFs.REQUEST_ACCOUNT_PICKER || requestCode == DriveFs.REQUEST_AUTHORIZATION) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_OK){
				enterFs("drive");
			}
		}
		else if (requestCode == REQUEST_OPEN_FROM && resultCode == RESULT_OK) {
			if ((data != null) && (data.getData() != null)) {
				Uri uri = data.getData();
				FileInfo info = new FileInfo(uri);
				info.setName(info.getFilePath(this));
				String extension = info.getExtension();
				DocumentFile df = DocumentFile.fromSingleUri(this, uri);
				if (df.canWrite() && (FileInfo.hasTextExtension(extension) || FileInfo.hasCSVExtension(extension) || FileInfo.hasSourceCodeExtension(extension))) {
					mFileManager.setFile(info);
					if (mFileManager.save(info, mFileManager.load(info))) {
						openEditor();
					} else {
						Toast.makeText(this, getString(R.string.load_error_SAF), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, this.getString(R.string.file_open_error_extention, extension), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Walks the parallel permission and result arrays and is true if the checked permission
	 * appears with a granted result. Empty arrays, as from a cancelled request, give false.
	 */
	private boolean gotPermission(final String[] permissions, final int[] grantResults, final String check) {
		for (int i = 0; i < permissions.length; i++) {
			final String permission = permissions[i];
			final int result = grantResults[i];
			if (permission.equals(check) && result == PackageManager.PERMISSION_GRANTED) {
				// User has allowed this permission
				return true;
			}
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		mApplication.registerActiveActivity(this);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_GET_ACCOUNT_PERMISSION:
				if (gotPermission(permissions, grantResults, Manifest.permission.GET_ACCOUNTS)) {
					enterFs("drive");
				}
				break;
			case REQUEST_GET_STORAGE_PERMISSION:
				if (gotPermission(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// With storage granted, connection continues in
					// ConnectExternalStorageAsyncTask instead of through enterFs.
					new ConnectExternalStorageAsyncTask(this).execute();
				}
				break;
		}
	}

	@Override
	public void onEnterFileSystem(final String fsId) {
		// The analytics action is sent before any permission or picker step, so it is recorded
		// even if the user backs out.
		mTracker.sendAction(getAction(fsId));
		switch (fsId) {
			case "external":
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					// Out of jail to allow write permission
					mApplication.mOutOfJailTicket = true;
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_GET_STORAGE_PERMISSION);
				}
				else {
					enterFs(fsId);
				}
				break;
			case "drive":
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
						!= PackageManager.PERMISSION_GRANTED) {
					// For Drive, an explanation dialog is posted first. The permission is only
					// requested after OK, and the result then arrives at
					// REQUEST_GET_ACCOUNT_PERMISSION.
					final Runnable r = new Runnable() {
						@Override
						public void run() {
							final AlertDialog.Builder builder = new AlertDialog.Builder(FileListActivity.this);
							final Spannable title = new SpannableString(getText(R.string.drive_permission_title));
							title.setSpan(new TextAppearanceSpan(FileListActivity.this, R.style.DialogTitle), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							builder.setTitle(title);
							builder.setMessage(R.string.drive_permission_explanation);
							builder.setNegativeButton(R.string.button_cancel, null);
							builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									mApplication.mOutOfJailTicket = true;
									ActivityCompat.requestPermissions(FileListActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_GET_ACCOUNT_PERMISSION);
								}
							});
							builder.show();
						}
					};
					mHandler.post(r);
				}
				else {
					enterFs(fsId);
				}
				break;
			// The document picker accepts plain text, markdown and octet-stream types. The result
			// is handled under REQUEST_OPEN_FROM.
			case "saf":
				mApplication.mOutOfJailTicket = true;
				final Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				i.setType("*/*");
				i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "text/plain", "text/markdown", "application/octet-stream" });
				startActivityForResult(i, REQUEST_OPEN_FROM);
				break;
			default:
				enterFs(fsId);
				break;
		}
	}

	/**
	 * Upper-casing uses the root locale, so a Turkish locale still maps "drive" to
	 * ENTER_FILESYSTEM_DRIVE. Any id with no matching constant ends up at ENTER_FILESYSTEM_UNKOWN.
	 */
	private Action getAction(final String fsId) {
		Action action;
		try {
			// Action name is ENTER_FILESYSTEM_ followed by the upper-case id
			action = Action.valueOf("ENTER_FILESYSTEM_" + fsId.toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException ex) {
			// If no associated action was found in the enumeration then set UNKNOWN action
			action = Action.ENTER_FILESYSTEM_UNKOWN;
		}
		return action;
	}

	/**
	 * commitAllowingStateLoss is used because this method is also reached from result and
	 * permission callbacks, where the activity's state may already be saved.
	 */
	private void enterFs(final String fsId) {
		if(fsId.equals("firebase")){
			mApplication.mFileListMode = MODE_LIST_COLLABORATIONS;
			mFragment = new CollaborationListFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, mFragment);
			transaction.commitAllowingStateLoss();
		}
		else if(fsId.equals("trash")) {

			mApplication.mFileListMode = MODE_LIST_FILES;
			mFileManager.setFs(fsId);

			mFragment = new TrashFileListFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, mFragment);
			transaction.commitAllowingStateLoss();
		}
		else {
			// A linked file system starts at the root "/" in a new file list. An unlinked one
			// starts its link flow, and only "dropbox" and "drive" have a flow; any other unlinked
			// id only sets mOutOfJailTicket.
			final FileSystem fs = mFileManager.getFs(fsId);
			if (fs.isLinked()) {
				mApplication.mFileListMode = MODE_LIST_FILES;
				mFileManager.setFs(fsId);
				mFileManager.setCurrentDirectory("/");
				mFragment = new FileListFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, mFragment);
				transaction.commitAllowingStateLoss();

			} else {
				mApplication.mOutOfJailTicket = true;
				if (fsId.equals("dropbox")) {
					// The flag makes onResume enter Dropbox automatically once linking has
					// succeeded.
					mShouldLinkDropbox = true;
					fs.startLink(this, REQUEST_LINK_DROPBOX);
				} else if (fsId.equals("drive")) {
					fs.startLink(this, REQUEST_LINK_DRIVE);
				}
			}
		}
	}

	@Override
	public void onLeaveFileSystem() {
		// Returns to the chooser. It uses a plain commit, unlike enterFs.
		mApplication.mFileListMode = MODE_SELECT_FILE_SYSTEM;
		mFragment = new FsListFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, mFragment);
		transaction.commit();
	}

	@Override
	public void onBackPressed() {
		// Each list fragment handles back itself, by going up a level or leaving its file system.
		// Only the chooser falls through to the default behaviour.
		if (mFragment instanceof FileListFragment) {
			((FileListFragment)mFragment).navigateUp();
		}
		else if (mFragment instanceof TrashFileListFragment) {
			((TrashFileListFragment)mFragment).navigateUp();
		}
		else if (mFragment instanceof CollaborationListFragment) {
			((CollaborationListFragment)mFragment).navigateUp();
		}
		else {
			super.onBackPressed();
		}
	}

	public void openEditor() {
		final Intent intent = new Intent(this, EditorActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// The detector sees every touch before child views do. A consumed gesture returns true, so
		// the children never receive that event.
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * A left swipe opens the editor and a right swipe acts like back. Up and down swipes return
	 * false and are not consumed.
	 */
	@Override
	public boolean onLeftSwipe() {
		openEditor();
		return true;
	}

	@Override
	public boolean onRightSwipe() {
		onBackPressed();
		return true;
	}

	@Override
	public boolean onDownSwipe() {
		// Do nothing
		return false;
	}

	@Override
	public boolean onUpSwipe() {
		// Do nothing
		return false;
	}

}
