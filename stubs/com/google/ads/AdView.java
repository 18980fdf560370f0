// Stand-in for the ad service's banner view: a grey banner-high view that loads no ads.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	/**
	 * The size and the ad unit id are ignored here, while the real view uses them for its ad.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the whole width offered, whereas a real banner measures to its ad size.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int)(50 * getResources().getDisplayMetrics().density));
	}
}
