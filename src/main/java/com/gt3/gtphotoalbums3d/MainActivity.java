/*
 * Shows the albums returned by app.albums in a grid and sends taps to the list viewer or the 3D
 * viewer. onCreate applies the window settings, init wires up the grid and the colors, and
 * loadAlbums runs LoadAlbumsTask to build the adapter off the UI thread and installs the click
 * handlers. onTouch keeps the last raw touch point in touchX/touchY, and the click handlers pass
 * it on to whichever viewer they open. Results come back through onActivityResult, which opens the
 * other viewer, reloads the grid, or restarts this activity after settings change. The menu adds
 * albums, starts a media rescan through mediaScannerCon, and shows the about and credits dialogs.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//********************************************************************** 
//* MainActivity
//**********************************************************************
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, MediaScannerConnection.MediaScannerConnectionClient
{
	/**
	 * Set to this activity in init and used as the Context for intents, dialogs and the loader
	 * task, including inside anonymous listeners where this refers to the listener.
	 */
	private Context ctx;
	private GridView grdAlbums;
	/**
	 * The loader currently running; loadAlbums cancels it and replaces it, so each reload starts
	 * one new task.
	 */
	private LoadAlbumsTask task;
	/**
	 * Created for each rescan request and cleared in onScanCompleted; onMediaScannerConnected and
	 * onScanCompleted both dereference it.
	 */
	private MediaScannerConnection mediaScannerCon;
	private GTPhotoAlbums3DApplication app;
	/**
	 * Last raw screen coordinates seen by onTouch, forwarded as touchX/touchY extras; they start
	 * at 1 so a click still has values to send before any touch has been recorded.
	 */
	private float touchX = 1, touchY = 1;

	
//**********************************************************************
//* onCreate
//**********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		//call the base method
		super.onCreate(savedInstanceState);
		
		//handle fullscreen & no locking
		Tools.keepScreenOn(this, getWindow(), "albumsKeepScreenOn");
		Tools.showFullScreen(this, getWindow(), "albumsShowFullscreen");
		
		//set the view
		setContentView(R.layout.main_activity);

		//call the base methods
		init();
		// init must run before loadAlbums, because loadAlbums uses grdAlbums and app, which init
		// sets.
		setOptions();
		setActions();
		
		//load the albums
	    loadAlbums(); 		
	}
	
	
//**********************************************************************
//* init
//**********************************************************************
	private void init()
	{
    	//self ctx
    	ctx = this;

    	//get the application
		app = (GTPhotoAlbums3DApplication) this.getApplication();	
		
		//handle the tooltip help
		if (app.TOOLTIPS_ALBUMS_TAP)
		{
			// The tooltip shows only once: the flag is cleared in memory and saved under
			// tooltipAlbumTap, so later launches skip it.
			Tools.showTooltip(ctx, R.layout.albums_tooltip);
			app.TOOLTIPS_ALBUMS_TAP = false;
			app.prefs.edit().putBoolean("tooltipAlbumTap", false).commit();
		}

		//get the grid view
		grdAlbums = (GridView) this.findViewById(R.id.grdAlbums);		
		
		//get the ActionBar
		getSupportActionBar().setTitle(app.res.getString(R.string.av1));
		
    	//set touch action
    	grdAlbums.setOnTouchListener(this);
    	
		//display background
		grdAlbums.setBackgroundResource(app.BACKGROUND_RESOURCE);
		
		//apply color to the action bar
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(app.TOPBAR_COLOR1));
			
		//apply color to the status bar
		if (android.os.Build.VERSION.SDK_INT > 20)
		{
			// SDK_INT above 20 means API 21 or later, where Window.setStatusBarColor exists; the
			// color only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
			// FLAG_TRANSLUCENT_STATUS cleared.
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(app.TOPBAR_COLOR2);
		}
	}

	
//**********************************************************************
//* setOptions
//**********************************************************************
	private void setOptions()
	{
		
	}

	
//**********************************************************************
//* setActions
//**********************************************************************
	private void setActions()
	{

	}

	
//**********************************************************************
//* startListView
//**********************************************************************
	private void startListView(String path, float touchX, float touchY)
	{
		//create the intent
        Intent in = new Intent(ctx, AlbumViewListActivity.class);
        
        //extras
        in.putExtra("touchX", touchX);
        // Unlike start3DView, the album reaches this viewer through app.albums.selectAlbum rather
        // than as an extra; that selection is also what onActivityResult checks with
        // isAlbumSelected before opening another viewer.
        in.putExtra("touchY", touchY);

        //flags
        in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        //store the selected album
        app.albums.selectAlbum(path);
        
        //start the activity
	    startActivityForResult(in, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_ALBUM_VIEW_LIST);		
	
	}
	
//**********************************************************************
//* start3DView
//**********************************************************************
	private void start3DView(String path, float touchX, float touchY)
	{
		// Delegates with -1, so no selectedImage extra is sent.
		start3DView(path, touchX, touchY, -1);
	}

	private void start3DView(String path, float touchX, float touchY, int imageIndex)
	{
		//create the intent
        Intent in = new Intent(ctx, AlbumView3DActivity.class);
		
        //extras
        in.putExtra("albumPath", path);
        in.putExtra("touchX", touchX);
        in.putExtra("touchY", touchY);
        // The index is sent as a String and only when it is above zero, so both -1 and 0 leave the
        // extra out; for example, GOTO_LASTPAGE with 5 images passes 4 and sends "4".
        if (imageIndex > 0) in.putExtra("selectedImage", Integer.toString(imageIndex));
        
        //start the activity
	    startActivityForResult(in, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_ALBUM_VIEW_3D);		
	}
    
	
//**********************************************************************
//* loadAlbums
//**********************************************************************
    private void loadAlbums()
    {
		//clear the task and cleanup
		if (task != null)
		{
			// A cancelled AsyncTask receives onCancelled instead of onPostExecute, so a load
			// replaced before it finishes never sets the grid's adapter.
			task.cancel(true);
			task = null;
		}

		//create the task
		task = new LoadAlbumsTask();
		
		//execute the task
		task.execute();   
		
		//single click action
		grdAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				//get the path to the selected album
				String path = ((AlbumItemAdapter)parent.getAdapter()).getPath(position);
		   
				// The preference is read on every click, so a change applies without a reload:
				// generalSingleClick3D (default true) sends a tap to the 3D view and a long press
				// to the list, and false swaps the two.
				if (app.prefs.getBoolean("generalSingleClick3D", true)) {
					start3DView(path, touchX, touchY);
				} else {
					startListView(path, touchX, touchY);
				}

			}
		});		
    	
		//long click action
		grdAlbums.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				//get the path to the selected album
				String path = ((AlbumItemAdapter)parent.getAdapter()).getPath(position);
		   
				// The reverse of the tap's choice, so a tap and a long press always open different
				// viewers.
				if (app.prefs.getBoolean("generalSingleClick3D", true)) {
					startListView(path, touchX, touchY);
				} else {
					start3DView(path, touchX, touchY);
				}
				
				// Returning true consumes the long press, so no click follows it.
				return true;
		   }
	    }); 		 	   		  	
    }	
	

//**********************************************************************
//* onCreateOptionsMenu
//**********************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

	    // Inflates the menu, then replaces the add item's icon with a white 20dp icon drawable.
	    getMenuInflater().inflate(R.menu.main_activity, menu);
	    
   		//Set Add Icon
   		menu.findItem(R.id.mnuAdd).setIcon(new IconDrawable(this, Iconify.IconValue.fa_plus_circle).color(Color.WHITE).sizeDp(20));

	    return true;
	}

	
//**********************************************************************
//* onOptionsItemSelected
//**********************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        //get selected item id
        int menuItemId = item.getItemId();
        
        //switch menu items
        switch(menuItemId)
        {
	        // Home and id 0 return false so the framework's default handling runs; ids not listed
	        // here fall through to return true.
	        case android.R.id.home:
	        	return false;
	        	
	        case 0:
	        	return false;
	        	
	        case R.id.mnuAdd:
				//show a dialog to get a new album name
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				
				alert.setTitle(R.string.av6);
				alert.setMessage(R.string.av7);
				alert.setIcon(R.drawable.ic_button_add);
				
				//set an EditText view to get user input
				final EditText txtInput = new EditText(ctx);
				alert.setView(txtInput);

				alert.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// When add returns false, an error alert shows and the grid is left as it
						// is; otherwise loadAlbums rebuilds the grid so the new album appears.
						if (app.albums.add(txtInput.getText().toString()) == false) {
							Tools.alert(ctx, R.string.av6, app.res.getString(R.string.av8), R.drawable.ic_button_info);
						} else {
							loadAlbums();
						}
						
						dialog.dismiss();
					}
				});

				alert.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,
							int whichButton) 
					{
						dialog.cancel();
					}
				});
				
				alert.show();  
	        	return true;
	        	
	        case R.id.mnuRescan:
	        	
	        	//release the album scanner ...
				if (mediaScannerCon != null) {
					// Any earlier connection is dropped first, so only one scanner connection is
					// held; exceptions from disconnecting are ignored.
					try { mediaScannerCon.disconnect(); } catch (Exception ex) {}
					mediaScannerCon = null;
				}

				//create the MediaScannerConnection
				mediaScannerCon = new MediaScannerConnection(ctx, this);
				// connect() binds asynchronously, and the scan itself starts in
				// onMediaScannerConnected, so the alert below appears before scanning finishes.
				mediaScannerCon.connect();		        	
	        	
	        	//show msg
	        	Tools.alert(ctx, R.string.av1, app.res.getString(R.string.av13), R.drawable.ic_button_info);
	        			
	        	return true;
	        		            				

			case R.id.mnuReload:
				loadAlbums();
	        	return true;
	        	
	        case R.id.mnuSettings:    			
				Intent op = new Intent(this, MainOptions.class);
				// The settings result code is never checked: onActivityResult restarts this
				// activity on any return from settings.
				startActivityForResult(op, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_SETTINGS);
				return true;	
				
	       	case R.id.mnuExit:
	       		finish();
        		return true;

            case R.id.mnuAbout:
            	//display about message
            	AlertDialog msg = new AlertDialog.Builder(this).create();
            	msg.setTitle(app.res.getString(R.string.app_name));
            	msg.setMessage(app.res.getString(R.string.about));
            	msg.setIcon(R.drawable.ic_launcher);
            	
            	//add a credits button
            	msg.setButton(AlertDialog.BUTTON_NEUTRAL, app.res.getString(R.string.buttonCredits),
            	    new DialogInterface.OnClickListener() 
            		{
            			@Override
            			public void onClick(DialogInterface dialog, int which) 
            			{
            				// Built inside the click handler, so the credits dialog exists only
            				// once Credits is pressed; it uses ctx because this here is the
            				// listener.
            				AlertDialog msgCredits = new AlertDialog.Builder(ctx).create();
            				msgCredits.setTitle(app.res.getString(R.string.buttonCredits));
            				msgCredits.setMessage(app.res.getString(R.string.credits));
            				msgCredits.setIcon(R.drawable.ic_launcher);
            				
            				msgCredits.setButton(AlertDialog.BUTTON_NEUTRAL, app.res.getString(R.string.buttonClose),
                        		new DialogInterface.OnClickListener() 
                        		{
            	    				@Override
            	    				public void onClick(DialogInterface dialog, int which) 
            	    				{	    				
            	    		            dialog.dismiss();
            	    				}
               	 				});
            				
            				msgCredits.show();
            			}
            		});
            	
            	//add a close button
            	msg.setButton(AlertDialog.BUTTON_NEGATIVE, app.res.getString(R.string.buttonClose),
            		new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int which)
            			{
            				dialog.cancel();
            			}
            		});
            	
            	msg.show();
                return true;
        }    

        return true;
	}
	
	
	
//**********************************************************************
//* onActivityResult
//**********************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        //LIST VIEW
        if (requestCode == GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_ALBUM_VIEW_LIST)
        {
            //clean up the memory
            System.gc();
            
            // A viewer's result code can ask to open the other viewer, or the same one again, on
            // the album still selected in app.albums; a delete or rename leaves the grid out of
            // date, so the grid is reloaded.
            switch (resultCode) 
            {
	            case GTPhotoAlbums3DApplication.RESULTCODE_GOTO_3DVIEW:
					if (app.albums.isAlbumSelected()) start3DView(app.albums.getAlbumPath(), touchX, touchY);
	                break;
	                
	            case GTPhotoAlbums3DApplication.RESULTCODE_GOTO_LISTVIEW:
	            	if (app.albums.isAlbumSelected()) startListView(app.albums.getAlbumPath(), touchX, touchY);
		            break;
		               		                	
	            case GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_DELETED:
					loadAlbums();
					break;

				case GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_RENAMED:
					loadAlbums();
					break;
            }   
        }
        
        //3D VIEW
        if (requestCode == GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_ALBUM_VIEW_3D)
        {
            //clean up the memory
            System.gc();
            
            // Same codes as for the list view, plus GOTO_LASTPAGE, which reopens the 3D view at
            // the final image.
            switch (resultCode) 
            {
	            case GTPhotoAlbums3DApplication.RESULTCODE_GOTO_3DVIEW:
	            	if (app.albums.isAlbumSelected()) start3DView(app.albums.getAlbumPath(), touchX, touchY);
	                break;
	                
	            case GTPhotoAlbums3DApplication.RESULTCODE_GOTO_LISTVIEW:
	            	if (app.albums.isAlbumSelected()) startListView(app.albums.getAlbumPath(), touchX, touchY);
		            break;

	            case GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_DELETED:
					loadAlbums();
					break;

				case GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_RENAMED:
					loadAlbums();
					break;

				case GTPhotoAlbums3DApplication.RESULTCODE_GOTO_LASTPAGE:
					// This is the last zero-based index: with 10 images it is 9, and with one
					// image it is 0, which start3DView does not pass on.
					int numberOfImages = app.albums.images3D.getCount() - 1;
					start3DView(app.albums.getAlbumPath(), touchX, touchY, numberOfImages);
					break;
            }           
        }
        
        //OPTIONS
        if (requestCode == GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_SETTINGS)
        {
        	//Set the new sort order
        	app.setSortOrder();
        	
        	//set the options
        	app.setOptions();
        	
        	//refresh the activity
        	Intent reload = new Intent(this, MainActivity.class);
            // finish followed by startActivity recreates this screen, so init reads
            // app.BACKGROUND_RESOURCE and the bar colors again after setSortOrder and setOptions
            // have run.
            finish();
            startActivity(reload);
        }
    }
	
	
//**********************************************************************
//* onTouch
//**********************************************************************
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Returning false leaves the event to the grid, so its click listeners still fire and read
		// the coordinates stored here.
		touchX = event.getRawX();
		touchY = event.getRawY();
		return false;
	}

	
//**********************************************************************
//* Media Scanner Actions
//**********************************************************************
	@Override
	public void onMediaScannerConnected() 
	{
		//get the base path
		String pth = Environment.getExternalStorageDirectory().getPath();
		
		//delete the .nomedia file
		try {
			// Removes any .nomedia file in the external storage root before that root is scanned
			// for images; a failure is ignored and the scan still runs.
			File f = new File(pth, ".nomedia");
			f.delete();
		} catch (Exception e) {}

		//scan the base path
    	mediaScannerCon.scanFile(pth, "image/*");
	}

	@Override
	protected void onDestroy()
	{
		// A scan still running when the screen closes releases its connection here.
		if (mediaScannerCon != null) {
			try { mediaScannerCon.disconnect(); } catch (Exception ex) {}
		}
		super.onDestroy();
	}

	@Override
	public void onScanCompleted(String path, Uri uri) 
	{
		// Called when the scan of the root path ends; the connection is released and the field
		// reset, so the next rescan creates a fresh one.
		mediaScannerCon.disconnect();
		mediaScannerCon = null;
	}
	
	
	
	//********************************************************************** 
	//* LoadAlbumsTask
	//********************************************************************** 
	private class LoadAlbumsTask extends AsyncTask<Void, Void, Void>
	{
		
		/**
		 * Filled in doInBackground on a worker thread and read in onPostExecute on the UI thread;
		 * AsyncTask runs these in that order.
		 */
		private ArrayList<HashMap<String, String>> list;
		private AlbumItemAdapter adapter;
		
		
		//******************************************************************
		//* doInBackground
		//******************************************************************
		protected Void doInBackground(Void... arg0)
		{
			//get the path list from the sd card
			list = app.albums.getAlbumList(ctx);
			
			//create the adapter
			adapter = new AlbumItemAdapter(ctx, list, R.layout.albums_item, new String[] { "name" }, new int[] { R.id.NAME_CELL });
			
			return null;
		}

		
		//******************************************************************
		//* onPostExecute
		//******************************************************************
		protected void onPostExecute(Void result) 
		{
			//check for an empty grid view
			if (adapter.getCount() == 0)
			{
				// This only shows a toast: the empty adapter is still set below, which clears any
				// albums shown earlier.
				Toast msg = Toast.makeText(ctx, app.res.getString(R.string.av5), Toast.LENGTH_LONG);
				msg.show();
			} 
			
			//update the adapter
			grdAlbums.setAdapter(adapter);
			
			//hide the progress indicator
			setSupportProgressBarIndeterminateVisibility(false);
		}

		
		//******************************************************************
		//* onPreExecute
		//******************************************************************
		protected void onPreExecute()
		{
			//show the progress indicator
			setSupportProgressBarIndeterminateVisibility(true);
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
	
	
	//******************************************************************
	//* onStop
	//******************************************************************
	@Override
	public void onStop()
	{
		super.onStop();
		
    	//apk packagename
        String apkPackageName = app.getApplicationContext().getPackageName();
		
        //local vars
        boolean showOnStop = true;
        
    	// showTime cycles through 0, 1 and 2: a stop that reads 0 keeps showOnStop true, 1 and 2
    	// clear it, and 2 wraps back to 0, so one stop in three qualifies; any preference error
    	// falls back to showing.
    	try 
    	{
	        //get an integer from the sharedPreferences
	        int num = app.prefs.getInt("showTime", 0);
	        
	        //only show the activity on one of every three stops
	        if (num == 1 || num == 2) showOnStop = false;
	        
	        //increment the integer
	        num = num + 1;
	        
	        //reset the number
	        if (num == 3) num = 0;
	        
	        //re-write the new value
            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putInt("showTime", num);
            editor.commit();
    	}
    	catch(Exception ex){ showOnStop = true; }	
        
    	
    	//is this app installed on the device?
    	boolean isInstalled = isPackageInstalled("com.gt3.gtxtasker");
    	
    	
    	//show an activity
    	if (showOnStop == true && !apkPackageName.equals("com.gt3.gtphotoalbums3dpro") && !isInstalled && !GTPhotoAlbums3DApplication.isActivityVisible())
    	{
	        //show the onstop activity
	        Intent onStop = new Intent(app, OnStopActivity.class);
	        // OnStopActivity starts only when the counter allows it, the running package differs
	        // from the name compared above, isPackageInstalled finds no match, and
	        // isActivityVisible returns false.
	        startActivity(onStop);   
    	}
	}	
	
	
	//******************************************************************
	//* isPackageInstalled
	//******************************************************************
    public boolean isPackageInstalled(String targetPackage)
    {
	    boolean pkgFound = false;
        PackageManager pm = getPackageManager();
        // Flags of 0 request basic info for each installed app; the loop stops at the first exact
        // package-name match and returns false if there is none.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        
	    for (ApplicationInfo packageInfo : packages) 
	    {	    	
	        if (packageInfo.packageName.equals(targetPackage)) 
	        {
	            pkgFound = true;
	            break;
	        }
	    }
	    
	    return pkgFound;
    }

    
}
