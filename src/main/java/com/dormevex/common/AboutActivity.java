/*
 * Shows the app name and installed version name in a text view. If the package info lookup fails,
 * the screen stays up with the layout but no version text.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import net.lingala.zip4j.R;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_action);
		
		PackageInfo packInfo;
		try {
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Returning here skips setting the text, so the version line keeps whatever the layout
			// defines.
			return;
		}

		final TextView textView = findViewById(com.dormevex.johngbalite.R.id.textView_version);
		textView.setText(getString(R.string.app_name) + " v" + packInfo.versionName);
	}
	
}
