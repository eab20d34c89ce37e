package com.GarroZa.BinocularsWithAds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// Shows what the app is; opened from the main menu's about item
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.about_text);
		setContentView(text);
	}
}
