/*
 * Shows a full-height interstitial for one entry from the cached interstitial list, falling back
 * to a bundled image or a banner. It reads the list that InternalPrDialog's loader stored, drops
 * links already clicked, weights the first two entries, picks one at random and loads its image
 * from the cache. A tap records a per-link click count, which later excludes that link, and then
 * opens its store page. The method returns false when nothing should be shown, so the caller can
 * skip the dialog.
 */
package com.galravo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galravo.petpopmania.R;
import com.galravo.petpopmania.UpdateManager;
import com.badlogic.gdx.math.MathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class InterstitialInsideDialog {

	private Activity parentActivity;
	/**
	 * The store query chosen for this showing. The click listener reads it at tap time.
	 */
	private String prLink = "";

	public InterstitialInsideDialog(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * <pre>
	 * Used to display internal PR interstitial dialog
	 * </pre>
	 * 
	 * @return false if nothing could be shown
	 */
	public Boolean ShowDialogInterstitialExit() {
		final Dialog dialog = new Dialog(parentActivity, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog_interstitial_inside);

		Helper.initSizeParam(parentActivity);
		List<View> views = new ArrayList<View>();
		ImageView imgPrGame;
		imgPrGame = (ImageView) dialog.findViewById(R.id.imgPrGame);
		SharedPreferences prefs;
		Bitmap bitmap;

		prefs = parentActivity.getSharedPreferences("PrApps_PetPopMania", Activity.MODE_PRIVATE);
		String prApps = prefs.getString(InternalPrDialog.PR_DATA_INTERSTITIAL, "");

		File cacheDir = Helper.getCacheDir(parentActivity);

		if (!"".equals(prApps))
			try {
				String[] apps = prApps.split("@__@");
				List<InternalPrEntity> entities = new ArrayList<InternalPrEntity>();

				// add only Pr links which haven't been clicked yet
				for (int i = 0; i + 1 < apps.length; i += 2) {
					if (Helper.isPrLinkAvailable(parentActivity, apps[i + 1]))
						entities.add(new InternalPrEntity(apps[i], apps[i + 1]));
				}

				// raises the weight of the first two entities
				if (entities.size() > 1) {
					entities.add(1, entities.get(1));
					entities.add(1, entities.get(1));
					entities.add(0, entities.get(0));
					entities.add(0, entities.get(0));
				}

				// items are displayed randomly
				int rdNumber = new Random().nextInt(entities.size());

				// Uses the cached file when present and otherwise downloads it on the calling
				// thread.
				bitmap = Helper.getBitmapFromUrl(cacheDir, entities.get(rdNumber).bitmapUrl);
				prLink = entities.get(rdNumber).prLink;

				// if the link wasn't decoded or network was blocked,
				// our internal PR will be shown
				if (bitmap != null)
					imgPrGame.setImageBitmap(bitmap);
				else {
					imgPrGame.setBackgroundResource(R.drawable.pr_cookie_star);
					prLink = "id=com.galravo.cookiestar";
				}
			} catch (Exception ex) {
				// if the link wasn't decoded or network was blocked,
				// our internal PR will be shown
				imgPrGame.setBackgroundResource(R.drawable.pr_cookie_star);
				prLink = "id=com.galravo.cookiestar";
			}
		else {
			imgPrGame.setBackgroundResource(R.drawable.pr_cookie_star);
			prLink = "id=com.galravo.cookiestar";
		}

		views.add(imgPrGame);
		imgPrGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// If Network is available, increase visiting number. The
				// statistical
				// result will be used to exclude Pr views which occurred over
				// the limit
				if (UpdateManager.isNetworkAvailable(parentActivity)) {

					// Saving PrAppClick
					SharedPreferences prefs = parentActivity.getSharedPreferences(prLink,
							Activity.MODE_PRIVATE);
					// The first click stores 1 and later clicks increment it. The file and key
					// match what Helper.isPrLinkAvailable reads, so any stored click hides the
					// link afterwards.
					int count = prefs.getInt(prLink, -1);
					if (count != -1)
						count++;
					else
						count = 1;

					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(prLink, count);
					editor.commit();
				}

				Helper.gotoApp(parentActivity, prLink);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}

		});
		Boolean result = false;
		// True only if the chosen link, including the bundled fallback's, is unclicked and not
		// this app's own package.
		if (Helper.isPrLinkAvailable(parentActivity, prLink))
			result = true;
		bitmap = Helper.getBitmapFromUrl(cacheDir, "http://promo-cdn.example/logo/pr_banner.jpg");

		// If the link is usable the dialog is shown. If it is used up and there is no banner, it
		// returns false. With a banner, a coin flip either returns false or shows the banner with
		// a listener that opens the developer page.
		if (!result && bitmap == null)// this PR link has gone over the limit
			return false;
		else if (!result && bitmap != null) {
			if (MathUtils.randomBoolean()) {
				return false;
			} else {
				// this item represents our internal PR
				imgPrGame.setImageBitmap(bitmap);
				imgPrGame.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Helper.moreApp(parentActivity);
					}
				});
			}
		}

		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		views.add(btnClose);

		LinearLayout containerPr = (LinearLayout) dialog.findViewById(R.id.containerPr);
		ViewGroup.LayoutParams lp = containerPr.getLayoutParams();
		// Scaled from a 640x960 design. Example: lp.width 600, displayWidth 720, density 2.0 gives
		// 600*720/640 = 675, then 675/2.0 = 337.
		int width = (int) (lp.width * Helper.displayWidth / 640 / Helper.displayScale);
		int height = (int) (lp.height * Helper.displayHeight / 960 / Helper.displayScale);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(width, height);

		containerPr.setLayoutParams(lp1);
		Helper.resizeControls(views, parentActivity);

		// Shown only after sizing, unlike the exit dialog, which is shown before it is resized.
		dialog.show();

		return true;
	}
}
