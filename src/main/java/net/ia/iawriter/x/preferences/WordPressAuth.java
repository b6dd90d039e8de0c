package net.ia.iawriter.x.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.preview.PreviewActivity;
import net.ia.iawriter.x.security.WriterObfuscator;
import net.ia.iawriter.x.utilities.WriterActivity;

/**
 * Connects a WordPress.com site. The authorize page opens in a WebView; its redirect carries the
 * access token, the blog id and the blog URL, which are appended to the three space-separated
 * site lists that WordPressApi, ExportAsyncTask and PreviewActivity read. Then it returns to the
 * screen named by ADD_BLOG_URL_FLAG.
 */
public class WordPressAuth extends WriterActivity {

    /**
     * getClassName() of the screen that opened this one, set by the caller before starting it.
     * Null or any other value returns to the settings.
     */
    public static String ADD_BLOG_URL_FLAG = null;

    private static final String AUTHORIZE_URL = "https://public-api.wordpress.com/oauth2/authorize";
    private static final String CLIENT_ID = "YOUR_WORDPRESS_CLIENT_ID";
    private static final String REDIRECT_URI = "https://localhost/wordpress-auth";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onRedirect(request.getUrl());
            }
        });
        setContentView(webView);

        // The implicit grant: the token comes back in the redirect, no secret is needed here.
        webView.loadUrl(Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "token")
                .build().toString());
    }

    /**
     * Handles the redirect to REDIRECT_URI and lets the WebView load every other page. The
     * values come in the fragment: #access_token=...&blog_id=...&blog_url=... A redirect without
     * them (denied or failed) stores nothing.
     */
    boolean onRedirect(Uri uri) {
        if (!uri.toString().startsWith(REDIRECT_URI)) {
            return false;
        }
        Uri values = Uri.parse(REDIRECT_URI + "?" + uri.getEncodedFragment());
        String token = values.getQueryParameter("access_token");
        String blogId = values.getQueryParameter("blog_id");
        String blogUrl = values.getQueryParameter("blog_url");
        if (token != null && blogId != null && blogUrl != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            WriterObfuscator obfuscator = new WriterObfuscator();
            preferences.edit()
                    .putString(SettingsActivity.KEY_WORDPRESS_TOKEN, append(preferences, obfuscator, SettingsActivity.KEY_WORDPRESS_TOKEN, token))
                    .putString(SettingsActivity.KEY_WORDPRESS_BLOG_ID, append(preferences, obfuscator, SettingsActivity.KEY_WORDPRESS_BLOG_ID, blogId))
                    .putString(SettingsActivity.KEY_WORDPRESS_BLOG_URL, append(preferences, obfuscator, SettingsActivity.KEY_WORDPRESS_BLOG_URL, blogUrl))
                    .apply();
        }
        returnToCaller();
        return true;
    }

    /**
     * The stored list with value added at its end, obfuscated again. A missing list deobfuscates
     * to "" and so starts with value alone.
     */
    private static String append(SharedPreferences preferences, WriterObfuscator obfuscator, String key, String value) {
        String list = obfuscator.deobfuscate(preferences.getString(key, null));
        return obfuscator.obfuscate(list.isEmpty() ? value : list + " " + value);
    }

    /**
     * Brings the named screen back to the top, closing this one.
     */
    private void returnToCaller() {
        Class<?> target;
        if (EditorActivity.getClassName().equals(ADD_BLOG_URL_FLAG)) {
            target = EditorActivity.class;
        } else if (PreviewActivity.getClassName().equals(ADD_BLOG_URL_FLAG)) {
            target = PreviewActivity.class;
        } else {
            target = SettingsActivity.class;
        }
        ADD_BLOG_URL_FLAG = null;
        Intent intent = new Intent(this, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
