/*
 * Finds and names numbered SnapClap image files in a SnapClap folder under the public Pictures
 * directory. Each accept call both filters a name and raises mFileIndex to the largest numeric
 * postfix it has seen. getNewImageFile rescans through this filter to name the next free file.
 */
package com.obvirix.snapclap;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

public class ImageFilesFilter implements FileFilter {

	private static final String LOG_TAG = "ImageFilesFilter";
	private static final String SNAPCLAP_PREFIX = "SnapClap";
	protected static final String IMGS_ARRAY = "imgsArray";
	protected static final String IMG_IDS_ARRAY = "imgIdsArray";
	protected static final String IMG_SELECTED = "imgSelected";
	private transient int mFileIndex;

	/*
	* (non-Javadoc)
	* @see java.io.FileFilter#accept(java.io.File)
	*/
	public boolean accept(File pathname) {
		String fileName = pathname.getName();
		// Every scanned name counts, not just accepted ones: a file named plainly "42" raises the
		// index to 42.
		mFileIndex = Math.max(mFileIndex, getFileIndex(fileName));
		return isImageFileName(fileName);
	}

	static public int getFileIndex(String testFileName){
		String indexStr = getFileNamePostfix(testFileName);
		// SnapClap7.jpg gives 7, while SnapClapA.jpg gives 0.
		return !TextUtils.isEmpty(indexStr) && TextUtils.isDigitsOnly(indexStr)? Integer.parseInt(indexStr) : 0;
	}

	static public String getFileNamePostfix(String testFileName){
		// The postfix lies between the prefix and the last dot, so SnapClap12.jpeg gives "12";
		// other names come back whole.
		return isImageFileName(testFileName)
		? testFileName.substring(SNAPCLAP_PREFIX.length(), testFileName.lastIndexOf('.'))
		: testFileName;
	}

	static public String formatTestName(String testFileName){
		// SnapClap3.jpg becomes "3 SnapClap".
		return getFileNamePostfix(testFileName).concat(" ").concat(SNAPCLAP_PREFIX);
	}

	static public File getSnapClapFotoDir(){
		File snapClapFoto =  new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							  SNAPCLAP_PREFIX);
		// If a plain file already has this name, mkdirs fails and the returned path is not a
		// directory.
		if (!snapClapFoto.exists() || !snapClapFoto.isDirectory()){
			logMsg(Environment.DIRECTORY_PICTURES.concat(" DIR CREATED"));
			snapClapFoto.mkdirs();
		}
		return snapClapFoto;
	}

	static public File[] getSnapClapFilesList(){
		File pictDir = getSnapClapFotoDir();
		ImageFilesFilter imageFileFilter = new ImageFilesFilter();
		File[] snapClapList = pictDir.listFiles(imageFileFilter);
		// listFiles returns null when the path cannot be listed as a directory, so callers get an
		// empty array instead.
		return snapClapList != null ? snapClapList: new File[0];
	}

	private static boolean isImageFileName(String fileName){
		// Names with an underscore are rejected, and extensions must be lowercase.
		return  !TextUtils.isEmpty(fileName) &&
				fileName.startsWith(SNAPCLAP_PREFIX) &&
				fileName.indexOf('_') < 0 &&
				(fileName.endsWith(".jpg")
				 || fileName.endsWith(".png")
				 || fileName.endsWith(".jpeg"));
	}

	public File getNewImageFile(){
		// scanning with this filter updates mFileIndex
		getSnapClapFotoDir().listFiles(this);
		// With SnapClap1.jpg and SnapClap4.jpg present this returns SnapClap5.jpg; mFileIndex
		// never drops on the same instance.
		return getImageFile(Integer.toString(mFileIndex + 1));
	}

	static public File getImageFile(String fileName){
		// A bare postfix such as "5" becomes SnapClap5.jpg, and a null name becomes
		// SnapClapnull.jpg.
		fileName = isImageFileName(fileName) ? fileName:
					   SNAPCLAP_PREFIX.concat(String.valueOf(fileName)).concat(".jpg");
		return new File(getSnapClapFotoDir(), fileName);
	}

	public int getMaxFileIndex(){
		// Zero until accept has run on this instance.
		return mFileIndex;
	}
	private static void logMsg(String msg){

		Log.v(LOG_TAG, msg);
	}

}
