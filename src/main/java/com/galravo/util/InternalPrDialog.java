/*
 * Prefetches promotion data and images in the background and shows the exit-confirmation dialog.
 * initConfirmDialog picks the cache folder and starts PhotosLoader. PhotosLoader fetches list
 * strings through WSConsumeHelper, stores them in shared preferences, and downloads the listed
 * images with Helper.getBitmapFromUrl, so InterstitialInsideDialog can later find them already
 * cached under the same preferences key. ShowDialogConfirmExit builds the dialog, wires its three
 * buttons, and scales the layout from the shared display values.
 */
package com.galravo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galravo.petpopmania.PikachuActivity;
import com.galravo.petpopmania.R;
import com.galravo.petpopmania.UpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class InternalPrDialog {
	/**
	 * Preferences key for the interstitial list. InterstitialInsideDialog reads it from the same
	 * preferences file.
	 */
	static public String PR_DATA_INTERSTITIAL = "PrInterstitial_jewelsblast";
	private final String INTERSTITIAL_ID = "1000";// this is used for interstitial
													// Internal PR
	/** Internal PR data will be cached on external storage when available **/
	private File cacheDir;
	private PikachuActivity parentActivity;
	private int indexImg = 0;

	/**
	 * Constructor
	 * 
	 * <pre>
	 * Instantiate an object by its parent, which used 
	 * to access many toolkits from Activity such as Toast
	 * and Shared Preference
	 * </pre>
	 * 
	 * @param parentActivity
	 *            the activity that owns the dialog
	 */
	public InternalPrDialog(PikachuActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * Prepares the cache folder and starts loading Internal PR data in the
	 * background
	 * 
	 */
	public void initConfirmDialog() {
		try {
			// Must pick the same folder as Helper.getCacheDir, or the interstitial dialog would
			// miss the prefetched images.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				cacheDir = new File(Environment.getExternalStorageDirectory(), "PetPopManiaCache");
			else
				cacheDir = parentActivity.getCacheDir();

			if (!cacheDir.exists())
				cacheDir.mkdirs();

			// Each call creates a new loader, so calling this twice runs two downloads at once. A
			// freshly created thread is always in state NEW.
			PhotosLoader pl = new PhotosLoader();
			// One step below normal priority, so the background downloads yield to the UI thread.
			pl.setPriority(Thread.NORM_PRIORITY - 1);
			if (pl.getState() == Thread.State.NEW)
				pl.start();

		} catch (Exception ex) {

		}
	}

	/**
	 * <pre>
	 * loads PR data via WebService and downloads all images into the 
	 * cache path
	 * </pre>
	 * 
	 */
	class PhotosLoader extends Thread {

		@Override
		public void run() {
			// Any exception ends the whole run silently, so a failure in the first list also skips
			// the interstitial downloads.
			try {
				/**
				 * Checks your network connection
				 */
				if (UpdateManager.isNetworkAvailable(parentActivity)) {
					String rawInfo;
					SharedPreferences pre = parentActivity.getSharedPreferences("PrApps_PetPopMania",
							Activity.MODE_PRIVATE);

					/**
					 * Internal PR here
					 */
					rawInfo = pre.getString("PrAppsData_PetPopMania", "");

					// refreshes data about 1 in 5 times
					int rdNumber = new Random().nextInt(5);
					// Fetches when nothing is stored, or on a random draw of 0 out of 5. Otherwise
					// the stored string is reused. commit writes synchronously, which is
					// acceptable on this background thread.
					if ("".equals(rawInfo) || rdNumber == 0) {
						rawInfo = WSConsumeHelper.callInternalPr(parentActivity, "4");
						SharedPreferences.Editor editor = pre.edit();
						editor.putString("PrAppsData_PetPopMania", rawInfo);

						editor.commit();
					}
					// Fields alternate between an image URL and a store query, so image URLs sit
					// at even indexes.
					String array[] = rawInfo.split("@__@");
					// Downloads up to the first 4 images. Example: 6 fields visit indexes 0, 2 and
					// 4, and the 2*i bound stops the loop before index 6.
					for (int i = 0; i < 4 && 2 * i < array.length; i++) {
						Helper.getBitmapFromUrl(cacheDir, array[2 * i]);
					}

					/**
					 * Interstitial here
					 */
					rawInfo = pre.getString(PR_DATA_INTERSTITIAL, "");
					// refreshes data about 1 in 4 times
					rdNumber = new Random().nextInt(4);
					// Same refresh rule as above, with a draw out of 4.
					if ("".equals(rawInfo) || rdNumber == 0) {
						rawInfo = WSConsumeHelper.callInternalPr(parentActivity, INTERSTITIAL_ID);
						SharedPreferences.Editor editor = pre.edit();
						editor.putString(PR_DATA_INTERSTITIAL, rawInfo);

						editor.commit();
					}
					array = rawInfo.split("@__@");

					// Up to 8 images for the interstitial list, bounded the same way.
					for (int i = 0; i < 4 * 2 && 2 * i < array.length; i++) {
						Helper.getBitmapFromUrl(cacheDir, array[2 * i]);
					}
					// Also caches the banner that InterstitialInsideDialog shows when its chosen
					// link is already used up.
					Helper.getBitmapFromUrl(cacheDir, "http://promo-cdn.example/logo/pr_banner.jpg");
				}
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * Shows the dialog first and sizes it afterwards. The container is scaled from a 640x960
	 * design and the buttons from 600x1024 through resizeControls.
	 */
	public void ShowDialogConfirmExit() {
		final Dialog confirmExitDialog = new Dialog(parentActivity, R.style.FullHeightDialog);
		confirmExitDialog.setContentView(R.layout.dialog_confirm_exit);

		confirmExitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		Button btnYes = (Button) confirmExitDialog.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmExitDialog.dismiss();
				// Dismisses before finishing, so the dialog is not left attached to a finishing
				// activity.
				parentActivity.finish();
			}
		});

		/**
		 * Goto Google Play Store
		 * 
		 */
		Button btnMoreApp = (Button) confirmExitDialog.findViewById(R.id.btnMoreApp);
		btnMoreApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmExitDialog.dismiss();
				// Records the click through the owning activity before leaving for the store.
				parentActivity.logButtonClick("Exit Dialog", "MoreGame");
				Helper.moreApp(parentActivity);
			}
		});

		Button btnNo = (Button) confirmExitDialog.findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmExitDialog.dismiss();
			}
		});
		confirmExitDialog.show();

		// Ensures the display fields are filled before the container calculation below reads them.
		// resizeControls calls it again but only reuses the cached values.
		Helper.initSizeParam(parentActivity);
		List<View> views = new ArrayList<View>();
		views.add(btnYes);
		views.add(btnNo);
		views.add(btnMoreApp);

		LinearLayout containerPr = (LinearLayout) confirmExitDialog.findViewById(R.id.containerPr);
		ViewGroup.LayoutParams lp = containerPr.getLayoutParams();
		// Example: lp.width 640 on a 720-wide screen at density 2.0 gives 640*720/640 = 720, then
		// 720/2.0 = 360.
		int width = (int) (lp.width * Helper.displayWidth / 640 / Helper.displayScale);
		int height = (int) (lp.height * Helper.displayHeight / 960 / Helper.displayScale);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(width, height);

		containerPr.setLayoutParams(lp1);
		Helper.resizeControls(views, parentActivity);
	}
}
