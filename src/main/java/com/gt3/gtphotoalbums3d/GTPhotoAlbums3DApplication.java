/*
 * Holds app-wide state for every screen: preference keys, request and result codes, and fields
 * that other classes read directly after onCreate fills them from the default SharedPreferences.
 * onCreate runs init, then setOptions, then initSingletons, and this order matters. init assigns
 * prefs and res before calling setSortOrder, which reads both. setOptions turns stored list
 * indexes into a background drawable and two bar colours, and initSingletons fetches the album
 * singleton. The static activityVisible flag is shared by all activities through activityResumed
 * and activityPaused.
 */
package com.gt3.gtphotoalbums3d;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.gt3.gtphotoalbums3d.util.ImageCache;

import java.util.Locale;

public class GTPhotoAlbums3DApplication extends Application
{
    public static final String PACKAGE_NAME_PRO = "com.gt3.gtphotoalbums3dpro";

    public static final int INTENT_REQUEST_CODES_ALBUM_VIEW_LIST = 10;

    public static final int INTENT_REQUEST_CODES_ALBUM_VIEW_3D = 20;

    public static final int INTENT_REQUEST_CODES_IMAGE_VIEW = 30;

    public static final int INTENT_REQUEST_CODES_SETTINGS = 40;

    public static final int RESULTCODE_EXIT = -10;

    public static final int RESULTCODE_GOTO_3DVIEW = 110;

    public static final int RESULTCODE_GOTO_LISTVIEW = 120;

    public static final int RESULTCODE_ALBUM_DELETED = 130;

    public static final int RESULTCODE_ALBUM_RENAMED = 140;

    public static final int RESULTCODE_GOTO_LASTPAGE = 150;

    // settings

    public static final String OPTIONS_GENERAL_SINGLE_CLICK_3D = "generalSingleClick3D";

    /**
     * List-type settings such as this one are stored as strings holding an integer index, so
     * setSortOrder and setOptions read them with getString and Integer.parseInt, not getInt.
     */
    public static final String OPTIONS_GENERAL_SORT_ORDER = "generalSortOrder";

    public static final String OPTIONS_GENERAL_DEFAULT_PATH = "defaultAlbumsPath";

    public static final String OPTIONS_GENERAL_ACTIONBAR = "generalActionbar";

    public static final String OPTIONS_GENERAL_BACKGROUND = "generalBackground";

    public static final String OPTIONS_ALBUMS_SHOW_FULLSCREEN = "albumsShowFullscreen";

    public static final String OPTIONS_ALBUMS_KEEP_SCREEN_ON = "albumsKeepScreenOn";

    public static final String OPTIONS_ALBUMS_ALBUM_THUMBNAIL = "albumsThumbnail";

    public static final String OPTIONS_LISTVIEW_SHOW_FULLSCREEN = "listviewShowFullscreen";

    public static final String OPTIONS_LISTVIEW_KEEP_SCREEN_ON = "listviewKeepScreenOn";

    public static final String OPTIONS_LISTVIEW_LARGE_CELLS = "listviewLargeCells";

    public static final String OPTIONS_LISTVIEW_SHOW_ACTIONBAR = "listviewShowActionbar";

    public static final String OPTIONS_IMAGEVIEW_SLIDESHOW_DURATION = "imageviewSlideshowDuration";

    public static final String OPTIONS_IMAGEVIEW_SLIDESHOW_ANIMATION = "imageviewSlideshowAnimation";

    public static final String OPTIONS_IMAGEVIEW_SHOW_FULLSCREEN = "imageviewShowFullscreen";

    public static final String OPTIONS_IMAGEVIEW_KEEP_SCREEN_ON = "imageviewKeepScreenOn";

    public static final String OPTIONS_IMAGEVIEW_SHOW_ACTIONBAR = "imageviewShowActionbar";
    
    public static final String OPTIONS_IMAGEVIEW_SHOW_NOTES = "imageviewShowNotes";

    public static final String OPTIONS_3DVIEW_MODE = "3dviewMode";

    public static final String OPTIONS_3DVIEW_TEXTURE = "3dviewTexture";

    public static final String OPTIONS_3DVIEW_KEEP_SCREEN_ON = "3dviewKeepScreenOn";

    public static final String OPTIONS_3DVIEW_PAGE_COLOR = "3dviewPageColor";

    public static final String OPTIONS_3DVIEW_SHOW_FULLSCREEN = "3dviewShowFullscreen";

    public static final String OPTIONS_3DVIEW_SHOW_ACTIONBAR = "3dviewShowActionbar";

    // tooltips

    public static final String TOOLTIPS_ALBUMS_TAP_KEY = "tooltipAlbumTap";

    /**
     * Keys for the one-time tooltip flags; init copies each stored boolean into the matching
     * TOOLTIPS_ field below.
     */
    public static final String TOOLTIPS_LISTVIEW_INFO_KEY = "tooltipListViewInfo";

    public static final String TOOLTIPS_LISTVIEW_LOADTIME_KEY = "tooltipListViewLoadtime";

    public static final String TOOLTIPS_IMAGEVIEW_SWIPE_KEY = "tooltipImageViewSwipe";

    public static final String TOOLTIPS_3DVIEW_SWIPE_KEY = "tooltip3DViewSwipe";

    /**
     * Stays null until initSingletons runs at the end of onCreate.
     */
    public AlbumItem albums;

    /**
     * ORDER BY clause for MediaStore image queries; setSortOrder replaces it, so a stored sort
     * order of "3" gives DATE_ADDED + " DESC".
     */
    public String QUERY_SORT_ORDER = MediaStore.Images.Media.DISPLAY_NAME + " ASC";

    /**
     * Empty only until setSortOrder runs, which fills it with the stored path or with the public
     * Pictures directory.
     */
    public String DEFAULT_ALBUMS_PATH = "";

    public boolean TOOLTIPS_ALBUMS_TAP = true;

    public boolean TOOLTIPS_3DVIEW_SWIPE = true;

    public boolean TOOLTIPS_LISTVIEW_INFO = true;

    public boolean TOOLTIPS_LISTVIEW_LOADTIME = true;

    public boolean TOOLTIPS_IMAGEVIEW_SWIPE = true;

    /**
     * Replaced in setSortOrder by an entry of R.array.slideshowDuration_time, chosen by the stored
     * index.
     */
    public int SLIDESHOW_DURATION = 5;

    /**
     * The stored animation index, kept as a plain number.
     */
    public int SLIDESHOW_ANIMATION = 0;

    /**
     * A drawable resource id, chosen by setOptions from the stored background index.
     */
    public int BACKGROUND_RESOURCE = R.drawable.background_main;

    /**
     * Starts as a colour resource id, but setOptions overwrites both bar fields with resolved
     * colour values from getColor, and readers use them that way, e.g. in a ColorDrawable.
     */
    public int TOPBAR_COLOR1 = R.color.bar1;

    public int TOPBAR_COLOR2 = R.color.bar2;
    
    public boolean IMAGEVIEW_SHOW_NOTES = true;

    /**
     * Both prefs and res are null until init assigns them.
     */
    public SharedPreferences prefs;

    public Resources res;

    public ImageCache imageCache;

    /**
     * A single shared flag rather than a count, so only the latest activityResumed or
     * activityPaused call decides its value.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate()
    {
        // super.onCreate must run before the context is used for preferences and resources.
        super.onCreate();
        init();
        setOptions();
        initSingletons();
    }

    protected void init()
    {
        // Must come before setSortOrder on the next lines, which reads prefs and res.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        res = getResources();
        setSortOrder();
        TOOLTIPS_ALBUMS_TAP = prefs.getBoolean(TOOLTIPS_ALBUMS_TAP_KEY, TOOLTIPS_ALBUMS_TAP);
        TOOLTIPS_LISTVIEW_INFO = prefs.getBoolean(TOOLTIPS_LISTVIEW_INFO_KEY, TOOLTIPS_LISTVIEW_INFO);
        TOOLTIPS_LISTVIEW_LOADTIME = prefs.getBoolean(TOOLTIPS_LISTVIEW_LOADTIME_KEY, TOOLTIPS_LISTVIEW_INFO);
        TOOLTIPS_3DVIEW_SWIPE = prefs.getBoolean(TOOLTIPS_3DVIEW_SWIPE_KEY, TOOLTIPS_3DVIEW_SWIPE);
        TOOLTIPS_IMAGEVIEW_SWIPE = prefs.getBoolean(TOOLTIPS_IMAGEVIEW_SWIPE_KEY, TOOLTIPS_IMAGEVIEW_SWIPE);
        
        // Forces English as the JVM default locale and on the base context's resources at every
        // start, whatever language the device uses.
        Locale defLoc = new Locale("en");
        Locale.setDefault(defLoc);
        Configuration config = new Configuration();
        config.locale = defLoc;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Thumbnails use one shared ImageCache from getInstance with both memory and disk caching
        // switched on; initDiskCache opens the disk side before any screen reads from it.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbnails");
        cacheParams.setMemCacheSizePercent(0.20f);
        cacheParams.diskCacheEnabled = true;
        cacheParams.memoryCacheEnabled = true;
        imageCache = ImageCache.getInstance(cacheParams);
        imageCache.initDiskCache();
    }

    /**
     * Each block parses a stored string index. A number with no matching case leaves the fields as
     * they were, and a non-numeric value throws NumberFormatException, which the catch turns into
     * the first option. For example, a background of "9" keeps the current drawable, while "x"
     * resets it to background_main.
     */
    public void setOptions()
    {
        try
        {
            int background = Integer.parseInt(prefs.getString(OPTIONS_GENERAL_BACKGROUND, "0"));
            switch (background)
            {
                case 0:
                    BACKGROUND_RESOURCE = R.drawable.background_main;
                break;
                case 1:
                    BACKGROUND_RESOURCE = R.drawable.background_main1;
                break;
                case 2:
                    BACKGROUND_RESOURCE = R.drawable.background_main2;
                break;
                case 3:
                    BACKGROUND_RESOURCE = R.drawable.background_main3;
                break;
                case 4:
                    BACKGROUND_RESOURCE = R.drawable.background_main4;
                break;
                case 5:
                    BACKGROUND_RESOURCE = R.drawable.background_main5;
                break;
            }
        }
        catch (Exception e)
        {
            BACKGROUND_RESOURCE = R.drawable.background_main;
        }
        try
        {
            int topbar = Integer.parseInt(prefs.getString(OPTIONS_GENERAL_ACTIONBAR, "0"));
            switch (topbar)
            {
                case 0:
                    // getColor resolves the resource id to a colour value, which replaces the id
                    // the field held before.
                    TOPBAR_COLOR1 = getApplicationContext().getResources().getColor(R.color.bar1);
                    TOPBAR_COLOR2 = getApplicationContext().getResources().getColor(R.color.bar2);
                break;
                case 1:
                    TOPBAR_COLOR1 = getApplicationContext().getResources().getColor(R.color.bar11);
                    TOPBAR_COLOR2 = getApplicationContext().getResources().getColor(R.color.bar12);
                break;
                case 2:
                    TOPBAR_COLOR1 = getApplicationContext().getResources().getColor(R.color.bar21);
                    TOPBAR_COLOR2 = getApplicationContext().getResources().getColor(R.color.bar22);
                break;
                case 3:
                    TOPBAR_COLOR1 = getApplicationContext().getResources().getColor(R.color.bar31);
                    TOPBAR_COLOR2 = getApplicationContext().getResources().getColor(R.color.bar32);
                break;
            }
        }
        catch (Exception e)
        {
            TOPBAR_COLOR1 = getApplicationContext().getResources().getColor(R.color.bar1);
            TOPBAR_COLOR2 = getApplicationContext().getResources().getColor(R.color.bar2);
        }
    }

    /**
     * Loads the sort order and also the slideshow settings, the default path and the notes flag.
     * The parses here have no catch, so a non-numeric stored value throws out of init and out of
     * onCreate.
     */
    public void setSortOrder()
    {
        int defaultSortOrder = Integer.parseInt(prefs.getString(OPTIONS_GENERAL_SORT_ORDER, "0"));
        // Indexes 1 to 5 pick name, date added or date taken, each in ascending or descending
        // order; 0 and any unknown index fall back to display name ascending.
        switch (defaultSortOrder)
        {
            case 1:
                QUERY_SORT_ORDER = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
            break;
            case 2:
                QUERY_SORT_ORDER = MediaStore.Images.Media.DATE_ADDED + " ASC";
            break;
            case 3:
                QUERY_SORT_ORDER = MediaStore.Images.Media.DATE_ADDED + " DESC";
            break;
            case 4:
                QUERY_SORT_ORDER = MediaStore.Images.Media.DATE_TAKEN + " ASC";
            break;
            case 5:
                QUERY_SORT_ORDER = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            break;
            default:
                QUERY_SORT_ORDER = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
            break;
        }

        int duration = Integer.parseInt(prefs.getString(OPTIONS_IMAGEVIEW_SLIDESHOW_DURATION, "0"));
        // The stored value is an array index; for example, "2" picks the third entry of
        // slideshowDuration_time. An index past the array end throws
        // ArrayIndexOutOfBoundsException.
        SLIDESHOW_DURATION = res.getIntArray(R.array.slideshowDuration_time)[duration];
        SLIDESHOW_ANIMATION = Integer.parseInt(prefs.getString(OPTIONS_IMAGEVIEW_SLIDESHOW_ANIMATION, "0"));

        DEFAULT_ALBUMS_PATH = prefs.getString(OPTIONS_GENERAL_DEFAULT_PATH, "");
        
        IMAGEVIEW_SHOW_NOTES = prefs.getBoolean(OPTIONS_IMAGEVIEW_SHOW_NOTES, IMAGEVIEW_SHOW_NOTES);
        
        // On first run, or whenever the stored path is empty, the app uses the canonical public
        // Pictures path and stores it, so later starts read it back directly.
        if (DEFAULT_ALBUMS_PATH.equals("")) 
        {
            String path = "";
            try
            {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getCanonicalPath();                
            }
            catch (Exception e)
            {
                // If the path can't be resolved, an empty string is stored, so the lookup is tried
                // again on the next start.
                path = "";
            }
            DEFAULT_ALBUMS_PATH = path; 
            // commit writes synchronously, so the stored path is on disk before onCreate
            // continues.
            prefs.edit().putString(OPTIONS_GENERAL_DEFAULT_PATH, path).commit();
        }
    }

    protected void initSingletons()
    {
        albums = AlbumItem.getInstance(getBaseContext());
    }

    /**
     * Activities call activityResumed in onResume and activityPaused in onPause. During a switch
     * the old screen pauses before the new one resumes, so the flag ends up true.
     */
    public static boolean isActivityVisible()
    {
        return activityVisible;
    }

    public static void activityResumed()
    {
        activityVisible = true;
    }

    public static void activityPaused()
    {
        activityVisible = false;
    }
}
