// A plain stand-in for Google Mobile Ads' AdView, which no registry here serves: a View the layout
// inflates, showing only its background. No ad is fetched; the loaded request is kept as the view's tag.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setTag(request);
	}
}
