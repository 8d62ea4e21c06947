package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the project's classes; the members without a Context use App.sActivity.
 */
public class Utils {
	private static final String TAG = "Mobile";

	public static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
	public static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();

	/** A bitmap decoded from the application's assets, or null. */
	public static Bitmap j(Context context, String assetPath) {
		// The asset stream is closed whether decoding works or not. decodeStream itself returns
		// null for data it cannot decode.
		try (InputStream stream = context.getAssets().open(assetPath)) {
			return BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			S("Utils.j( " + assetPath + " ): " + e);
			return null;
		}
	}

	/** Density-independent pixels to pixels. */
	public static int r(Context context, int dp) {
		// Rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15, and 3 dp gives
		// 4.5, which rounds to 5.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** The screen width in pixels. */
	public static int kN() {
		return App.sActivity.getResources().getDisplayMetrics().widthPixels;
	}

	/** True in landscape. */
	public static boolean kO() {
		return App.sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** True where the device's natural orientation is portrait. */
	public static boolean kR() {
		// A portrait-natural device is landscape exactly when turned. A phone at ROTATION_90 in
		// landscape gives true, and a tablet at ROTATION_0 in landscape gives false.
		int rotation = getRotation();
		boolean landscape = kO();
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		return landscape == turned;
	}

	/** The current screen orientation as an ActivityInfo.SCREEN_ORIENTATION_* value. */
	public static int kS() {
		int rotation = getRotation();
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		boolean reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		// True when the screen is portrait now. For example, a phone (kR true) at ROTATION_180 is
		// not turned, which gives REVERSE_PORTRAIT.
		if (kR() != turned)
			return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	/** The display rotation, 0 to 3. */
	public static int getRotation() {
		WindowManager windowManager = (WindowManager) App.sActivity.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay().getRotation();
	}

	/** The path of a new, unique file with that extension in a subfolder of the data directory. */
	public static String b(String subfolder, String extension) {
		File folder = new File(getDataDirectory(), subfolder);
		// The result is ignored. If the folder cannot be made, createTempFile throws and null is
		// returned.
		folder.mkdirs();
		try {
			// The name is "capture", a random part, then the extension. The extension must carry
			// its own dot, e.g. ".jpg"; null gives ".tmp".
			return File.createTempFile("capture", extension, folder).getPath();
		} catch (IOException e) {
			S("Utils.b( " + subfolder + " ): " + e);
			return null;
		}
	}

	public static String getDataDirectory() {
		return App.sActivity.getFilesDir().getPath();
	}

	/** The canonical path of the external files directory, or null. */
	public static String getExchangeDirectory() {
		// getExternalFilesDir gives null when shared storage is unavailable. The canonical path
		// resolves symbolic links.
		File dir = App.sActivity.getExternalFilesDir(null);
		try {
			return dir != null ? dir.getCanonicalPath() : null;
		} catch (IOException e) {
			return null;
		}
	}

	public static void R(String message) {
		Log.i(TAG, message);
	}

	public static void S(String message) {
		Log.e(TAG, message);
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logDebug(String message) {
		Log.d(TAG, message);
	}
}
