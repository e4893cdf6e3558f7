/*
 * Shows the preference screen from R.xml.options and watches the default shared preferences for
 * changes. onCreate registers this activity as the change listener and tints the status bar.
 * onSharedPreferenceChanged sets the background and top bar settings back to "0" and calls
 * Tools.onlyInPro when the running package differs from the fixed name it is compared with.
 * onResume and onPause report to the application's static activity hooks.
 */
package com.gt3.gtphotoalbums3d;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

//********************************************************************** 
//* MainOptions
//**********************************************************************
public class MainOptions extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
	    this.addPreferencesFromResource(R.xml.options);
	    
        //reference the default shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // The listener is registered on the same default preferences that this screen edits, so
        // each change made here reaches onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
	    
		//set the status bar color
		if (android.os.Build.VERSION.SDK_INT > 20)
		{
			// Same API 21+ status bar coloring as the album grid, using app.TOPBAR_COLOR2.
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			GTPhotoAlbums3DApplication app = (GTPhotoAlbums3DApplication) this.getApplication();
			window.setStatusBarColor(app.TOPBAR_COLOR2);
		}
	    
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
        //handle background preference
        if (key.equals("generalBackground"))
        {
        	GTPhotoAlbums3DApplication app = (GTPhotoAlbums3DApplication) this.getApplication();
            String apkName = app.getApplicationContext().getPackageName();  
            
            String setting = sharedPreferences.getString("generalBackground", "0");
        	// Writing "0" back fires this listener again for the same key, but the value then
        	// equals "0", so the check fails and the reset does not repeat.
        	if (!apkName.equals("com.gt3.gtphotoalbums3dpro") && !setting.equals("0"))
        	{
        		SharedPreferences.Editor editor = sharedPreferences.edit();        		
        		editor.putString(key, "0");
        		editor.commit();
                
                Tools.onlyInPro(this, app, "Setting the app background is only available in the pro version!");
        	}        	
        }
        
        //handle top bar color preference
        if (key.equals("generalActionbar"))
        {
        	GTPhotoAlbums3DApplication app = (GTPhotoAlbums3DApplication) this.getApplication();
            String apkName = app.getApplicationContext().getPackageName();  
            
            String setting = sharedPreferences.getString("generalActionbar", "0");
        	// The same reset as for the background, applied to generalActionbar.
        	if (!apkName.equals("com.gt3.gtphotoalbums3dpro") && !setting.equals("0"))
        	{
        		SharedPreferences.Editor editor = sharedPreferences.edit();        		
        		editor.putString(key, "0");
        		editor.commit();
                
                Tools.onlyInPro(this, app, "Setting the top bar color is only available in the pro version!");
        	}
        }
        
	}
	
	//******************************************************************
	//* onResume
	//******************************************************************
	@Override
	protected void onResume() 
	{
		super.onResume();
		GTPhotoAlbums3DApplication.activityResumed();
	}


	//******************************************************************
	//* onPause
	//******************************************************************
	@Override
	protected void onPause()
	{
		super.onPause();
		GTPhotoAlbums3DApplication.activityPaused();
	}
	
	
}
