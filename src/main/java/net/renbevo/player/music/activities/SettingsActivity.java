/*
 * Settings screen with rows for sending feedback mail, rating the app in the store, opening the
 * developer's store page, sharing, and a gift that shows an interstitial ad, plus the app version
 * and a banner ad. onCreate wires each row to one private helper and sets up both ads, each with
 * its own retry counter for failed loads. Store links try the market: scheme first and fall back
 * to the web page when no activity handles it. shareApp builds one targeted send intent per known
 * app through createShareIntent and offers them all in a single chooser.
 */
package net.renbevo.player.music.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.ui.UiConstants;

public class SettingsActivity extends AppCompatActivity
{
	private InterstitialAd interstitialAd;
	/**
	 * Number of interstitial retries since the ad was last closed, capped at 3 in
	 * onAdFailedToLoad.
	 */
	private int interstitialFailCount = 0;
	/**
	 * Number of banner retries. It is set to 0 in onCreate and never reset afterwards, so the
	 * banner gets at most 5 retries per activity instance.
	 */
	private int adViewFailCount;
	private ProgressBar giftProgressBar;
	/**
	 * Filled in onCreate; rateApp reads its packageName.
	 */
	private PackageInfo packageInfo;
	
	/**
	 * Returns a plain-text send intent pinned to the first installed send handler whose package or
	 * activity name contains shareType. It returns null when nothing matches or no handler exists.
	 * Only the installed names are lowercased, so shareType must already be lowercase. For
	 * example, "twitter" matches a package name containing Twitter in any case.
	 */
	private Intent createShareIntent(final String shareType) 
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");		
		
		List<ResolveInfo> resInfo = SettingsActivity.this.getPackageManager().queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty())
		{
			boolean success = false;
			for (ResolveInfo info : resInfo) 
			{
				if (info.activityInfo.packageName.toLowerCase().contains(shareType) 
						|| info.activityInfo.name.toLowerCase().contains(shareType)) 
				{
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,"MP3 Music Player");
					shareIntent.putExtra(Intent.EXTRA_TEXT,"http://play.google.com/store/apps/details?id=net.renbevo.player.music");
					shareIntent.setPackage(info.activityInfo.packageName);
					success = true;
					break;
				}
			}
			return success ? shareIntent : null;
		}
		
		return null;
	}
	
	private void setupToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.toolbar_settings_back);		
		backButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				finish();
			}
		});		
	}
	
	private void sendFeedback()
	{
		// ACTION_SENDTO with a mailto URI limits the handlers to email apps. If starting the
		// chooser throws ActivityNotFoundException, the catch shows a toast instead.
		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title)); 
				
		try 
		{
		    startActivity(Intent.createChooser(emailIntent, "Send feedback"));
		}
		catch (ActivityNotFoundException ex) 
		{
			Toast.makeText(SettingsActivity.this, R.string.msg_no_email_app, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void rateApp()
	{
		try 
		{
			// The market: URI opens the store app. When no activity handles that scheme, the catch
			// retries with the web URL for the same package.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageInfo.packageName)));
		} 
		catch (ActivityNotFoundException anfe) 
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageInfo.packageName)));
		}		
	}
	
	private void openDeveloperPage()
	{
		try 
		{
			// Same fallback order as rateApp: the store app first, then the web page.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Example+Studio")));
		} 
		catch (ActivityNotFoundException anfe) 
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));
		}
	}
	
	private void shareApp()
	{
		List<Intent> targetShareIntents = new ArrayList<Intent>();
		
		// createShareIntent matches each name as a lowercase substring. Names with no installed
		// match are dropped.
		String[] targetApps = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};
		for (String app : targetApps)
		{
			Intent intent = createShareIntent(app);
			if (intent != null)
				targetShareIntents.add(intent);
		}
		
		// None of the target apps is installed
		if (targetShareIntents.isEmpty())
			return;
		
		// The first intent found becomes the chooser's main target and the rest go into
		// EXTRA_INITIAL_INTENTS. For example, if twitter and gmail are found, twitter is the base
		// and gmail is the one extra entry. remove(0) must run before toArray so the base is not
		// listed twice.
		Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share app");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
		
		startActivity(chooserIntent);
	}
	
	/**
	 * Shows the interstitial at once if it is loaded. Otherwise it requests a load, shows the
	 * spinner, and checks once more after 5 seconds.
	 */
	private void showGiftAd()
	{
		if (interstitialAd.isLoaded())
			interstitialAd.show();
		else
		{
			giftProgressBar.setVisibility(View.VISIBLE);
			interstitialAd.loadAd(UiConstants.adRequest);
			// An interval equal to the total time makes this a single 5-second wait. If the ad has
			// still not loaded by then, the spinner is hidden and nothing is shown.
			new CountDownTimer(5000, 5000)
			{
				@Override
				public void onFinish() 
				{
					giftProgressBar.setVisibility(View.GONE);
					if (interstitialAd.isLoaded())
						interstitialAd.show();
				}

				@Override
				public void onTick(long millisUntilFinished) {}						
			}.start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// A null bundle means the superclass restores no earlier state.
		super.onCreate(null);
		setContentView(R.layout.activity_settings);
		
		setupToolbar();
		
		// Setup clicking listeners for all options
		LinearLayout feedbackLayout = (LinearLayout) findViewById(R.id.ll_settings_feedback);
		feedbackLayout.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				sendFeedback();
			}
		});
		
		LinearLayout rateLayout = (LinearLayout) findViewById(R.id.ll_settings_rate);
		rateLayout.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				rateApp();
			}
		});
		
		LinearLayout moreAppLayout = (LinearLayout) findViewById(R.id.ll_settings_moreapp);
		moreAppLayout.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				openDeveloperPage();
			}
		});
		
		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.ll_settings_share);
		shareLayout.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				shareApp();
			}
		});
		
		RelativeLayout giftLayout = (RelativeLayout) findViewById(R.id.ll_settings_gift);
		giftLayout.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);				
				// Show gift ad here				
				showGiftAd();				
			}
		});		
		giftProgressBar = (ProgressBar) findViewById(R.id.pb_settings_gift);
		giftProgressBar.getIndeterminateDrawable().setColorFilter(
				ContextCompat.getColor(this, R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);

		TextView versionText = (TextView) findViewById(R.id.tv_settings_version);
		// If this fails, the version text keeps its layout value and packageInfo stays null.
		try {			
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);			
			versionText.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
		}
		catch (Exception e){}		
		
		// Setup (interstitial) Gift ad
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id_gift));
		interstitialAd.setAdListener(new AdListener() 
		{
			@Override
			public void onAdFailedToLoad(int errorCode) 
			{
				// At most 3 repeats after consecutive error callbacks. onAdClosed() resets the count, so
				// the limit restarts after each onAdClosed() call.
				if (interstitialFailCount < 3)
				{
					interstitialAd.loadAd(UiConstants.adRequest);
					interstitialFailCount++;
				}
			}
			
			@Override 
			public void onAdClosed()
			{
				// Resetting the count and loading again after each close keeps a fresh ad ready
				// for the next gift tap.
				interstitialFailCount = 0;
				interstitialAd.loadAd(UiConstants.adRequest);
			}
		});
		// The first load starts right away so the ad can be ready before the gift row is tapped.
		interstitialAd.loadAd(UiConstants.adRequest);			
		
		// Setup AdView		
		adViewFailCount = 0;
		final AdView adView = (AdView) findViewById(R.id.adView2);
		adView.loadAd(UiConstants.adRequest);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int errorCode) 
			{
				// The banner retries at most 5 failed loads in total. For example, a sixth failure
				// is ignored and no further request is made.
				if (adViewFailCount < 5)
				{
					adView.loadAd(UiConstants.adRequest);
					++adViewFailCount;
				}
			}
		});
	}	
}
