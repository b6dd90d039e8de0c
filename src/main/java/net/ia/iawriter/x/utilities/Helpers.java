/*
 * Small static utilities: reading a stream into a string, checking for an active connected
 * network, and building URL-encoded form bodies for POST requests.
 */
package net.ia.iawriter.x.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ia.iawriter.x.application.WriterApplication;

public class Helpers {
    /**
     * Lines are joined with no separators, so "a\nb" becomes "ab". Any read error returns an empty
     * string and drops whatever was already read. The reader uses the platform default charset.
     */
    public static String readStream(InputStream is) {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder response = new StringBuilder();
        try {
            String line = reader.readLine();
            while (line != null) {
                response.append(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            return "";
        }

        return response.toString();
    }

    public static boolean isDeviceOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) WriterApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static class PostDataBuilder
    {
        /**
         * A LinkedHashMap keeps parameters in insertion order; adding an existing name replaces
         * its value but keeps its first position.
         */
        Map<String, String> mParams;
        public PostDataBuilder()
        {
            mParams = new LinkedHashMap<>();
        }

        public void addParam(String name, String value)
        {
            mParams.put(name, value);
        }

        /**
         * With "UTF-8" and params a="x y", b="1&2", the body is "a=x+y&b=1%262". An unsupported
         * encoding returns null, and a null value is encoded as the text "null".
         */
        public byte[] getData(String encoding)
        {
            try
            {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> pair : mParams.entrySet())
            {
                if (sb.length() != 0)
                {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair.getKey(), encoding));
                sb.append('=');
                sb.append(URLEncoder.encode(String.valueOf(pair.getValue()), encoding));
            }

            return sb.toString().getBytes(encoding);
            }catch(Exception e){return null;}
        }
    }
}
