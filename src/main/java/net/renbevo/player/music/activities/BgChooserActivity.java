/*
 * Lets the user page through background images in a ViewPager backed by BackgroundPagerAdapter and
 * pick one. The arrow buttons move the pager one page at a time, and the page-change listener
 * hides the arrow that would run past either end. The set button returns the chosen backgrounds
 * entry to the caller under result code 2, saves the same value in private preferences, and closes
 * the activity.
 */
package net.renbevo.player.music.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import net.renbevo.player.music.R;
import net.renbevo.player.music.adapter.BackgroundPagerAdapter;
import net.renbevo.player.music.ui.UiConstants;

public class BgChooserActivity extends AppCompatActivity
{
	ViewPager viewPager;
	BackgroundPagerAdapter wallpaperAdapter;	
	ImageButton prevButton;
	ImageButton nextButton;
	Button setButton;
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Passing null rather than savedInstanceState means the superclass restores nothing from
		// an earlier instance.
		super.onCreate(null);
		setContentView(R.layout.activity_bgchooser);		
		viewPager = (ViewPager) findViewById(R.id.vp_bg_chooser);
		prevButton = (ImageButton) findViewById(R.id.iv_pre_bg);
		nextButton = (ImageButton) findViewById(R.id.iv_next_bg);
		setButton = (Button) findViewById(R.id.btn_set_bg);
		
		// The pager opens on page 0, so the previous arrow starts hidden.
		prevButton.setVisibility(View.GONE);
		 
		wallpaperAdapter = new BackgroundPagerAdapter(this);
		
		// Hide the arrow buttons on the first and the last page
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			@Override
			public void onPageScrollStateChanged(int arg0) 
			{				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) 
			{			
			}

			@Override
			public void onPageSelected(int position) 
			{		
				switch(position)
				{
				case 0:
					prevButton.setVisibility(View.GONE);
					break;
				// Position 8 is treated as the last page. At 0 only the previous arrow is hidden
				// and at 8 only the next arrow is hidden. Any other page shows both arrows, so
				// moving from 0 to 1 makes the previous arrow visible again.
				case 8: // last page
					nextButton.setVisibility(View.GONE);
					break;
				default:					
					prevButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
					break;
				}
			}			
		});
		
		viewPager.setAdapter(wallpaperAdapter);

		prevButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				// Smooth-scrolls back one page, and the listener above then updates which arrows
				// are visible.
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true); 
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true); 
			}
		});
		

		setButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				v.startAnimation(UiConstants.fadeAnimation);				
				Intent resultIntent = new Intent();				
				// The current page index selects the entry of the static backgrounds array, and
				// the caller reads it from the SELECTED_WALLPAPER extra with result code 2.
				resultIntent.putExtra("SELECTED_WALLPAPER", BackgroundPagerAdapter.backgrounds[viewPager.getCurrentItem()]);
				setResult(2, resultIntent);

				// Store wallpaper index in SharePref
				SharedPreferences.Editor editor = 
						getSharedPreferences("net.renbevo.player.music.WALLPAPER_PREF", Context.MODE_PRIVATE).edit();
				// The value stored is the same array entry sent in the result. apply() writes it
				// asynchronously before finish() closes the screen.
				editor.putInt("WALLPAPER_INDEX", BackgroundPagerAdapter.backgrounds[viewPager.getCurrentItem()]); 
				editor.apply();
				finish();
			}
		});
	}	
}
