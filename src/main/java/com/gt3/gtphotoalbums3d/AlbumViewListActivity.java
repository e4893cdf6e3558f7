/*
 * Shows the photos of the selected album in a grid and offers actions on one photo or on several
 * selected ones. onCreate reads the touch point sent by the previous screen and sizes the grid
 * cells from the display width. It then starts LoadImagesTask, which queries the media store for
 * images directly inside the album folder and fills a fresh `names` list and ImageViewListAdapter
 * in matching order; every action looks a photo up in `names` by its grid position, so the two
 * must stay aligned. Copy, move, delete and import run in AsyncTasks that share the `loading`
 * dialog; move and delete reload the grid afterwards, while import appends each photo as it goes.
 * Crop and wallpaper go through an external crop app that writes a temporary JPEG in external
 * storage, which onActivityResult then uses, and outcomes such as album deleted, renamed or switch
 * view reach the calling activity through setResult before finish.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touches on the grid come to this activity through OnTouchListener, so the last raw touch point
 * is known when a photo is opened.
 */
public class AlbumViewListActivity extends AppCompatActivity implements OnTouchListener {

    private Context ctx;
    private GTPhotoAlbums3DApplication app;
    private GridView grdImages;
    /**
     * Display names of the photos in grid order, entry i belonging to grid position i. Each
     * LoadImagesTask replaces it with a new list, and import appends to it on the UI thread.
     */
    private ArrayList<String> names;
    /**
     * Last raw screen coordinates seen by onTouch. They are passed to ImageViewActivity when a
     * cell is clicked.
     */
    private float touchX = 0;    
    private float touchY = 0;
    /**
     * Touch point taken from this activity's intent extras and used as the pivot of the scale-in
     * animation; it stays 0 when no extras were sent.
     */
    private float receivedTouchX = 0;
    private float receivedTouchY = 0;
    /**
     * The LoadImagesTask started most recently; loadImages and onDestroy cancel it before it is
     * replaced or the activity ends.
     */
    private AsyncTask<Void, Void, Void> task = null;
    /**
     * Desired cell widths in density-independent units for the normal and the large-cell setting;
     * init turns the chosen one into pixels.
     */
    private final int CELL_DPI = 120;
    private final int CELL_DPI_LARGE = 200;
    /**
     * Cell width in pixels computed by init. Each new ImageViewListAdapter receives it, so init
     * must run before loadImages.
     */
    private int CELL_PIXELS = 0;
    /**
     * Grid position of the cell whose context menu is open, or -1 when none; onContextItemSelected
     * acts only when it is 0 or more and resets it afterwards.
     */
    private int ctxMenuPosition = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as
     * RotateImage, run on that thread.
     */
    private Handler h = new Handler();
    /**
     * Count of photos copied by the current import; reset by the import menu entry and shown in
     * ImportImagesTask's final alert.
     */
    private int importedFiles = 0;
    /**
     * Folder currently shown in the import browser; fmList lists it, clicks on folders change it,
     * and ImportImagesTask copies from it.
     */
    private String importPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Progress dialog shared by the copy, move and delete tasks; each creates it in onPreExecute
     * and dismisses and clears it in onPostExecute.
     */
    public ProgressDialog loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // These calls read list-view preference keys and run before setContentView, so the window
        // and the action bar are set up before the layout is attached.
        Tools.keepScreenOn(this, getWindow(), "listviewKeepScreenOn");
        Tools.showFullScreen(this, getWindow(), "listviewShowFullscreen");
        Tools.showActionBar(this, getSupportActionBar(), "listviewShowActionbar");
        
        setContentView(R.layout.album_view_list);
        
        /* get coordinates of touched image for animation */
        Bundle extras = this.getIntent().getExtras(); 
        // Both coordinates stay 0 when the intent has no extras, and a missing key also gives 0,
        // since getFloat defaults to 0.0f.
        if(extras != null) { 
            this.receivedTouchX = extras.getFloat("touchX"); 
            this.receivedTouchY = extras.getFloat("touchY"); 
        } 

        // init must come first: it sets app, grdImages and CELL_PIXELS, which every later step and
        // loadImages read.
        init();
        
        /* set background */
        grdImages.setBackgroundResource(app.BACKGROUND_RESOURCE);
        
        /* apply style to actionbar */
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(app.TOPBAR_COLOR1));
        // setStatusBarColor exists from API level 21, hence the check; the translucent flag is
        // cleared and the system-bar flag added so the color shows.
        if (Build.VERSION.SDK_INT > 20) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(app.TOPBAR_COLOR2);
        }
        
        // With no album selected the activity closes at once; finishing inside onCreate means the
        // framework skips onResume, whose adapter cast would find no adapter here.
        if (!app.albums.isAlbumSelected()) {
            
            finish();
            
        } else {

            // Order matters: loadImages sets the grid adapter at once, because AsyncTask.execute
            // runs onPreExecute on this thread, and onResume, onPause and onPrepareOptionsMenu
            // depend on that adapter.
            setOptions();
            setActions();
            loadImages();
            animateIn();
            
        }

    }
    
    /* animate image scaling in */
    private void animateIn() {

        // Scales the grid from zero to full size around the received touch point over 300 ms; the
        // overshoot interpolator with tension 3 grows it past full size briefly before it settles.
        ScaleAnimation scaleAnim = new ScaleAnimation(
                0.0f, 1.0f,
                0.0f, 1.0f,
                ScaleAnimation.ABSOLUTE, this.receivedTouchX,
                ScaleAnimation.ABSOLUTE, this.receivedTouchY
               );
        scaleAnim.setDuration(300);
        scaleAnim.setInterpolator(new OvershootInterpolator(3));
        
        grdImages.startAnimation(scaleAnim);
        
        // The touch listener and the context menu are attached only here, so they exist only on
        // the path where an album was selected.
        grdImages.setOnTouchListener(this);
        registerForContextMenu(grdImages);
        
    }
    
    /* app initialization */
    private void init() {

        this.ctx = this;
        this.app = (GTPhotoAlbums3DApplication) getApplication();
        
        this.grdImages = (GridView) findViewById(R.id.grdImages);
        
        /* show alert dialog wich some tips */
        if (this.app.TOOLTIPS_LISTVIEW_INFO) {
            // The tips dialog appears once: the flag is cleared in memory and written to
            // preferences, so later launches skip it.
            Tools.showTooltip(this.ctx, R.layout.view_list_tooltip);
            this.app.TOOLTIPS_LISTVIEW_INFO = false;
            this.app.prefs.edit().putBoolean("tooltipListViewInfo", false).commit();
        }
        
        /* calculate grid columns and cell widht */
        int grdPixels = app.res.getDisplayMetrics().widthPixels;
        boolean largeSize = app.prefs.getBoolean("listviewLargeCells", false);
        int cellDesiredPixels = Tools.dipToPixels((largeSize ? CELL_DPI_LARGE : CELL_DPI), this.ctx);
        // The column count is the display width divided by the desired cell width, rounded up, so
        // each cell is no wider than desired. With a 1080-pixel width and a 400-pixel desired
        // cell, 1080 / 400 is 2 with remainder 280, so 3 columns.
        int columns  = (grdPixels / cellDesiredPixels);
        
        if ((grdPixels % cellDesiredPixels) > 0) {
            columns++;
        } else {
            // With no remainder the division above is already exact; this sets the same value
            // again.
            columns = grdPixels / cellDesiredPixels; 
        }
        
        // Four pixels per column are taken from the width before dividing. In the example, (1080 -
        // 3 * 4) / 3 gives 356 pixels per cell.
        this.CELL_PIXELS = (grdPixels - (columns * 4)) / columns;
        
        grdImages.setColumnWidth(CELL_PIXELS);
        
        // setSystemUiVisibility exists from API level 11; in fullscreen mode the low-profile flag
        // dims the system bars.
        if (Build.VERSION.SDK_INT >= 11) {
            
            if (app.prefs.getBoolean("listviewShowFullscreen", false)) {
                grdImages.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            
        }
        
    }
    
    /* set actionbar title */
    private void setOptions() {
    	
        /* obtine titlu album */
        getSupportActionBar().setTitle(this.app.albums.getAlbumName());

    }
    
    private void setActions() {
    }
    
    /* incarca imaginile in lista */
    private void loadImages() {

        // Cancelling with interruption keeps the old load's onPostExecute from running; the new
        // task then replaces names and the grid adapter in its onPreExecute, which runs inside
        // execute on this thread.
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null; System.gc();
        }
        
        this.task = new LoadImagesTask();
        this.task.execute();

    }

    @Override
    public void onDestroy() {
        
        // Cancels a running load so its onPostExecute, which touches the grid and the progress
        // indicator, does not run after the activity is gone.
        if (task != null) {
            task.cancel(true);
            task = null; System.gc();
        }
        
        super.onDestroy();
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getMenuInflater().inflate(R.menu.album_view_list, menu);
        
        // The info and slideshow icons are drawn as white 20 dp font icons in code rather than
        // taken from the menu resource.
        MenuItem mInfo = menu.findItem(R.id.mnuInfo);
        mInfo.setIcon(
                new IconDrawable(this,Iconify.IconValue.fa_info_circle)
                .color(Color.WHITE)
                .sizeDp(20));

        MenuItem mSlideshow = menu.findItem(R.id.mnuSlideshow);
        mSlideshow.setIcon(
                new IconDrawable(this,Iconify.IconValue.fa_play_circle)
                .color(Color.WHITE)
                .sizeDp(20));
        
        return true;
        
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        super.onPrepareOptionsMenu(menu);
        
        MenuItem mnuMultiselect = menu.findItem(R.id.mnuMultiselect);
        
        // The adapter is the ImageViewListAdapter set by LoadImagesTask. In selection mode only
        // the multi-copy, multi-move and multi-delete entries show and the toggle reads as cancel;
        // otherwise those three hide and slideshow, import, reload and settings show.
        ImageViewListAdapter adapter = (ImageViewListAdapter) this.grdImages.getAdapter();
        
        if (adapter.getSelectionMode()) {
            
            mnuMultiselect.setTitle(app.res.getString(R.string.menu_viewlist_cancel_multiselect));
            menu.findItem(R.id.mnuMultiCopy).setVisible(true);
            menu.findItem(R.id.mnuMultiMove).setVisible(true);
            menu.findItem(R.id.mnuMultiDelete).setVisible(true);
            menu.findItem(R.id.mnuSlideshow).setVisible(false);
            menu.findItem(R.id.mnuImport).setVisible(false);
            menu.findItem(R.id.mnuReload).setVisible(false);
            menu.findItem(R.id.mnuSettings).setVisible(false);
            
        } else {
            
            mnuMultiselect.setTitle(app.res.getString(R.string.menu_viewlist_multiselect));
            menu.findItem(R.id.mnuMultiCopy).setVisible(false);
            menu.findItem(R.id.mnuMultiMove).setVisible(false);
            menu.findItem(R.id.mnuMultiDelete).setVisible(false);
            menu.findItem(R.id.mnuSlideshow).setVisible(true);
            menu.findItem(R.id.mnuImport).setVisible(true);
            menu.findItem(R.id.mnuReload).setVisible(true);
            menu.findItem(R.id.mnuSettings).setVisible(true);
            
        }
        
        return true;

    }

    /*
     * respond to menu item selection
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Returning false for the home button and for item id 0 leaves them to the framework's
        // default handling.
        if ((item.getItemId() == android.R.id.home) || 
            (item.getItemId() == 0))
                return false;

        switch (item.getItemId()) {
        
            // The result code tells the calling activity to show the 3D view; this screen then
            // closes.
            case R.id.mnuSwitch:
                
                setResult(GTPhotoAlbums3DApplication.RESULTCODE_GOTO_3DVIEW);
                finish();
                
                return true;

            case R.id.mnuSettings:
                
                // Settings open for a result; onActivityResult applies the sort order on return
                // and closes this screen.
                Intent op = new Intent(this, MainOptions.class);
                startActivityForResult(op, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_SETTINGS);

                return true;
                
            case R.id.mnuSlideshow:
                
                // The slideshow starts at the first photo and only when the grid has any; touch
                // coordinates of 0 are sent because no cell was touched.
                if (this.grdImages.getAdapter().getCount() > 0) {

                    Intent imageView = new Intent(this.ctx, ImageViewActivity.class);
                    imageView.putExtra("touchX", 0);
                    imageView.putExtra("touchY", 0);
                    imageView.putExtra("imageName", names.get(0));
                    imageView.putExtra("slideShow", true);
                    imageView.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivityForResult(imageView, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_IMAGE_VIEW);
                        
                } 
                
                return true;

            case R.id.mnuInfo:
                               
                // Album info dialog built from the album's info table, with three buttons: rename,
                // delete and close.
                AlertDialog infoBuilder = new AlertDialog.Builder(this.ctx).create();
                
                infoBuilder.setTitle(R.string.lv5);
                infoBuilder.setIcon(new IconDrawable(this.ctx, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
                
                TableLayout view = this.app.albums.getInfo(this.ctx);
                
                infoBuilder.setView(view);
                infoBuilder.setButton(DialogInterface.BUTTON_POSITIVE, app.res.getString(R.string.lv4),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                          // Rename starts from the current name. Only when rename succeeds are the
                          // title updated and the renamed result code set, so the calling screen
                          // learns of it when this one finishes.
                          AlertDialog.Builder editBuilder = new AlertDialog.Builder(AlbumViewListActivity.this.ctx);
                          
                          editBuilder.setIcon(new IconDrawable(AlbumViewListActivity.this.ctx, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
                          
                          editBuilder.setTitle(R.string.lv4);
                          editBuilder.setMessage(R.string.lv6);

                          // Set an EditText view to get user input 
                          final EditText txtInput = new EditText(AlbumViewListActivity.this.ctx);
                          txtInput.setText(app.albums.getAlbumName());

                          editBuilder.setView(txtInput);
                          editBuilder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {

                          if (app.albums.rename(txtInput.getText().toString())) {
                              
                              setResult(GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_RENAMED);
                              AlbumViewListActivity.this.getSupportActionBar().setTitle(txtInput.getText().toString());
                              
                          }

                          dialog.dismiss();

                          }
                          });

                          editBuilder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                                  dialog.cancel();
                              }
                          });
                          
                          editBuilder.show();

                        }
                    });
                
                infoBuilder.setButton(DialogInterface.BUTTON_NEUTRAL, app.res.getString(R.string.lv3),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Deleting the album asks for confirmation. On success the
                                // album-deleted result is set and the screen closes; on failure an
                                // alert appears and the screen stays.
                                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(AlbumViewListActivity.this.ctx);
                                
                                deleteBuilder.setIcon(new IconDrawable(AlbumViewListActivity.this.ctx, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
                                
                                deleteBuilder.setTitle(app.res.getString(R.string.av9));
                                deleteBuilder.setMessage(
                                    app.res.getString(R.string.av10) + 
                                    app.albums.getAlbumName() + 
                                    app.res.getString(R.string.av11) 
                                );
                        
                                deleteBuilder.setPositiveButton(app.res.getString(R.string.buttonYes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        
                                        if (!app.albums.delete()) {
                                            
                                            Tools.alert(AlbumViewListActivity.this.ctx, R.string.av9, 
                                                    app.res.getString(R.string.av12), android.R.drawable.ic_dialog_alert);
                                            
                                        } else {
                                            
                                            setResult(GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_DELETED);
                                            finish();
                                            
                                        }
                                        
                                    }
                            
                                });
                                
                                deleteBuilder.setNegativeButton(app.res.getString(R.string.buttonNo), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                        
                                    }
                            
                                });
                                
                                deleteBuilder.show();
                                
                            }
                        });
                
                infoBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, app.res.getString(R.string.buttonClose),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               
                                dialog.dismiss();
                                
                            }
                        });
                
                infoBuilder.show();
                
                return true;
                
            case R.id.mnuMultiselect:
                
                // Toggles selection mode, and notifyDataSetChanged redraws the cells in the new
                // mode.
                ImageViewListAdapter gridAdapter = (ImageViewListAdapter) this.grdImages.getAdapter();
                
                if (gridAdapter.getSelectionMode())
                    gridAdapter.disableSelectionMode();
                 else
                    gridAdapter.enableSelectionMode();
                
                gridAdapter.notifyDataSetChanged();
                
                return true;
                
            case R.id.mnuMultiCopy:
                
                ImageViewListAdapter gridAdapter2 = (ImageViewListAdapter) this.grdImages.getAdapter();
                
                // The selection is copied into this final array before selection mode is cleared
                // below, so the destination chooser, which fires after this method returns, still
                // acts on the photos chosen now.
                final String selectedItems[] = gridAdapter2.getSelectedItems();
                
                if (selectedItems.length == 0) {
                    Tools.alert(ctx, R.string.lv17, app.res.getString(R.string.lv16), android.R.drawable.ic_dialog_alert);
                } else {
                   
                   try {
                       
                       AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                   
                       builder.setTitle("Copy selected photo(s) to...");
        
                        // paths holds destination folders and albums the labels shown. The index
                        // picked in the label list is used to index paths, so both calls must
                        // return entries in the same order and count.
                        final String paths[] = this.app.albums.getAlbumListNames(ctx, false, this.app.albums.getAlbumPath() + "/");
                        String albums[] = this.app.albums.getAlbumListNames(ctx, true, this.app.albums.getAlbumPath() + "/");
                
                        final CharSequence[] choiceList = albums;
                
                        // -1 shows the list with no entry preselected.
                        int selected = -1;
                        builder.setSingleChoiceItems(choiceList, selected, 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                
                                    dialog.dismiss();
                                    // The chooser closes before the copy starts; CopyImagesTask
                                    // then shows its own progress dialog.
                                    new CopyImagesTask().execute(selectedItems, paths[which]);
                                }
                            }
                        );
                    
                        AlertDialog alert = builder.create();
                        alert.show();
                        
                    } catch (Exception ex) {
                        
                        Tools.alert(ctx, R.string.lv17, "Could not copy photo(s)!", android.R.drawable.ic_dialog_alert);
                        
                    }
                    
                }
                
                // Selection mode is cleared right away, whether the copy was started, refused for
                // an empty selection or failed, since the chosen names are already held in
                // selectedItems.
                gridAdapter2.disableSelectionMode();
                gridAdapter2.notifyDataSetChanged();
                
                return true;
                
            case R.id.mnuMultiMove:
                
                ImageViewListAdapter gridAdapter3 = (ImageViewListAdapter) this.grdImages.getAdapter();
                
                // Same flow as copy, but MoveImagesTask deletes each source after copying it and
                // reloads this grid when done.
                final String selectedItemsMove[] = gridAdapter3.getSelectedItems();
                
                if (selectedItemsMove.length == 0) {
                    Tools.alert(ctx, R.string.lv17, app.res.getString(R.string.lv16), android.R.drawable.ic_dialog_alert);
                } else {
                   
                   try {
                       
                       AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                   
                       builder.setTitle("Move selected photo(s) to...");
        
                        final String paths[] = this.app.albums.getAlbumListNames(ctx, false, this.app.albums.getAlbumPath() + "/");
                        String albums[] = this.app.albums.getAlbumListNames(ctx, true, this.app.albums.getAlbumPath() + "/");
                
                        final CharSequence[] choiceList = albums;
                
                        int selected = -1;
                        builder.setSingleChoiceItems(choiceList, selected, 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                
                                    dialog.dismiss();
                                    new MoveImagesTask().execute(selectedItemsMove, paths[which]);
                                    
                                }
                            }
                        );
                    
                        AlertDialog alert = builder.create();
                        alert.show();
                        
                    } catch (Exception ex) {
                        
                        Tools.alert(ctx, R.string.lv17, "Could not move photo(s)!", android.R.drawable.ic_dialog_alert);
                        
                    }
                    
                }
                
                gridAdapter3.disableSelectionMode();
                gridAdapter3.notifyDataSetChanged();
                
                return true;
                
            case R.id.mnuMultiDelete:
                
                ImageViewListAdapter gridAdapter4 = (ImageViewListAdapter) this.grdImages.getAdapter();
                
                // Delete first asks for a yes or no answer naming how many photos are selected;
                // the selected names are held in a final array, as for copy.
                final String selectedItemsDelete[] = gridAdapter4.getSelectedItems();
                
                if (selectedItemsDelete.length == 0) {
                    Tools.alert(ctx, R.string.lv17, app.res.getString(R.string.lv16), android.R.drawable.ic_dialog_alert);
                } else {
                   
                   try {
                       
                       AlertDialog.Builder builder = new AlertDialog.Builder(this);
                   
                       builder.setTitle(R.string.lv17);
                       builder.setMessage("Are you sure you want to delete " + Integer.toString(selectedItemsDelete.length) + " photo(s)?");
                       
                       builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                    
                               new DeleteImagesTask().execute(selectedItemsDelete, "delete");
                               dialog.dismiss();
                               
                           }
                       });

                       builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               dialog.dismiss();
                           }
                       });

                       AlertDialog alert = builder.create();
                       alert.show();
                        
                    } catch (Exception ex) {
                        
                        Tools.alert(ctx, R.string.lv17, "Could not copy photo(s)!", android.R.drawable.ic_dialog_alert);
                        
                    }
                    
                }
                
                gridAdapter4.disableSelectionMode();
                gridAdapter4.notifyDataSetChanged();
                
                return true;
                
            case R.id.mnuImport:
                
                // The import counter is reset before the folder browser opens, so the final alert
                // reports only this import.
                this.importedFiles = 0;
                importFiles();
                
                return true;
                
            case R.id.mnuReload:
                
                // Starts a fresh LoadImagesTask, which cancels any load still running.
                loadImages();
                return true;

            default:
                
                // Any other item is reported as handled without action.
                return true;
            
        }

    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      
        super.onActivityResult(requestCode, resultCode, data);
      
        // Back from settings, the sort order is reapplied and this screen closes with the
        // GOTO_LISTVIEW result for the caller.
        if (requestCode == GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_SETTINGS) {

            this.app.setSortOrder();
            setResult(GTPhotoAlbums3DApplication.RESULTCODE_GOTO_LISTVIEW);
            finish();
          
        }
        
        // When the photo viewer reports the album deleted, the same result is passed on and this
        // screen closes too.
        if ((requestCode == GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_IMAGE_VIEW) && (resultCode == GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_DELETED)) {
            
            setResult(GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_DELETED);
            finish();

        }
        
        // CROP_FROM_CAMERA, EFFECTS and CROP_IMAGE are distinct request codes. They are kept apart
        // from 30 and 40, which are handled above. A cancelled crop leaves the photo and the
        // wallpaper as they were.
        if (requestCode == CROP_FROM_CAMERA && resultCode == RESULT_OK) {
            
            /* change wallpaper with resized image */
            try {
                
                // The crop app wrote its result to gtphotoalbums.jpg in external storage, the
                // output doCrop named; that file becomes the wallpaper, and the stream is closed
                // in finally even when setStream throws.
                WallpaperManager wm = WallpaperManager.getInstance(this.ctx);
                InputStream img = new FileInputStream(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg"); 
                try {
                    wm.setStream(img);
                } finally {
                    img.close();
                }

                Toast.makeText(this.ctx, "Wallpaper set!", Toast.LENGTH_SHORT).show();
                
            } catch (Exception ex) {
                
                Toast.makeText(this.ctx, "Could not set wallpaper!", Toast.LENGTH_SHORT).show();
                
            }
            
            /* delete temp file */
            File tmp = new File(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg");
            // The temporary file is deleted whether or not the wallpaper was set.
            tmp.delete();
            
        } else if (requestCode == EFFECTS) {
            
            // The effects screen returns under its own request code; the grid reloads whatever the
            // result code, so changes it made show up.
            loadImages();
            
        } else if (requestCode == AlbumViewListActivity.CROP_IMAGE && resultCode == RESULT_OK) {
            
            try {
                
                // The cropped output overwrites the original photo at lastImageForCrop, stored by
                // the crop menu entry; the grid reloads even when the copy fails.
                if (!Tools.copyFile(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg", this.lastImageForCrop))
                    Toast.makeText(this.ctx, "Could not save the cropped image!", Toast.LENGTH_SHORT).show();

                loadImages();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
    }
    
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
 
        // Records the raw screen coordinates of each touch on the grid. Returning false leaves the
        // event unconsumed, so the grid still scrolls, clicks and long-presses.
        this.touchX = event.getRawX();
        this.touchY = event.getRawY();

        return false;
        
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The menu belongs to the grid, so menuInfo is the adapter variant and position is the
        // long-pressed cell.
        this.ctxMenuPosition = ((AdapterContextMenuInfo)menuInfo).position;
        
        getMenuInflater().inflate(R.menu.album_view_list_context, menu);
        
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Acts only when a position was stored. Dialog callbacks copy the photo name into a final
        // local first, because the position is reset to -1 at the end of this method, before any
        // dialog button is pressed.
        if (this.ctxMenuPosition >= 0)
        switch (item.getItemId()) {
            
            case R.id.mnuFilters:
                
                // Effects, crop and wallpaper run only when the app's package name matches the pro
                // package; otherwise a notice is shown.
                if (!app.getApplicationContext().getPackageName().equals("com.gt3.gtphotoalbums3dpro")) {
                    
                    Tools.onlyInPro(this.ctx, this.app, "Image effects are only available in the pro version!");
                    
                } else {

                    Intent imageEffects = new Intent(this, ImageEffects.class);
                    imageEffects.putExtra("image", this.app.albums.getAlbumPath() + "/" + names.get(this.ctxMenuPosition));
                    // Started with the EFFECTS request code, so onActivityResult reloads the grid
                    // on return.
                    startActivityForResult(imageEffects, EFFECTS);
                
                }
                
                break;
                
            case R.id.mnuCrop:
                
                String packageName = app.getApplicationContext().getPackageName();
                if (!packageName.equals("com.gt3.gtphotoalbums3dpro")) {
                    
                    Tools.onlyInPro(this.ctx, this.app, "Crop is only available in the pro version!");
                    
                } else {
                    
                    // The crop app reads the photo through mImageCaptureUri, and its path is kept
                    // in lastImageForCrop so the CROP_IMAGE result can be copied back over it.
                    mImageCaptureUri = Uri.fromFile(new File(this.app.albums.getAlbumPath() + "/" + names.get(this.ctxMenuPosition)));
                    lastImageForCrop = (this.app.albums.getAlbumPath() + "/" + names.get(this.ctxMenuPosition));
                    doCrop(CROP_IMAGE);

                }
                
                break;
                
            case R.id.mnuSetWallpaper:

                String packageName2 = app.getApplicationContext().getPackageName();
                if (!packageName2.equals("com.gt3.gtphotoalbums3dpro")) {
                    
                    Tools.onlyInPro(this.ctx, this.app);
                    
                } else {
                    
                    // Wallpaper uses doCrop without a code, meaning CROP_FROM_CAMERA: a square
                    // crop whose output onActivityResult sets as wallpaper.
                    mImageCaptureUri = Uri.fromFile(new File(this.app.albums.getAlbumPath() + "/" + names.get(this.ctxMenuPosition)));
                    doCrop();

                }

                break;
                
            case R.id.mnuNote:
                
                final String imgname = names.get(this.ctxMenuPosition);

                final EditText input = new EditText(this);

                // The note field starts with the stored description, keyed by the photo's full
                // path; OK saves the edited text under the same key and cancel leaves it
                // unchanged.
                input.setText(
                    this.app.albums.images.getImageDescription(this.app.albums.getAlbumPath() + "/" + imgname));
                
                new AlertDialog.Builder(this)
                    .setTitle(this.app.res.getString(R.string.lv14))
                    .setMessage(this.app.res.getString(R.string.lv15))
                    .setView(input)
                    .setPositiveButton(this.app.res.getString(R.string.buttonOk), new DialogInterface.OnClickListener() {
                        
                        public void onClick(DialogInterface dialog, int whichButton) {
                            
                            Editable value = input.getText();
                            AlbumViewListActivity.this.app.albums.images.setImageDescription(
                                  AlbumViewListActivity.this.app.albums.getAlbumPath() + "/" + imgname, value.toString());
                            
                        }
                        
                    })
                    .setNegativeButton(this.app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
                        
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                        
                    })
                    .show();

                break;
            
            case R.id.mnuInfo:
                
                final String imgName = names.get(this.ctxMenuPosition);
 
                AlertDialog.Builder imageInfoBuilder = new AlertDialog.Builder(this.ctx);
                
                imageInfoBuilder.setIcon(new IconDrawable(this, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(14));
                
                // The info view is built from the bare display name, while the note uses the full
                // path.
                imageInfoBuilder.setView(this.app.albums.images.getFileInfo(this.ctx, imgName));
                imageInfoBuilder.setTitle(this.app.res.getString(R.string.menu_imageview_info));
                imageInfoBuilder.setPositiveButton(this.app.res.getString(R.string.buttonClose), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
            
                });
                imageInfoBuilder.show();
                
                break;
                
            case R.id.mnuRotate:
                
                // Rotate dialog with a left and a right button built in code; both share the photo
                // name captured below.
                final AlertDialog rotateBuilder = new AlertDialog.Builder(this.ctx).create();
     
                rotateBuilder.setIcon(new IconDrawable(this, Iconify.IconValue.fa_refresh).color(Color.DKGRAY).sizeDp(14));
                
                LinearLayout llContent = new LinearLayout(this.ctx);
                llContent.setPadding(10, 10, 10, 10);
                llContent.setOrientation(LinearLayout.VERTICAL);

                TextView txt = new TextView(this.ctx);
                txt.setText(this.app.res.getString(R.string.iv6));
                txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                txt.setTextColor(Color.DKGRAY);
                llContent.addView(txt);

                /* rotate left button */
                Button btnLeft = new Button(this.ctx);
                btnLeft.setText(this.app.res.getString(R.string.buttonRotateLeft));
                LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT    
                );
                
                // Only the left button gets these margins, 20 pixels above and 10 below, setting
                // it apart from the text and from the right button.
                params.setMargins(0, 20, 0, 10);
                btnLeft.setLayoutParams(params);
                llContent.addView(btnLeft);
                
                /* rotate right button */
                Button btnRight = new Button(this.ctx);
                btnRight.setText(this.app.res.getString(R.string.buttonRotateRight));
                llContent.addView(btnRight);
                
                final String name = names.get(this.ctxMenuPosition);
                
                btnLeft.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        
                        // The indeterminate indicator goes on here; RotateImage posts 50 ms later
                        // on the main thread at 270 degrees for left and turns the indicator off
                        // when done, and this dialog is dismissed now.
                        setSupportProgressBarIndeterminateVisibility(true);
                        h.postDelayed(new RotateImage(270, name), 50);
                        rotateBuilder.dismiss();

                    }
                
                });
                
                btnRight.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        
                        setSupportProgressBarIndeterminateVisibility(true);
                        h.postDelayed(new RotateImage(90, name), 50);
                        rotateBuilder.dismiss();
                        
                    }
                
                });

                rotateBuilder.setView(llContent);
                
                rotateBuilder.setTitle(this.app.res.getString(R.string.menu_imageview_rotate));
                rotateBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, this.app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
        
                    public void onClick(DialogInterface dialog, int which) {
                        
                        dialog.dismiss();
                        
                    }
        
                });
                
                rotateBuilder.show();
                
                break;
            
            case R.id.mnuSend:
                
                this.app.albums.images.sendTo(this.ctx, names.get(this.ctxMenuPosition));
                
                break;
                
            case R.id.mnuDelete:
        
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this.ctx);
 
                deleteBuilder.setTitle(this.app.res.getString(R.string.iv7));

                final String deleteName = names.get(this.ctxMenuPosition);

                deleteBuilder.setMessage(this.app.res.getString(R.string.iv8) + " " + deleteName + "?");

                deleteBuilder.setPositiveButton(this.app.res.getString(R.string.buttonYes), 
                    new DialogInterface.OnClickListener() {
                        
                        public void onClick(DialogInterface dialog, int whichButton) {
                            
                        // A true result reloads the grid. A false result is handled as the album
                        // being gone: the album-deleted result is set and the screen closes.
                        boolean images = AlbumViewListActivity.this.app.albums.images.delete(
                                AlbumViewListActivity.this.ctx, deleteName);
        
                            if (images) {
                                
                                loadImages();
                                
                            } else {
                                
                                setResult(GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_DELETED);
                                finish();
                                
                            }
                            
                        }
                        
                    });

                    deleteBuilder.setNegativeButton(this.app.res.getString(R.string.buttonNo), 
                        new DialogInterface.OnClickListener() {
                            
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        
                    });
                
                    deleteBuilder.show();
                
                break;
                
        }
        
        // Reset after every item, including unknown ones, so a later menu choice never acts on a
        // stale position.
        this.ctxMenuPosition = -1;
        
        return true;
        
    }

    public String importFiles() {
        
        String ret = "";
        
        // Opens a folder browser dialog starting at the external storage root; the import button
        // imports from whichever folder is current when pressed.
        AlertDialog.Builder msg = new AlertDialog.Builder(this.ctx);
        msg.setTitle(this.app.res.getString(R.string.lv10));

        ListView lv = new ListView(this.ctx);
        
        try {
            
            // The canonical form has links resolved and no trailing slash; if it cannot be
            // obtained a fixed mount path is used.
            this.importPath = Environment.getExternalStorageDirectory().getCanonicalPath();
            
        } catch (Exception ex) {
            
            this.importPath = "/mnt/sdcard";
            
        }

        fmList(lv);
        msg.setView(lv);
        
        msg.setIcon(android.R.drawable.ic_menu_more);
        msg.setPositiveButton(this.app.res.getString(R.string.lv9), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                
                // A trailing slash is added before the existence check, and ImportImagesTask
                // passes this form to copyImage.
                if (!importPath.endsWith("/")) importPath = importPath + "/";

                File selectedDir = new File(importPath);
                
                // Nothing is imported when the folder no longer exists or is not a folder; the
                // dialog closes either way.
                if (selectedDir.exists() && selectedDir.isDirectory()) {
                    
                    new ImportImagesTask().execute(null, null, null);
                    
                }
                
                dialog.dismiss();
                
            }
            
        });
        
        msg.setNegativeButton(this.app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });    

        msg.show();

        return ret;
        
    }
    
    
    public void fmList(ListView lv) {
        
        // Lists importPath in the given ListView and sets its click listener. Each click on a
        // folder or on the up entry changes importPath and calls fmList again on the same
        // ListView, so the dialog shows the new folder in place.
        String[] items = fileList(importPath);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AlbumViewListActivity.this.ctx, R.drawable.import_list_row, items);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {

        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
        {
 
        // The row text is the entry as built by fileList: folders bare, files with three leading
        // spaces, the up entry as a space and two dots.
        String clickedFile = ((TextView)arg1).getText().toString();

        if (clickedFile.equals(" ..")) // User clicked on the up folder entry 
        {
            // Going up drops the last segment: /storage/emulated/0 becomes /storage/emulated, and
            // /storage becomes an empty string, which fileList treats as the root.
            int pos = importPath.lastIndexOf("/");
            String up = importPath.substring(0, pos);
            importPath = up;
            fmList(lv);
        }
            else
        {
            // File rows carry three leading spaces, so the joined path is a folder only for folder
            // rows; clicks on files leave importPath as it is.
            File test=new File(importPath + "/" + clickedFile);
            if(test.exists() && test.isDirectory())
            {
                importPath = importPath + "/" + clickedFile;
                fmList(lv);
            }
        }
        }
        });
        
    }
    
    
    /* list folders first, then files, both sorted by name */
    public String[] fileList(String startPath) {
        
        // A trailing slash is added so names can be appended directly; an empty path becomes the
        // root, /.
        if (!startPath.endsWith("/")) startPath = startPath + "/";
        
        File path = new File(startPath);
        File[] files = path.listFiles();
        // listFiles returns null for a path that cannot be read or is not a folder; the empty
        // array then yields only the up entry.
        if (files == null) files = new File[0];
        ArrayList<String> alFiles = new ArrayList<String>();
        ArrayList<String> alDirs = new ArrayList<String>();

        // The up entry is added everywhere but the root; its leading space sorts it before names
        // that begin with a visible character.
        if (!startPath.equals("/")) 
            alDirs.add(" ..");
 
        for (int i = 0; i < files.length; i++) {
            
            // Entries whose names start with a dot are skipped.
            if (!files[i].getName().startsWith(".")) {
            
                File tmp = new File(startPath + files[i].getName());
                
                if (tmp.isFile()) {
                    
                    // Files are indented with three spaces to set them apart from folders in the
                    // list.
                    alFiles.add("   " + files[i].getName());
                    
                } else {
                    
                    alDirs.add(files[i].getName());
                    
                }
                
            }
            
        }
        
        // Natural String order is case-sensitive, so upper-case names sort before lower-case ones.
        Collections.sort(alDirs);
        Collections.sort(alFiles);
                
        int num = alFiles.size() + alDirs.size();
        String[] fileList = new String[num];
            
        for (int i = 0; i < alDirs.size(); i++) {
            
            fileList[i] = alDirs.get(i);

        }

        // Folders fill the first slots and files follow: with 2 folders and 3 files, the files
        // land at indexes 2 to 4.
        int startFrom = alDirs.size();
        
        for (int i = 0; i < alFiles.size(); i++) {
            
            fileList[i + startFrom] = alFiles.get(i);
            
        }
        
        return fileList;
        
    }

    
    /**
     * Uri of the photo handed to the crop app, set by the crop and wallpaper entries before doCrop
     * runs; cancelling the app chooser clears it.
     */
    private Uri mImageCaptureUri;
    /**
     * Request codes for the wallpaper crop, the effects screen and the photo crop, matched in
     * onActivityResult.
     */
    private final static int CROP_FROM_CAMERA = 100;
    private final static int EFFECTS = 200;
    private final static int CROP_IMAGE = 300;
    /**
     * Full path of the photo being cropped under CROP_IMAGE; the cropped output is copied back to
     * it.
     */
    private String lastImageForCrop = "";

    /**
     * Wallpaper variant, cropping with the CROP_FROM_CAMERA code, which also asks for square
     * output.
     */
    private void doCrop() {
        
        doCrop(AlbumViewListActivity.CROP_FROM_CAMERA);
        
    }
    
    /**
     * One installed crop app as shown in the chooser: its label, its icon and an intent aimed at
     * that app's activity.
     */
    public class CropOption {
        
        public CharSequence title;
        public Drawable icon;
        public Intent appIntent;
        
    }
    
    /**
     * Finds activities that answer the crop action for images. With none a toast is shown, with
     * one it starts directly, and with several a chooser lists them. Each intent carries
     * mImageCaptureUri and names gtphotoalbums.jpg in external storage as output, which
     * onActivityResult reads under the same code.
     */
    private void doCrop(final int code) {

        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
        
        Intent intent = new Intent("com.android.camera.action.CROP"); 
        intent.setType("image/*");
     
        List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

        int size = list.size();
        
        if (size == 0) {
            
            Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
            
        } else {
            
            intent.setData(mImageCaptureUri);
        
            /* calculate output size */
            DisplayMetrics display = getResources().getDisplayMetrics();
            Point psize = new Point();
            psize.x = display.widthPixels;
            psize.y = display.heightPixels;
            
            // The longer display side sets the square output for wallpaper crops: a 1080 by 1920
            // display gives 1920 by 1920 at aspect 1:1.
            int cellSize = psize.x;
            if (psize.y > cellSize)
                cellSize = psize.y;
            
            if (code == AlbumViewListActivity.CROP_FROM_CAMERA) {

                intent.putExtra("outputX", cellSize);
                intent.putExtra("outputY", cellSize);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                
            }
            
            // The crop result is written to the output file instead of being returned in the
            // intent.
            intent.putExtra("return-data", false);
            intent.putExtra(
                    MediaStore.EXTRA_OUTPUT, 
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath(), "gtphotoalbums.jpg"))
            );

            if (size == 1) {
                
                // A copy of the base intent aimed at the one matching activity.
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, code);
        
            } else {
                
                for (ResolveInfo res : list) {
                
                    final CropOption co = new CropOption();

                    co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon  = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    // Each option gets its own copy of the intent, so setting one component leaves
                    // the others unchanged.
                    co.appIntent = new Intent(intent);

                    co.appIntent.setComponent(new ComponentName( res.activityInfo.packageName, res.activityInfo.name));

                    cropOptions.add(co);
                    
                }

                // The adapter draws each option's icon and label in the crop_selector row.
                CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
     
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose Crop App");
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
        
                    public void onClick( DialogInterface dialog, int item ) {
        
                        // The chosen app answers under the same request code as a single one.
                        startActivityForResult( cropOptions.get(item).appIntent, code);
        
                    }
        
                });
        
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog ) {
        
                        if (mImageCaptureUri != null ) {
                            
                            // Cancelling the chooser clears mImageCaptureUri. It points to the
                            // user's own photo, which stays.
                            mImageCaptureUri = null;
                            
                        }
                        
                    }
                } );
         
                final AlertDialog alert = builder.create();
                alert.show();
         
            }
            
        }
        
    }

    
    /**
     * Shows CropOption entries in the crop chooser, one crop_selector row per option.
     */
    public class CropOptionAdapter extends ArrayAdapter<CropOption> {
        
        private ArrayList<CropOption> mOptions;
        private LayoutInflater mInflater;
     
        public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
            
            super(context, R.layout.crop_selector, options);
     
            mOptions = options;
            mInflater = LayoutInflater.from(context);
            
        }
     
        @Override
        public View getView( int position, View convertView, ViewGroup group ) {
            
            // A recycled row is reused when given; a new one is inflated otherwise.
            if ( convertView == null ) {
                
                convertView = mInflater.inflate(R.layout.crop_selector, null);
                
            }
     
            CropOption item = mOptions.get( position );
     
            if (item != null) {
                
                ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);

                return convertView;
                
            }
     
            return null;
            
        }
     
    }
    
    
    @Override
    protected void onResume() {
        
        super.onResume();

        // The adapter exists because loadImages set it in onCreate. Its visibility flag is cleared
        // here and set again in onPause, and the application is told the activity is in the
        // foreground.
        ImageViewListAdapter adapter = (ImageViewListAdapter) this.grdImages.getAdapter();
        adapter.noLongerVisible = false;

        GTPhotoAlbums3DApplication.activityResumed();
        
    }
    
    
    @Override
    protected void onPause() {
        
        super.onPause();
        
        ImageViewListAdapter adapter = (ImageViewListAdapter) this.grdImages.getAdapter();
        adapter.noLongerVisible = true;
        
        GTPhotoAlbums3DApplication.activityPaused();
        
    }

    private class CopyImagesTask extends AsyncTask<Object, Void, Void> {
        
        /**
         * errors and copied are written in doInBackground and read in onPostExecute, which runs
         * after it ends.
         */
        private boolean errors = false; private int copied = 0;

        @Override
        protected void onPreExecute() {
            
            loading = new ProgressDialog(ctx);
            loading.setTitle("Copying photos...");
            loading.setMessage("Please wait.");
            loading.setCancelable(false);
            loading.setIndeterminate(true);
            loading.show();
            
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            
            // params holds the selected names followed by the destination folder, as passed by the
            // copy chooser.
            String [] selectedFiles = (String [])params[0];
            String toDestination = (String) params[1];

            for (int i=0; i<selectedFiles.length; i++) {

                try {
                    
                    // copyImage returns 0 when the photo could not be copied.
                    if (app.albums.images.copyImage(ctx, app.albums.getAlbumPath() + "/", selectedFiles[i], toDestination) > 0) {
                        copied ++;
                    } else {
                        errors = true;
                    }
                    
                } catch (Exception ex) { 
                    errors = true;
                }

            }

            return null;
            
        }

        @Override
        protected void onPostExecute(Void result) {

            if (loading != null) { loading.dismiss(); loading = null; }
            
            // Reports how many were copied and adds a warning line when any copy returned 0 or
            // threw; the grid is not reloaded, since this album is unchanged.
            Tools.alert(ctx, R.string.lv17, Integer.toString(copied) + " photo(s) copied to new album!" + 
                    ((errors == true) ? "\nSome photos could not be copied!" : ""),
                    android.R.drawable.ic_dialog_info);

        }

    }


    private class MoveImagesTask extends AsyncTask<Object, Void, Void> {
        
        /**
         * copied counts a photo once copyImage succeeded and its delete returned without throwing.
         */
        private boolean errors = false; private int copied = 0;

        @Override
        protected void onPreExecute() {
            
            loading = new ProgressDialog(ctx);
            loading.setTitle("Moving photos...");
            loading.setMessage("Please wait.");
            loading.setCancelable(false);
            loading.setIndeterminate(true);
            loading.show();
            
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            
            String [] selectedFiles = (String [])params[0];
            String toDestination = (String) params[1];

            for (int i=0; i<selectedFiles.length; i++) {

                try {
                    
                    // The source is deleted only when copyImage has copied it. If the copy fails,
                    // copyImage returns 0 and the photo stays where it was.
                    if (app.albums.images.copyImage(ctx, app.albums.getAlbumPath() + "/", selectedFiles[i], toDestination) > 0) {
                        app.albums.images.delete(ctx, selectedFiles[i]);
                        copied ++;
                    } else {
                        errors = true;
                    }
                    
                } catch (Exception ex) { 
                    errors = true;
                }

            }

            return null;
            
        }

        @Override
        protected void onPostExecute(Void result) {

            if (loading != null) { loading.dismiss(); loading = null; }
            
            Tools.alert(ctx, R.string.lv17, Integer.toString(copied) + " photo(s) moved to new album!" +
                    ((errors == true) ? "\nSome photos could not be moved!" : ""),
                    android.R.drawable.ic_dialog_info);

            // Reloads so the moved photos leave this grid.
            loadImages();
            
        }

    }
    
    
    private class DeleteImagesTask extends AsyncTask<Object, Void, Void> {
        
        /**
         * deleted counts each photo whose delete call returned without throwing.
         */
        private boolean errors = false; private int deleted = 0;

        @Override
        protected void onPreExecute() {
            
            loading = new ProgressDialog(ctx);
            loading.setTitle("Deleting photos...");
            loading.setMessage("Please wait.");
            loading.setCancelable(false);
            loading.setIndeterminate(true);
            loading.show();
            
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            
            // Only the names array is read from params.
            String [] selectedFiles = (String [])params[0];

            for (int i=0; i<selectedFiles.length; i++) {

                try { 
                    
                    app.albums.images.delete(ctx, selectedFiles[i]);
                    deleted ++;
                    
                } catch (Exception ex) {
                    errors = true;
                }

            }

            return null;
            
        }

        @Override
        protected void onPostExecute(Void result) {

            if (loading != null) { loading.dismiss(); loading = null; }
            
            Tools.alert(ctx, R.string.lv17, Integer.toString(deleted) + " photo(s) deleted!" + 
                    ((errors == true) ? "\nSome photos could not be deleted!" : ""),
                    android.R.drawable.ic_dialog_info);

            // Reloads the grid once the summary alert is shown.
            loadImages();
            
        }

    }
    
    
    /* rotate thread call */
    private class RotateImage implements Runnable {

        /**
         * Angle in degrees and the photo's display name, set by the constructor.
         */
        int rDeg = 90; String image = "";
        
        public RotateImage(int degrees, String file) {
            this.rDeg = degrees; this.image = file;
        }

        @Override
        public void run() {

            try {
                
                // rotateBitmap returns a progress dialog whose cancel listener reloads the grid.
                // Any exception is swallowed, and the indicator is still turned off below.
                ProgressDialog dlg = app.albums.images.rotateBitmap(ctx, this.rDeg, this.image);
                dlg.setOnCancelListener(rotateListener);
                
            } catch (Exception e) {
            }

            setSupportProgressBarIndeterminateVisibility(false);
            
        }
        
    }
    
    
    /**
     * Reloads the grid when a rotation's progress dialog is cancelled.
     */
    DialogInterface.OnCancelListener rotateListener = new DialogInterface.OnCancelListener()  {

        @Override
        public void onCancel(DialogInterface dialog) {
            loadImages();
        }
     
    };
    
    
    /* import images */
    private class ImportImagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            
            setSupportProgressBarIndeterminateVisibility(true);
            
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            File selectedDir = new File(importPath);
            // list() returns null when the folder cannot be read; nothing is imported then.
            String[] files = selectedDir.list();
            if (files == null) files = new String[0];
            // The adapter is read here on the background thread, but photos are added to it only
            // inside runOnUiThread.
            ImageViewListAdapter adapter = (ImageViewListAdapter) grdImages.getAdapter();

            for (int i=0; i<files.length; i++) {

                // Only names ending in .jpg or .png, in any letter case, are copied.
                if (files[i].toLowerCase().endsWith(".jpg") || files[i].toLowerCase().endsWith(".png")) {
                    
                    // copyImage returns the new photo's id, above 0 on success; the id becomes the
                    // adapter key.
                    long copied = app.albums.images.copyImage(ctx, importPath, files[i]);
                    
                    if (copied > 0) {
                        
                        // Appends to names and the adapter in the same order on the UI thread,
                        // which reads both, so grid positions keep matching names.
                        final String name = files[i];
                        final String id = Long.toString(copied);

                        // Counted on the background thread and read in onPostExecute, which runs
                        // after doInBackground ends.
                        importedFiles ++;
                        
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                               names.add(name);
                               adapter.add(id, name);
                               adapter.notifyDataSetChanged();
                                
                            }
                            
                        });

                    }
                    
                }
                
            }

            return null;
            
        }

        @Override
        protected void onPostExecute(Void result) {
            
            // The grid already holds the imported photos, so the alert follows without a reload.
            setSupportProgressBarIndeterminateVisibility(false);
            
            Tools.alert(ctx, R.string.lv9, (app.res.getString(R.string.lv11) + " " + Integer.toString(importedFiles) + " " + app.res.getString(R.string.lv12)),
                    android.R.drawable.ic_dialog_info);
            
        }

    }
   
    
    /* Load Images */
    private class LoadImagesTask extends AsyncTask<Void, Void, Void> {

        /**
         * The adapter and name list this load fills; both are made in onPreExecute.
         */
        private ImageViewListAdapter adapter;
        private ArrayList<String> loadedNames;
        
        @Override
        protected void onPreExecute() {
            
            // A fresh names list and adapter are created on the UI thread before doInBackground
            // fills them. The grid shows nothing new until onPostExecute calls
            // notifyDataSetChanged. Each load keeps its own list, so a cancelled load that is
            // still running never adds to the names of the load that replaced it.
            names = loadedNames = new ArrayList<String>();
            adapter = new ImageViewListAdapter(ctx, CELL_PIXELS);
            grdImages.setAdapter(adapter);

            grdImages.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) { 

                    try {

                        ImageViewListAdapter adapter = (ImageViewListAdapter) parent.getAdapter();

                        // In selection mode a click flips that cell's check entry; otherwise it
                        // opens the viewer on that photo with the last touch point. Any exception
                        // is swallowed, so a bad position does nothing.
                        if (adapter.getSelectionMode()) {
                            
                            adapter.checkList.set(position, !adapter.checkList.get(position));
                            adapter.notifyDataSetChanged();
                            
                        } else {

                            Intent imageView = new Intent(ctx, ImageViewActivity.class);
                            imageView.putExtra("touchX", touchX);
                            imageView.putExtra("touchY", touchY);
                            imageView.putExtra("imageName", names.get(position));
                            imageView.putExtra("slideShow", false);
                            imageView.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    
                            startActivityForResult(imageView, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_IMAGE_VIEW);
                        
                        }
                        
                    } catch (Exception e) { 
                    }

                }
                
            });

            // The indicator stays on until onPostExecute, which a cancelled load never reaches.
            setSupportProgressBarIndeterminateVisibility(true);
            
        }

        @Override
        protected Void doInBackground(Void... value) {
            
            // This column order fixes the cursor indexes used below: 0 id, 1 display name, 2
            // orientation.
            String[] proj = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.ORIENTATION
            };
            
            // The two patterns keep photos directly in the album folder: path/% matches everything
            // below it and NOT LIKE path/%/% drops anything in a subfolder. For album /a, /a/x.jpg
            // is kept and /a/b/y.jpg dropped; rows follow the application's sort order.
            Cursor cursor = ctx.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Images.Media.DATA + " LIKE ? AND " +
                    MediaStore.Images.Media.DATA + " NOT LIKE ?", 
                        new String[] { 
                            app.albums.getAlbumPath() + "/%", 
                            app.albums.getAlbumPath() + "/%/%" 
                        }, 
                        app.QUERY_SORT_ORDER 
            );

            // Each row adds its name and its adapter entry in the same step, keeping grid
            // positions and names aligned.
            boolean records = cursor.moveToFirst();
            
            while (records) {
                
                loadedNames.add(cursor.getString(1));
                adapter.add(cursor.getString(0), cursor.getInt(2), cursor.getString(1));

                records = cursor.moveToNext();

            }

            cursor.close();
            
            return null;
            
        }

        @Override
        protected void onPostExecute(Void result) {
            
            // The grid shows the loaded photos only now, when the adapter is notified.
            adapter.notifyDataSetChanged();
            setSupportProgressBarIndeterminateVisibility(false);
            
        }

    }
 
}
