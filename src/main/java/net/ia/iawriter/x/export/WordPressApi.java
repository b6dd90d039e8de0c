package net.ia.iawriter.x.export;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.security.WriterObfuscator;
import net.ia.iawriter.x.utilities.Helpers;

public class WordPressApi implements PublishingApi
{
	/**
	 * The Authorization header and the post path are built from these statics; readToken does not
	 * assign them.
	 */
	public static String TOKEN = "";
	public static String BLOG_ID = "";

	private static final String HOST = "public-api.wordpress.com";
	private static final String PROTOCOL = "https://";
	/**
	 * Request URLs are PROTOCOL + HOST + ROOT + path; for example, the path sites/42/posts/new is
	 * appended directly after ROOT.
	 */
	private static final String ROOT = "/rest/v1.1/";

	private WriterApplication mApplication;
	private String mToken = null;
	private String mBlogId = null;
	private String mBlogUrl = null;
	/**
	 * Stays empty until a failure sets it.
	 */
	private String mLastMessage = "";

	public WordPressApi(WriterApplication application)
	{
		mApplication = application;
	}

	/**
	 * Read the WordPress token from preferences. This automatically deobfuscates it. 
	 * @return		true if string was read
	 */
	public boolean readToken()
	{
		// Read access token.
		mToken = null;
		// A null default distinguishes a missing preference from a stored value.
		String token = mApplication.mSharedPref.getString(
			"setting.wordPressToken", null);

		if (token != null)
		{
			// Deobfuscate value.
			WriterObfuscator obfuscator = new WriterObfuscator();
			mToken = obfuscator.deobfuscate(token);

			if (mToken.length() > 0)
			{
				// Read blog id.
				token = mApplication.mSharedPref.getString(
					"setting.wordPressBlogId", null);
				// Assigned before the null check, so an absent preference leaves mBlogId null and
				// makes the method return false.
				mBlogId = token;

				if (token != null)
				{
					mBlogId = obfuscator.deobfuscate(token);
				}

				// Read blog URL.
				token = mApplication.mSharedPref.getString(
					"setting.wordPressBlogUrl", null);
				mBlogUrl = token;

				if (token != null)
				{
					mBlogUrl = obfuscator.deobfuscate(token);
				}
			}
		}

		// Requires a non-empty token; the blog id and URL only need to be non-null and may be
		// empty.
		return mToken != null && mToken.length() > 0 &&
			mBlogId != null && mBlogUrl != null;
	}

	/**
	 * Returns an unconnected request, or null with the malformed-URL message set when building the
	 * URL or connection throws.
	 */
	private HttpsURLConnection openConnection(String absolutePath, String method)
	{
		try {
			URL url = new URL(PROTOCOL + HOST + ROOT + absolutePath);
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

			// Output is enabled only for POST so that createPost can call getOutputStream.
			if (method.equals("POST"))
			{
				connection.setDoOutput(true);
			}

			connection.setRequestMethod(method);
			connection.setRequestProperty("Authorization", "Bearer " + TOKEN);

			return connection;
		} catch (Exception exception) {
			mLastMessage = WriterApplication.getContext().getString(R.string.malformed_url_error);
			return null;
		}
	}

	//
	// PublishingApi implementation
	//

	@Override
	public boolean createPost(String title, String text)
	{
		// Read tokens.
		if (!readToken()) {
			mLastMessage =	WriterApplication.getContext()
				.getString(R.string.wordpress_missing_token);
			return false;
		}

		// Open connection.
		HttpsURLConnection connection = openConnection(
			"sites/" + BLOG_ID + "/posts/new", "POST");

		// Replaces the malformed-URL message from openConnection with the generic post error.
		if (connection == null) {
			mLastMessage = WriterApplication.getContext().getString(R.string.post_error);
			return false;
		}

		// Build post data.
		Helpers.PostDataBuilder postData = new Helpers.PostDataBuilder();
		postData.addParam("title", title);
		postData.addParam("content", text);
		// The post is created as a draft rather than being published.
		postData.addParam("status", "draft");

		// Convert data.
		byte[] postDataBytes = postData.getData("UTF-8");

		// A null result from getData is treated as an encoding failure.
		if (postDataBytes == null)
		{
			mLastMessage = WriterApplication.getContext().getString(R.string.post_error);
			return false;
		}

		// Add parameters.
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The length is a byte count of the encoded data, which differs from the character count
		// when the text has multi-byte UTF-8 characters.
		connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));

		// Write data and test response code.
		try
		{
			// Write data.
			connection.getOutputStream().write(postDataBytes);

			// Test response code.
			boolean success = false;
			// 403 gets a permission message; only exactly 200 counts as success, so another 2xx
			// code such as 201 is reported as a post error.
			if (connection.getResponseCode() == HttpsURLConnection.HTTP_FORBIDDEN) {
				mLastMessage =		  WriterApplication.getContext()
					.getString(R.string.post_permission_error);
			}
			else if (connection.getResponseCode() == 200)
			{
				success = true;
			} else {
				mLastMessage = WriterApplication
					.getContext().getString(R.string.post_error);
			}

			// Try disconnecting if we can.
			connection.disconnect();
			return success;
		}
		catch (Exception exception)
		{
			// Disconnect anyway.
			connection.disconnect();

			// Reached on I/O errors while writing the body or reading the response code.
			mLastMessage = WriterApplication
				.getContext().getString(R.string.post_error);
			return false;
		}
	}

	@Override
	public String getLastMessage()
	{
		return mLastMessage;
	}
}
