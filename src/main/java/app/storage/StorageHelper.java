package app.storage;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The app's private files of downloaded e-books: per user, the JSON of the books on this device
 * ({"data": [book...]}); per book, the record of an older download and its chapter files.
 */
public class StorageHelper {

    /** The user's file; "" when there is none. */
    public static String readData(String userId, Context context) {
        return readLegacyData("offline_books_" + userId, context);
    }

    /** Writes the user's file; the bytes written, or -1 when it fails. */
    public static long writeData(String userId, Context context, String data) {
        try {
            File file = new File(context.getFilesDir(), "offline_books_" + userId);
            FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
            return file.length();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** The file of that name; "" when there is none. */
    public static String readLegacyData(String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        try {
            return file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void deleteData(String name, Context context) {
        new File(context.getFilesDir(), name).delete();
    }
}
