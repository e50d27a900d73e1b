/*
 * Recognises the app's photo files by name and maps photo numbers to files in a SnapClap folder
 * under the public Pictures directory. A photo file is named SnapClap plus a number, with a .jpg,
 * .jpeg or .png ending and no underscore. When used as a FileFilter, it also tracks in maxNumber
 * the highest number seen across all accept calls.
 */
package com.obvirix.snapclap;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

public final class ImageFileFilter implements FileFilter {
    /**
     * Only ever raised and never reset here, so each listing that needs a fresh maximum needs a
     * new filter.
     */
    transient public int maxNumber;

    @Override
    public final boolean accept(File file) {
        String fileName = file.getName();
        // Every file passed in updates maxNumber before the app-image test decides whether the
        // file is accepted.
        maxNumber = Math.max(maxNumber, parseNumber(fileName));
        return isAppImage(fileName);
    }

    public static int parseNumber(String fileName) {
        if (isAppImage(fileName)) {
            // Index 8 skips the eight letters of SnapClap. "SnapClap12.jpg" becomes "12" and so
            // 12, while "SnapClap.jpg" leaves an empty string and gives 0.
            fileName = fileName.substring(8, fileName.lastIndexOf('.'));
        }
        return !TextUtils.isEmpty(fileName) && TextUtils.isDigitsOnly(fileName) ? Integer.parseInt(fileName) : 0;
    }

    public static File getAlbumDir() {
        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "SnapClap");
        if (!storageDir.exists() || !storageDir.isDirectory()) {
            Log.v("ImageFilesFilter", Environment.DIRECTORY_PICTURES + " DIR CREATED");
            storageDir.mkdir();
        }
        return storageDir;
    }

    /**
     * SnapClap3.png passes, while SnapClap_3.png and SnapClap3.gif fail. The matching is
     * case-sensitive.
     */
    private static boolean isAppImage(String fileName) {
        return !TextUtils.isEmpty(fileName) && fileName.startsWith("SnapClap")
                && fileName.indexOf('_') < 0 && (fileName.endsWith(".jpg") || fileName.endsWith(".png") ||
                fileName.endsWith(".jpeg"));
    }

    public static File getImageFile(String fileName) {
        // A name that is not already a photo name is wrapped, so "12" becomes SnapClap12.jpg.
        if (!isAppImage(fileName))
            fileName = "SnapClap" + fileName + ".jpg";
        return new File(getAlbumDir(), fileName);
    }
}
