/*
 * Shares text, and optionally a file, through the Android share chooser opened from
 * WelbeLioActivity.mSingleton. jniShareActivity sends a non-empty path to
 * safeCopyFileToShareFolder, which copies the file into a "share" folder under the app's files
 * directory and returns a FileProvider content URI for the copy. If the path is empty or the copy
 * fails, only plain text is shared. Errors are logged through Logger.logThrowable and are not
 * thrown back to the caller.
 */
package com.wellevex.lib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;

import com.welbelio.sdk.R;
import com.wellevex.lib.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LuaAcquisition{
	public static final String TAG = "LuaAcquisition";

	
	static Context getContext(){
		return WelbeLioActivity.mSingleton;
	}

	/**
	 * Only logs and always returns 0.
	 */
	public static int jniGetShareActivityResult(){
		Logger.v(TAG, "jniGetShareActivityResult");
		return 0;
	}

	/**
	 * Creates missing parent folders and the target file, then copies in 1 KB chunks until read
	 * returns -1; FileOutputStream truncates an existing target, so it is overwritten.
	 */
	static void copy(File src, File dst) throws IOException{
		Logger.v(TAG, "src =>" + src.getAbsolutePath());
		Logger.v(TAG, "dst =>" + dst.getAbsolutePath());
		Logger.v(TAG, "src =>" + src.length());
		Logger.v(TAG, "dst =>" + dst.length());

		dst.getParentFile().mkdirs();
		dst.createNewFile();
		InputStream in = null;
		OutputStream out = null;
		try{
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			// The streams are closed here on success; the closeQuietly calls in finally cover the
			// path where an exception leaves them open.
			in.close();
			out.close();
		}
		finally{
			FileUtils.closeQuietly(in);
			FileUtils.closeQuietly(out);
		}
	}

	/**
	 * With no slash, lastIndexOf gives -1, so the whole string is returned; for example
	 * "a/b/c.jpg" gives "c.jpg".
	 */
	static String getLastPathComponent(String in_Path){
		return in_Path.substring(in_Path.lastIndexOf('/') + 1);
	}

	static Uri safeCopyFileToShareFolder(Activity in_Activity, String in_Path){
		Logger.v(TAG, "safeCopyFileToShareFolder" + in_Path);

		File m_applicationDir = in_Activity.getFilesDir();
		File m_picturesDir = new File(m_applicationDir + "/share");
		// Only the file name is kept, so sources with the same name in different folders overwrite
		// each other's copy.
		File fileWithinMyDir = new File(m_picturesDir, getLastPathComponent(in_Path));
		Logger.v(TAG, "=>" + fileWithinMyDir.getAbsolutePath());
		File src = new File(in_Path);

		// The URI is built before the copy. A failed copy is logged and gives no URI, so only the
		// text is shared.
		Uri validUrl = FileProvider.getUriForFile(getContext(), in_Activity.getString(R.string.welbelio_content_provider), fileWithinMyDir);
		Logger.v(TAG, "=>" + validUrl.getPath());
		try {
			copy(src, fileWithinMyDir);
		}
		catch(Throwable t) {
			Logger.logThrowable(t);
			validUrl = null;
		}
		Logger.v(TAG, "Share file size: " + fileWithinMyDir.length());
		return validUrl;
	}

	public static void jniShareActivity(String title, String text, String in_Path){
		try{
			Activity m_activity = WelbeLioActivity.mSingleton;
			Uri imageUri = null;
			// A null path throws here and is caught below, so nothing is shared.
			if(in_Path.length() > 0){
				imageUri = safeCopyFileToShareFolder(m_activity, in_Path);
			}

			ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(m_activity);
			builder.setType("text/plain");
			builder.setText(text);

			if(imageUri != null){
				// The type becomes "image/jpg" whenever a file is attached, whatever its
				// extension.
				builder.setStream(imageUri).setType("image/jpg");
			}
			builder.setChooserTitle(title);
			builder.startChooser();
		}
		catch(Throwable t) {
			Logger.logThrowable(t);
		}
	}
}
