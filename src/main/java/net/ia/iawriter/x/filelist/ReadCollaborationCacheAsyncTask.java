/*
 * Reads a cache file named by the caller from the app cache directory on a background thread and
 * parses it as JSON into a list of FirebaseText. The list is then handed to
 * CollaborationListFragment.onCacheRead on the main thread. The fragment is held weakly, so a
 * pending task does not keep it alive. The read holds LIST_CACHE_LOCK, shared with the fragment
 * class. A read or parse failure leaves the result null, and onCacheRead still receives it.
 */
package net.ia.iawriter.x.filelist;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.firebase.CollaborationHelper;

class ReadCollaborationCacheAsyncTask extends AsyncTask<Void, Void, Void>
{
	private WeakReference<CollaborationListFragment> mListReference;
	private final Gson mGson = new Gson();
	private ArrayList<CollaborationHelper.FirebaseText> mTexts = null;
	private String mFileName;

	ReadCollaborationCacheAsyncTask(CollaborationListFragment list, String fileName)
	{
		mListReference = new WeakReference<>(list);
		mFileName = fileName;
	}

	@Override
	protected Void doInBackground(Void... args)
	{
		StringBuilder builder = new StringBuilder("");

		try
		{
			// it's important to lock while we read the cache file to avoid a race condition
			synchronized (CollaborationListFragment.LIST_CACHE_LOCK)
			{
				final Context context = WriterApplication.getContext();
				// Decoded as UTF-8. The try-with-resources closes the stream before the lock is
				// released.
				try (InputStreamReader fis = new InputStreamReader(new FileInputStream(new File(context.getCacheDir(), mFileName)), "UTF-8"))
				{
					char[] buffer = new char[2048];
					int read;

					while((read = fis.read(buffer)) != -1)
						builder.append(buffer, 0, read);
				}
			}
		}
		catch(Exception ignored)
		{
			// An early return leaves mTexts null, and onPostExecute still runs and passes that
			// null on.
			return null;
		}

		final Type listType = new TypeToken<ArrayList<CollaborationHelper.FirebaseText>>() {}.getType();

		try
		{
			// An empty file yields an empty string here, which Gson turns into null rather than an
			// empty list.
			mTexts = mGson.fromJson(builder.toString(), listType);
		}
		catch(Exception ignored)
		{
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void done)
	{
		// Skipped when the fragment has already been garbage collected.
		CollaborationListFragment list = mListReference.get();
		if(list != null)
			list.onCacheRead(mTexts);
	}
}
