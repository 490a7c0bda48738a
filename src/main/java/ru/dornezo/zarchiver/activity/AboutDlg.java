package ru.dornezo.zarchiver.activity;

import activity.PrivacyPolicyClickListener;
import activity.TermsClickListener;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import ru.dornezo.zarchiver.R;

/**
 * The app's name and version, with links to the terms of service (shown in an alert) and to the
 * privacy policy (opened by another app).
 */
public class AboutDlg extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_about);
		try
		{
			((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.ABT_VERSION, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
			// The app's own package is always there.
		}
		findViewById(R.id.tvTerms).setOnClickListener(new TermsClickListener(this));
		findViewById(R.id.tvPrivacy).setOnClickListener(new PrivacyPolicyClickListener(this));
	}
}
