package net.ia.iawriter.x.utilities;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.ia.iawriter.x.application.WriterApplication;

public class CopyHelper {

    private static CopyHelper instance;
    private final WriterApplication mApplication;
    private String mWorkingPath;
    private static String IMAGE_ID = "image";

    public static CopyHelper getInstance() {
        if (instance == null){
            instance = new CopyHelper();
        }
        return instance;
    }

    private CopyHelper() {
        mApplication = (WriterApplication) WriterApplication.getContext();

        try {
            // The canonical path is used when it resolves, otherwise the plain path.
            mWorkingPath = mApplication.getFilesDir().getCanonicalPath();
        } catch (Exception e) {
            mWorkingPath = mApplication.getFilesDir().getPath();
        }
        // Image folder is a sibling of the files directory
        mWorkingPath = mWorkingPath.substring(0, mWorkingPath.lastIndexOf("/") + 1);
        // The images folder sits beside the files directory, so "/a/b/files" becomes "/a/b/image".
        mWorkingPath += IMAGE_ID;

        File file = new File(mWorkingPath);

        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Copy the input image to the IA Writer app location
     * @param sourceLocation image source location
     * @param orderFileName string to append to the end of the name
     * @return name of the copied file inside the working path, or an empty string on failure
     */
    public String copyToAppLocation(String sourceLocation, String orderFileName) {
        try (InputStream in = mApplication.getContentResolver().openInputStream(Uri.parse(sourceLocation))) {
            String mimeType = getMimeType(Uri.parse(sourceLocation));
            // orderFileName is what keeps copies made within the same second apart; a null
            // extension is joined as the text "null".
            String fileName = IMAGE_ID + "_" +
                    new SimpleDateFormat("yyyyMMdd-HHmmss",
                            Locale.getDefault()).format(new Date())
                    + "_" + orderFileName + "." + mimeType;

            try (OutputStream out = new FileOutputStream(mWorkingPath + "/" + fileName)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // Reading stops at end of stream (-1) and also on a zero-length read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            // out and in will be closed automatically by try-with-resources
            return fileName;
        } catch (Exception e) {
            // Any failure, including an unopenable URI, comes back as an empty string, so callers
            // must check for it.
            return "";
        }
    }


    /**
     * Returns an extension without the dot, or null when none is known; content URIs go by their
     * reported MIME type, others by the path suffix.
     */
    public String getMimeType(Uri uri) {
        String extension;

        //Pick the extension source by URI scheme
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //If scheme is a content
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(mApplication.getContentResolver().getType(uri));
        } else {
            //If scheme is a File
            //This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());

        }

        return extension;
    }

    public String getWorkingPath() {
        return mWorkingPath;
    }

}
