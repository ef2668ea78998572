/*
 * Static helpers shared by the promotion dialogs. They measure the screen and scale views to it,
 * open store pages, keep a file cache of downloaded images, and check whether a promotion link was
 * already clicked. initSizeParam fills the static display fields once, and every later size
 * calculation reads them, so it must run before any scaling. getBitmapFromUrl checks the cache
 * through decodeFile first and downloads into the same file only on a miss. isPrLinkAvailable
 * reads click counts that InterstitialInsideDialog writes.
 */
package com.galravo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

public class Helper {

	public static final String ERROR = "Error";
	public static String rslt = "";
	/**
	 * Zero means not measured yet. On newer API levels displayWidth always holds the shorter
	 * screen side and displayHeight the longer, whatever the orientation.
	 */
	public static int displayWidth;
	public static int displayHeight;
	public static float displayScale;

	public static final String EMPTY_STRING = "";

	/**
	 * Scales each view from a 600x1024 design size to the measured screen. Example: lp.width 300,
	 * displayWidth 720, density 2.0 gives 300*720/600 = 360 (integer division), then 360/2.0 =
	 * 180.
	 */
	public static void resizeControls(List<View> controls, Activity parent) {
		initSizeParam(parent);
		for (View view : controls) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int width = (int) (lp.width * displayWidth / 600 / displayScale);

			int height = (int) (lp.height * displayHeight / 1024 / displayScale);
			// New LinearLayout params replace the old ones, so margins, weight and gravity set on
			// the view's original params are not carried over.
			view.setLayoutParams(new LinearLayout.LayoutParams(width, height));

		}
	}

	@SuppressLint("NewApi")
	public static void initSizeParam(Activity parent) {

		// Measures only while a field is still zero, so later calls reuse the first measurement
		// and cost nothing.
		if (displayHeight == 0 || displayWidth == 0 || displayScale == 0) {

			displayScale = parent.getResources().getDisplayMetrics().density;

			WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);

			// On API 13 and older the raw display size is stored without swapping. Newer levels
			// swap so the height is the longer side, e.g. a 1280x720 landscape reading gives
			// height 1280 and width 720.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
				displayHeight = wm.getDefaultDisplay().getHeight();
				displayWidth = wm.getDefaultDisplay().getWidth();
			}
			else {
				Point point = new Point();
				wm.getDefaultDisplay().getSize(point);
				if (point.x > point.y) {
					displayHeight = point.x;
					displayWidth = point.y;
				} else {
					displayHeight = point.y;
					displayWidth = point.x;
				}
			}
		}

	}

	/**
	 * Opens this app's page on the Google Play store
	 * 
	 * @param parent
	 */
	public static void gotoApp(Activity parent) {
		// Builds the "id=<package>" query that the store URIs append after "details?".
		String data = "id=" + parent.getPackageName();
		gotoApp(parent, data);
	}

	/**
	 * data is appended as-is after "details?". Any exception, including one from the toast, is
	 * swallowed so the caller never sees a failure.
	 */
	public static void gotoApp(Activity parent, String data) {
		try {
			Intent viewIntent = new Intent("android.intent.action.VIEW");
			viewIntent.setData(Uri.parse("market://details?" + data));
			// try to start market app first
			if (!MyStartActivity(viewIntent, parent)) {
				// try to go to market via web page
				viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?" + data));
				// The toast appears only after both the market scheme and the web URL found no
				// activity.
				if (!MyStartActivity(viewIntent, parent)) {
					// yes, really fail. can't go to market
					Toast.makeText(parent, "Could not open Android market, please install the market app.",
							Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * Returns false only for ActivityNotFoundException. Any other exception from startActivity
	 * reaches the caller.
	 */
	private static boolean MyStartActivity(Intent aIntent, Activity parent) {
		try {
			parent.startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Gets a bitmap of an image from its address, using a cached copy when
	 * one exists
	 * 
	 * @param cacheDir
	 * @param url
	 * @return the bitmap, or null if it could not be loaded
	 */
	public static Bitmap getBitmapFromUrl(File cacheDir, String url) {
		// The cache file name is the URL's hash code in decimal with a leading minus removed, so
		// hashes -123 and 123 map to the same file.
		String fileName = String.valueOf(url.hashCode());
		if (fileName != null) {
			if (fileName.contains("-")) {
				fileName = fileName.substring(1);
			}
		}
		File f = new File(cacheDir, fileName);

		// A cache hit returns without any network access. A missing or undecodable file yields
		// null and falls through to the download.
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;
		try {
			URL link = new URL(url);
			String protocol = link.getProtocol();
			// Only http and https are fetched. Any other scheme returns null without creating a
			// cache file.
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
				return null;
			// Both streams are closed before decodeFile runs, so the cached file is complete when
			// decoded.
			try (InputStream is = link.openStream(); OutputStream os = new FileOutputStream(f)) {
				CopyStream(is, os);
			}
			return decodeFile(f);
		} catch (Exception ex) {
			ex.printStackTrace();
			// A download that failed midway leaves no truncated copy in the cache.
			f.delete();
			return null;
		}

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, and leaves both streams open for the
	 * caller. Any failure is rethrown unchecked, which getBitmapFromUrl's catch turns into a null
	 * result.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		try {
			final int BUFFER_SIZE = 1024;
			byte[] bytes = new byte[BUFFER_SIZE];
			for (;;) {
				int count = is.read(bytes, 0, BUFFER_SIZE);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Bitmap decodeFile(File f) {

		// A missing file raises FileNotFoundException, an IOException, so the method returns null
		// instead of throwing.
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			o.inJustDecodeBounds = true;
			o.inScaled = false;
			try (FileInputStream in = new FileInputStream(f)) {
				BitmapFactory.decodeStream(in, null, o);
			}

			// find scale size
			final int REQUIRED_SIZE = 70;
			// Halves while both halves stay at least 70. Example: 400x300 becomes 200x150, then
			// 100x75, and stops because 50 < 70.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
			}

			// decode at full size
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inScaled = false;
			try (FileInputStream in = new FileInputStream(f)) {
				return BitmapFactory.decodeStream(in, null, o2);
			}
		} catch (IOException e) {
		}
		return null;
	}

	public static void moerApp() {

	}

	/**
	 * Same two-step fallback as gotoApp, but with no outer catch, so exceptions other than
	 * ActivityNotFoundException reach the caller.
	 */
	public static void viewMoreApp(Activity parent, String data) {
		Intent viewIntent = new Intent("android.intent.action.VIEW");
		viewIntent.setData(Uri.parse("market://details?" + data));
		// try to start market app first
		if (!MyStartActivity(viewIntent, parent)) {
			// try to go to market via web page
			viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?" + data));
			if (!MyStartActivity(viewIntent, parent)) {
				// yes, really fail. can't go to market
				Toast.makeText(parent, "Could not open Android market, please install the market app.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Opens the developer's page rather than one app's details page, with the same market-then-web
	 * fallback.
	 */
	public static void moreApp(Activity parent) {
		Intent viewIntent = new Intent("android.intent.action.VIEW");

		// try to start market app first
		viewIntent.setData(Uri.parse("market://developer?id=GalraVo"));
		if (!MyStartActivity(viewIntent, parent)) {
			// try to go to market via web page
			viewIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=GalraVo"));
			if (!MyStartActivity(viewIntent, parent)) {
				// yes, really fail. can't go to market
				Toast.makeText(parent, "Could not open Android market, please install the market app.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * <pre>
	 * checks whether a PR link may still be shown: it must not have
	 * been clicked yet and must not point to this app
	 * </pre>
	 * 
	 * @param parent
	 * @param data
	 * @return
	 */
	public static Boolean isPrLinkAvailable(Activity parent, String data) {
		// The click count is stored in a preferences file named by data under the key data, the
		// same pair InterstitialInsideDialog writes. The default -1 means never clicked. Example:
		// one recorded click gives count 1, so the link is unavailable. A link that contains this
		// app's own package name is never available.
		boolean isAvailable = true;

		SharedPreferences pre = parent.getSharedPreferences(data, Activity.MODE_PRIVATE);
		int count = pre.getInt(data, -1);

		if (count > 0 || data == null || data.contains(parent.getPackageName()))
			isAvailable = false;

		return isAvailable;
	}

	/**
	 * Gets the cache path on the external storage card, or the app's cache
	 * folder when no card is mounted
	 * 
	 * @param parent
	 * @return
	 */
	public static File getCacheDir(Activity parent) {
		// Chooses the folder the same way as InternalPrDialog.initConfirmDialog, so both read and
		// write one cache. The result is null only if an exception occurs before assignment.
		File cacheDir = null;
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				cacheDir = new File(Environment.getExternalStorageDirectory(), "PetPopManiaCache");
			else
				cacheDir = parent.getCacheDir();

			if (!cacheDir.exists())
				cacheDir.mkdirs();
		} catch (Exception ex) {

		}
		return cacheDir;
	}

	/**
	 * Divides by the density ratio against 160 dpi. Example: 300 px at 320 dpi gives 300 / 2 = 150
	 * dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
}
