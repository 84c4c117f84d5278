package kr.dravevel.pengateway.utils;

import android.content.Context;

import java.io.File;

/**
 * Folders of the app's files.
 */
public class FileUtils {
    /** Held while a folder is listed or written. */
    public static final Object fileLock = new Object();

    /** The folder of that name in the app's files, made if it is missing. */
    public static File getFolder(String name, Context context) {
        File folder = new File(context.getFilesDir(), name);
        if (!folder.exists()) {
            // mkdirs also makes any missing parent folders.
            folder.mkdirs();
        }
        return folder;
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // False both when there is no file and when the delete fails.
        return file.exists() && file.delete();
    }
}
