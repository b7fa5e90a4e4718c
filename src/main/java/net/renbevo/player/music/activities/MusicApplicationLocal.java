/*
 * Starts MusicServiceLocal as soon as the application process is created, before any activity
 * runs.
 */
package net.renbevo.player.music.activities;

import android.app.Application;
import android.content.Intent;

import net.renbevo.player.music.service.MusicServiceLocal;

public class MusicApplicationLocal extends Application
{
	@Override
	public void onCreate() 
	{
		super.onCreate();			
		startService(new Intent (this, MusicServiceLocal.class));       
	}	
}
