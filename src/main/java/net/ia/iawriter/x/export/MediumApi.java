package net.ia.iawriter.x.export;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.security.WriterObfuscator;
import net.ia.iawriter.x.utilities.Helpers;

import org.json.JSONObject;

/**
 * Implementation of Medium API
 */
public class MediumApi implements PublishingApi {
    private WriterApplication mApplication;

    private static final String PROTOCOL = "https://";
    private static final String HOST = "api.medium.com";
    private static final String ROOT = "/v1/";

    /**
     * An empty token means none is configured. mUser caches the account for the current token and
     * is cleared whenever the token changes.
     */
    private String mToken = "";
    private MediumUser mUser = null;
    /**
     * Holds user-facing text for the last failure. It is not cleared on success, so read it only
     * after a call has failed.
     */
    private String mLastMessage = "";

    /**
     * Fields copied from the "data" object of the /me response.
     */
    public class MediumUser {
        public String mId;
        public String mUserName;
        public String mName;
        public String mURL;
        public String mImageURL;
    }

    public MediumApi(WriterApplication application) {
        mApplication = application;
    }

    /**
     * Read (and remember) the medium token from the
     * application's preferences.
     */
    public boolean readToken() {
        // Read the current obfuscated value from the preferences
        String encryptedToken = mApplication.mSharedPref.getString("setting.mediumToken", "");
        if (encryptedToken.length() > 0) {
            // If the value has changed, deobfuscate it and reset the current user account
            String newToken = new WriterObfuscator().deobfuscate(encryptedToken);
            // Only a changed token drops the cached user, so repeated reads of the same value keep
            // it.
            if (!mToken.equals(newToken)) {
                this.mToken = newToken;
                this.mUser = null;
            }
        } else {
            this.mToken = "";
            this.mUser = null;
        }
        return this.mToken.length() > 0;
    }

    /**
     * Open a `HttpsURLConnection` to communicate with the medium api
     */
    private HttpsURLConnection openConnection(String urlString, String method) {
        // Returns null after setting mLastMessage on any setup failure, and callers must check for
        // null. No request is sent here; it goes out on the first response or stream call.
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            if (method.equals("POST")) {
                // Output must be enabled before getOutputStream can write the JSON body of a POST.
                conn.setDoOutput(true);
            }
            conn.setRequestMethod(method);

            conn.setRequestProperty("Host", HOST);
            // The token is sent as a bearer token on every request.
            conn.setRequestProperty("Authorization", "Bearer "+this.mToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "utf-8");

        } catch (Exception e) {
            this.mLastMessage = WriterApplication.getContext().getString(R.string.malformed_url_error);
            return null;
        }
        return conn;
    }

    /**
     * Request user information about the user who owns the specified access token,
     * using a GET request at https://api.medium.com/v1/me
     * @return user information on success, null otherwise. Sets mLastMessage on error.
     */
    public MediumUser getUser() {

        // Check that the token has been set
        if (!readToken()) {
            this.mLastMessage = WriterApplication.getContext().getString(R.string.medium_missing_token);
            return null;
        }

        // A cached user is reused; readToken above has already cleared it if the token changed.
        if (this.mUser != null) {
            return this.mUser;
        }

        // Open a connection to the Medium API
        HttpsURLConnection conn = openConnection(PROTOCOL+HOST+ROOT+"me", "GET");
        if (conn == null) {
            // mLastMessage should already be set by the `openConnection()` method, we can just return
            return null;
        }
        MediumUser user;
        try {
            // 401 means the token was rejected. Any status other than 200 and 401 is reported as a
            // server error.
            if (conn.getResponseCode() == 401) {
                this.mLastMessage = WriterApplication.getContext().getString(R.string.medium_invalid_token);
                conn.disconnect();
                return null;
            } else if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                String response = Helpers.readStream(is);
                JSONObject jsonObject = new JSONObject(response);
                is.close();
                // A missing field makes getString throw, which lands in the catch and reports
                // medium_user_error.
                JSONObject data = jsonObject.getJSONObject("data");

                user = new MediumUser();
                user.mId = data.getString("id");
                user.mUserName = data.getString("username");
                user.mName = data.getString("name");
                user.mURL = data.getString("url");
                user.mImageURL = data.getString("imageUrl");
            } else {
                this.mLastMessage = WriterApplication.getContext().getString(R.string.medium_server_error);
                conn.disconnect();
                return null;
            }
        } catch (Exception e) {
            conn.disconnect();
            this.mLastMessage = WriterApplication.getContext().getString(R.string.medium_user_error);
            return null;
        }
        conn.disconnect();
        // Only a fully parsed user is cached.
        this.mUser = user;
        return user;
    }

    /**
     * Create a post through the Medium API
     * @return true on success, false otherwise. Sets mLastMessage on error.
     */
    @Override
    public boolean createPost(String title, String text) {

        // Check that the token has been set
        if (!readToken()) {
            this.mLastMessage = WriterApplication.getContext().getString(R.string.medium_missing_token);
            return false;
        }

        // Check that the current Medium user is defined
        if (mUser == null) {
            // getUser sets mLastMessage on failure; the user id is needed for the posts URL.
            mUser = getUser();
        }
        if (mUser == null) {
            // mLastMessage should have already been set by getUser()
            return false;
        }

        // Open connection to create a medium post
        HttpsURLConnection conn = openConnection(PROTOCOL+HOST+ROOT+"users/" + this.mUser.mId + "/posts", "POST");
        if (conn == null) {
            // mLastMessage should already be set by the `openConnection()` method, we can just return
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            // Posts are always created as markdown drafts, never published directly.
            jsonObject.put("contentFormat", "markdown");
            jsonObject.put("publishStatus", "draft");
            jsonObject.put("title", title);
            jsonObject.put("content", text);

            String body = jsonObject.toString();
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes());
            os.close();

            // Only 201 counts as success. 401, 403 and other statuses each set their own message
            // and fall through to disconnect and return false.
            if (conn.getResponseCode() == 401) {
                this.mLastMessage = WriterApplication.getContext().getString(R.string.medium_invalid_token);
            } else if (conn.getResponseCode() == 403) {
                this.mLastMessage = WriterApplication.getContext().getString(R.string.post_permission_error);
            } else if (conn.getResponseCode() != 201) {
                this.mLastMessage = WriterApplication.getContext().getString(R.string.medium_server_error);
            } else {
                conn.disconnect();
                return true;
            }
        } catch (Exception e) {
            conn.disconnect();
            this.mLastMessage = WriterApplication.getContext().getString(R.string.post_error);
            return false;
        }
        conn.disconnect();
        return false;
    }

    @Override
    public String getLastMessage() {
        return this.mLastMessage;
    }
}
