package app.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import api.client.ApiClient;

/**
 * Keeps downloaded files in a folder on external storage when it is mounted, otherwise in the app
 * cache directory.
 */
public class FileCache {

    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
    private final File cacheDir;


    public FileCache(Context context) {
        //Find the dir to save cached files
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "examplecache0000");
        else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy and returns
     * false. Neither stream is closed here.
     */
    public boolean copyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Returns the cached path for fileName and downloads only when no file of that name exists
     * yet. The path is returned even if the download failed, and a failed download leaves no file.
     */
    public String downloadFile(String fileName, String url) {

        String filePath = String.format("%s", fileName);
        File file = new File(cacheDir, filePath);

        if (!file.exists()) {
            InputStream is = null;
            OutputStream os = null;
            boolean copied = false;
            try {
                is = ApiClient.fetchStream(new URL(url));
                os = new FileOutputStream(file);
                copied = copyStream(is, os);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(is);
                closeQuietly(os);
                if (!copied)
                    file.delete();
            }
        }
        return file.getAbsolutePath();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
