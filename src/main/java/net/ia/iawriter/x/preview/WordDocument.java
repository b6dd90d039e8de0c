/*
 * Builds a .docx file from a bundled Word template. createDocument copies every entry of the
 * word.zip asset into a new temporary file under the cache's export folder, then adds the given
 * XML as word/document.xml. The caller gets that file, or null if any step throws. cleanup deletes
 * the export folder together with every file made in it.
 */
package net.ia.iawriter.x.preview;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.ia.iawriter.x.application.WriterApplication;

public class WordDocument {
    /**
     * fileName is only the prefix passed to createTempFile, so the final name gets a generated
     * part before .docx. A prefix shorter than three characters makes createTempFile throw, and
     * the method then returns null.
     */
    public File createDocument(WriterApplication application, String xml, String fileName) {
        InputStream inputStream = null;
        OutputStream outStream = null;
        try {
            inputStream =
                    application.getAssets().open("word.zip");
            File file = new File(application.getCacheDir(), "export");
            // Creates the export folder on first use; if it already exists, the call changes
            // nothing.
            file.mkdirs();

            File tempFile = File.createTempFile(fileName,".docx", file);
            outStream = new FileOutputStream(tempFile);

            ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(outStream));

            ZipEntry entry = null;

            // copy the template archive, then append the generated document body
            while ((entry = zipIn.getNextEntry()) != null) {


                // A fresh entry with only the name is written, so the output archive works out
                // sizes and checksums again.
                ZipEntry copied = new ZipEntry(entry.getName());

                zipOut.putNextEntry(copied);

                byte[] buffer = new byte[1024];
                int count;
                while ((count = zipIn.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, count);
                }

                zipOut.closeEntry();
            }

            // Added after the copy, so word.zip must not already contain word/document.xml, or
            // putNextEntry throws a duplicate-entry ZipException and null is returned.
            ZipEntry xmlEntry = new ZipEntry("word/document.xml");

            zipOut.putNextEntry(xmlEntry);
            zipOut.write(xml.getBytes());
            zipOut.closeEntry();

            zipIn.close();
            // Closing zipOut finishes the archive by writing its central directory; without this
            // the file is not a readable zip.
            zipOut.close();

            inputStream.close();
            outStream.close();

            return tempFile;

        } catch (Exception e) {

            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {
            }
            try {
                if (outStream != null) outStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes children before the folder itself, because File.delete fails on a directory that is
     * not empty.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Removes the whole export folder, so every file that createDocument returned before is
     * deleted as well.
     */
    public static void cleanup() {
        deleteRecursive(new File(WriterApplication.getContext().getCacheDir(), "export"));
    }
}
