/*
 * Keeps one shared record of the selected album folder and answers album questions by querying the
 * MediaStore external images table. An album is an image folder. Grouped queries turn each bucket
 * into a folder path, a file count and a random image id. Per-folder queries match only files
 * directly inside a folder, using DATA LIKE 'folder/%' together with NOT LIKE 'folder/%/%'.
 * selectAlbum sets the path and name that rename, getNumberOfPictures, getAlbumSize, getInfo and
 * delete then act on, and it also passes the path to the 2D or 3D image list. rename, delete and
 * add change both the file system and the matching MediaStore rows.
 */
package com.gt3.gtphotoalbums3d;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumItem {

	/**
	 * Image lists for flat and 3D viewing; selectAlbum passes the chosen folder to one of them,
	 * chosen by its select3d flag.
	 */
	public ImageItem images = null;
	public ImageItem3D images3D = null;
	/**
	 * Single instance, built by the first getInstance call; later calls ignore the Context they
	 * pass.
	 */
	private static AlbumItem instance = null;
	/**
	 * Absolute folder path without a trailing slash, or empty when nothing is selected; rename,
	 * the count and size queries, getInfo and delete all build on it.
	 */
	private String selectedAlbumPath = "";
	private String selectedAlbumName = "";
	private SharedPreferences prefs;
	private GTPhotoAlbums3DApplication app;
	
	private AlbumItem(Context ctx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		images = ImageItem.getInstance(ctx);
		images3D = ImageItem3D.getInstance(ctx);
		// The application context is cast, so it must be a GTPhotoAlbums3DApplication or
		// construction throws.
		app = (GTPhotoAlbums3DApplication)ctx.getApplicationContext();
	}
	
	public static AlbumItem getInstance(Context ctx) {
		if(instance == null) {
			instance = new AlbumItem(ctx);
		}
		return instance;		
	}//getInstance
	
	public void selectAlbum(String albumPath) {
		selectAlbum(albumPath, false);
	}//selectAlbum
	
	/**
	 * The folder is selected only when it exists and is a directory; otherwise the earlier
	 * selection stays. The name is the last path segment, so '/sdcard/DCIM/Camera' gives 'Camera'.
	 * Any exception clears the selection and resets the chosen image list's path to empty.
	 */
	public void selectAlbum(String albumPath, boolean select3d) {
		try {
			File path = new File(albumPath);
			if(path.exists() && path.isDirectory()) {
				selectedAlbumPath = albumPath;
				if(select3d) {
					images3D.setAlbumPath(albumPath);
				} else {
					images.setAlbumPath(albumPath);
				}//if
				selectedAlbumName = albumPath.substring(albumPath.lastIndexOf("/")+1);
			}//if
		} catch(Exception e) {
			e.printStackTrace();
			if(select3d) {
				images3D.setAlbumPath("");
			} else {
				images.setAlbumPath("");
			}//if
			selectedAlbumPath = "";
			selectedAlbumName = "";
		}//catch
	}//selectAlbum
	
	public boolean isAlbumSelected() {
		return (selectedAlbumPath != null) && (selectedAlbumPath != "");
	}//isAlbumSelected
	
	public String getAlbumName() {
		return selectedAlbumName;
	}//getAlbumName
	
	public String getAlbumPath() {
		return selectedAlbumPath;
	}//getAlbumPath
	
	/**
	 * Returns the _ID of one random image stored directly in the folder, or null if there is none.
	 * For path '/a/b' the LIKE/NOT LIKE pair keeps '/a/b/x.jpg' but drops '/a/b/c/y.jpg'.
	 */
	public String getRandomImageId(Context ctx, String path) {
		String ret = null;
		String[] proj = {
			MediaStore.Images.Media._ID
		};//proj
		Cursor cursor = app.getContentResolver()
			.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, 
				MediaStore.Images.Media.DATA+" LIKE ? AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?", 
			new String[] {
				path+"/%", 
				path+"/%/%"
			}, "RANDOM() LIMIT 1");
		if(cursor.moveToFirst()) {
			ret = cursor.getString(0);
		}//if
		cursor.close();
		
		return ret;
	}//getRandomImageId

	public String[] getAlbumListNames(Context ctx) {
		return getAlbumListNames(ctx, false, null);
	}//getAlbumListNames
	
	public String[] getAlbumListNames(Context ctx, boolean namesOnly) {
		return getAlbumListNames(ctx, namesOnly, null);
	}//getAlbumListNames
	
	/**
	 * Returns one entry per image bucket, ordered by bucket display name. With namesOnly the
	 * folder path loses its trailing slash and keeps only its last segment, so
	 * '/sdcard/DCIM/Camera/' becomes 'Camera'; otherwise the full path with its trailing slash is
	 * returned. skip is compared with that full slashed path, not with the shortened name.
	 */
	public String[] getAlbumListNames(Context ctx, boolean namesOnly, String skip) {
		ArrayList<String> names = new ArrayList<String>();
		// The first column removes the file name from DATA, which leaves the folder with a
		// trailing slash. The second string adds two more columns: the bucket's row count, and the
		// _ID of a random image in the same bucket taken from a correlated subquery on the images
		// table.
		String[] proj = {
			"REPLACE("+MediaStore.Images.Media.DATA+", "+MediaStore.Images.Media.DISPLAY_NAME+", '')", 
			"IFNULL(COUNT(*), 0), " +
			"(SELECT "+MediaStore.Images.Media._ID+" FROM " +
			"images AS slave WHERE slave."+MediaStore.Images.Media.BUCKET_ID+" = " +
			"images."+MediaStore.Images.Media.BUCKET_ID+" " +
			"ORDER BY RANDOM() LIMIT 1) AS data"
		};//proj
		// This relies on the provider wrapping the selection in parentheses. The WHERE clause then
		// reads (1) GROUP BY (bucket_id), so each bucket collapses into one row.
		String query = "1) GROUP BY ("+MediaStore.Images.Media.BUCKET_ID;
		Cursor cursor = ctx.getContentResolver()
			.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, query, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		if(cursor != null) {
			boolean rows = cursor.moveToFirst();
			while(rows) {
				String value = cursor.getString(0);
				String finalText = value;
				if(namesOnly) {
					finalText = value.substring(0, value.length()-1);
					finalText = finalText.substring(finalText.lastIndexOf("/")+1);
				}//if
				if((skip == null) || ((skip != null) && !skip.equals(value))) {
					names.add(finalText);
				}//if
				rows = cursor.moveToNext();
			}//while
			cursor.close();
		}//if		
		String[] list = new String[names.size()];
		for(int i=0;i<names.size();i++) {
			list[i] = names.get(i);
		}
		return list;
	}//getAlbumListNames	
	
	/**
	 * Builds one map per album with the keys name, fullName, numberOfFiles, albumPath,
	 * randomImageId, randomImageThumbId and rotation. A first pass reads the grouped bucket rows
	 * into parallel lists. That cursor is closed before a second pass runs the per-album thumbnail
	 * queries. fullName appends the count, as in 'Camera (42)', unless the albumsImagesNumber
	 * preference is off.
	 */
	public ArrayList<HashMap<String, String>> getAlbumList(Context ctx) {
		boolean showImageNumbers = prefs.getBoolean("albumsImagesNumber", true);
		String[] proj = {
			"REPLACE("+MediaStore.Images.Media.DATA+", "+MediaStore.Images.Media.DISPLAY_NAME+", '')", 
			"IFNULL(COUNT(*), 0), " +
			"(SELECT "+MediaStore.Images.Media._ID+" FROM " +
			"images AS slave WHERE slave."+MediaStore.Images.Media.BUCKET_ID+" = " +
			"images."+MediaStore.Images.Media.BUCKET_ID+" " +
			"ORDER BY RANDOM() LIMIT 1) AS data"
		};//proj
		String query = "1) GROUP BY ("+MediaStore.Images.Media.BUCKET_ID;
		Cursor cursor = ctx.getContentResolver()
			.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, query, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
		if(cursor != null) {
			boolean rows = cursor.moveToFirst();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> paths = new ArrayList<String>();
			ArrayList<String> counts = new ArrayList<String>();
			ArrayList<String> randomImages = new ArrayList<String>();
			while(rows) {
				String path = "";
				String albumName = "";
				String count = "";
				String randomImageId = "";
				// A null column makes a call here throw, and the row is reset to empty strings, so
				// the check below drops it. Rows without a random image id are dropped there too.
				try {
					path = cursor.getString(0);
					path = path.substring(0, path.length()-1);
					albumName = path.substring(path.lastIndexOf("/")+1);
					count = cursor.getString(1);
					randomImageId = cursor.getString(2);
				} catch(Exception e) {
					path = "";
					albumName = "";
					count = "";
				}
				if((path != null) && (!path.equals("")) && (albumName != null) && (!albumName.equals("")) 
						&& (count != null) && (!count.equals("")) && (randomImageId != null) && !randomImageId.equals("")) {
					paths.add(path);
					names.add(albumName);
					counts.add(count);
					randomImages.add(randomImageId);
				}//if
				rows = cursor.moveToNext();
			}//while
			cursor.close();
			for(int i=0;i<paths.size();i++) {
				String randomImageId = randomImages.get(i);
				String randomImageThumbId = "";
				String rotation = "";
				// Thumbnail mode '1' applies to every album and mode '2' only to the album named
				// Camera; either one picks the image at the far end of the current sort. Any other
				// value uses the first image in sort order that has a stored mini thumbnail.
				if((app.prefs.getString("albumsThumbnail", "0").equals("1")) || 
						((app.prefs.getString("albumsThumbnail", "0").equals("2")) && 
								(names.get(i).equals("Camera")))) {
					// Sorts in the reverse of QUERY_SORT_ORDER, limited to one row. With
					// DATE_TAKEN ASC, for example, the query takes the newest image by date taken.
					// An order not listed below falls back to DISPLAY_NAME DESC.
					String sortOrder = MediaStore.Images.Media.DISPLAY_NAME+" DESC LIMIT 1";
					if(app.QUERY_SORT_ORDER.equals(MediaStore.Images.Media.DISPLAY_NAME+" ASC")) {
						sortOrder = MediaStore.Images.Media.DISPLAY_NAME+" DESC LIMIT 1";
					} else if(app.QUERY_SORT_ORDER.equals(MediaStore.Images.Media.DISPLAY_NAME+" DESC")) {
						sortOrder = MediaStore.Images.Media.DISPLAY_NAME+" ASC LIMIT 1";
					} else if(app.QUERY_SORT_ORDER.equals(MediaStore.Images.Media.DATE_ADDED+" ASC")) {
						sortOrder = MediaStore.Images.Media.DATE_ADDED+" DESC LIMIT 1";
					} else if(app.QUERY_SORT_ORDER.equals(MediaStore.Images.Media.DATE_ADDED+" DESC")) {
						sortOrder = MediaStore.Images.Media.DATE_ADDED+" ASC LIMIT 1";
					} else if(app.QUERY_SORT_ORDER.equals(MediaStore.Images.Media.DATE_TAKEN+" ASC")) {
						sortOrder = MediaStore.Images.Media.DATE_TAKEN+" DESC LIMIT 1";
					} else if(app.QUERY_SORT_ORDER.equals(MediaStore.Images.Media.DATE_TAKEN+" DESC")) {
						sortOrder = MediaStore.Images.Media.DATE_TAKEN+" ASC LIMIT 1";
					}//if
					String[] projLast = {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.ORIENTATION,
						MediaStore.Images.Media.DATA
					};//projLast
					Cursor cursorLast = app.getContentResolver()
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projLast, 
							MediaStore.Images.Media.DATA+" LIKE ? AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?", 
						new String[] {
							paths.get(i)+"/%", 
							paths.get(i)+"/%/%"
						}, sortOrder);
					boolean recordsTh = cursorLast.moveToFirst();
					if(recordsTh) {
						// The random image is replaced by the chosen one. When the image list
						// finds no thumbnail id, the image's own file path serves as the
						// thumbnail.
						randomImageId = cursorLast.getString(0);
						rotation = Integer.toString(cursorLast.getInt(1));
						randomImageThumbId = images.getThumbnailId(ctx, randomImageId);
						if(randomImageThumbId == null) {
							randomImageThumbId = cursorLast.getString(2);
						}//if
					}//if
					cursorLast.close();					
				} else {
					// getAvailableThumbnail returns empty strings when no mini thumbnail is
					// recorded, a path and orientation when the thumbnail file exists, and null
					// when the recorded file is missing.
					String[] ret = getAvailableThumbnail(paths.get(i));
					if(ret != null) {
						String thumbnailId = ret[0];
						if(thumbnailId.equals("")) {
							// No thumbnail is recorded, so the random image is kept, the image
							// list is asked for its thumbnail, and its orientation is read by _ID.
							randomImageThumbId = images.getThumbnailId(ctx, randomImageId);
							String[] projTh = {
								MediaStore.Images.Media._ID,
								MediaStore.Images.Media.ORIENTATION
							};//projTh
							Cursor cursorTh = app.getContentResolver()
								.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projTh, 
									MediaStore.Images.Media._ID+" = ?", new String[] {randomImageId}, 
									app.QUERY_SORT_ORDER);
							boolean recordsTh = cursorTh.moveToFirst();
							if(recordsTh) {
								rotation = Integer.toString(cursorTh.getInt(1));
							}//if
							cursorTh.close();
						} else {
							randomImageThumbId = thumbnailId;
							rotation = ret[1];
						}//if
					} else {
						// The recorded thumbnail file is missing, so the random image's own file
						// path is shown and rotation stays empty.
						String[] projLast = {
							MediaStore.Images.Media._ID,
							MediaStore.Images.Media.ORIENTATION,
							MediaStore.Images.Media.DATA
						};//projLast
						Cursor cursorLast = app.getContentResolver()
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projLast, 
								MediaStore.Images.Media._ID+" LIKE ?", 
							new String[] {
								randomImageId
							}, null);
						boolean recordsTh = cursorLast.moveToFirst();
						if(recordsTh) {
							randomImageThumbId = cursorLast.getString(2);
						}//if
						cursorLast.close();
					}//if
				}//if
				if((randomImageId != null) && (!randomImageId.equals(""))) {
					HashMap<String, String> row = new HashMap<String, String>();
					row.put("name", names.get(i));
					row.put("fullName", (showImageNumbers ? (names.get(i)+" ("+counts.get(i)+")") : names.get(i)));
					row.put("numberOfFiles", counts.get(i));
					row.put("albumPath", paths.get(i));
					row.put("randomImageId", randomImageId);
					row.put("randomImageThumbId", randomImageThumbId);
					row.put("rotation", rotation);
					list.add(row);
				}//if
			}//for
			names.clear();
			paths.clear();
			counts.clear();
		}//if
		return list;
	}//getAlbumList
	
	/**
	 * Looks only at the first image in the folder under QUERY_SORT_ORDER; because of LIMIT 1 the
	 * loop runs at most once. Returns {mini thumbnail path, orientation} when the thumbnail row
	 * and its file both exist. Returns {"", ""} for an empty path, a folder with no images, or no
	 * thumbnail row. Returns null when the thumbnail row points at a file that does not exist.
	 */
	public String[] getAvailableThumbnail(String path) {
		String[] ret = {"", ""};
		if((path != null) && (!path.equals(""))) {
			String[] proj = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.DATA
			};//proj
			Cursor cursor = app.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, 
					MediaStore.Images.Media.DATA+" LIKE ? AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?", 
					new String[] {
						path+"/%", 
						path+"/%/%"
					}, app.QUERY_SORT_ORDER+" LIMIT 1");			
			boolean records = cursor.moveToFirst();
			boolean found = false; 
			while(records && !found) {
				Long fileId = cursor.getLong(0);
				String[] projth = {MediaStore.Images.Thumbnails.DATA};
				Cursor thcur = MediaStore.Images.Thumbnails.queryMiniThumbnail(app.getContentResolver(), 
						fileId, MediaStore.Images.Thumbnails.MINI_KIND, projth);
				if((thcur != null) && (thcur.getCount() > 0)) {
					thcur.moveToFirst();
					File f = new File(thcur.getString(0));
					if(f.exists()) {
						ret[0] = thcur.getString(0);
						ret[1] = Integer.toString(cursor.getInt(1));
						found = true;
					} else {
						ret = null;
					}//if
				}//if
				if(thcur != null) {
					thcur.close();
				}//if
				if(!found) {
					records = cursor.moveToNext();
				}//if
			}//while
			cursor.close();
		}//if
		return ret;
	}//getAvailableThumbnail
	
	/**
	 * Needs a selected path that contains '/'. The directory is renamed first, and only if that
	 * succeeds are the MediaStore rows of files directly inside it rewritten. Each DATA value is
	 * rebuilt from the parent, the new name and DISPLAY_NAME, so '/sdcard/Pictures/Old/a.jpg'
	 * becomes '/sdcard/Pictures/New/a.jpg'. Returns false and changes nothing if the directory
	 * rename fails.
	 */
	public boolean rename(String newName) {
		String path = selectedAlbumPath.substring(0, selectedAlbumPath.lastIndexOf("/"));
		File currentDir = new File(selectedAlbumPath);
		File newDir = new File(path+"/"+newName);
		boolean renameDir = currentDir.renameTo(newDir);
		if(renameDir) {
			// The query must use the old selectedAlbumPath, because the rows still hold old paths;
			// the selection fields are updated only after the loop.
			Cursor cursor = app.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					new String[] {
						MediaStore.Images.Media.DISPLAY_NAME, 
						MediaStore.Images.Media._ID
					}, 
					MediaStore.Images.Media.DATA+" LIKE ? "+
					"AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?", 
					new String[] {
						selectedAlbumPath+"/%", 
						selectedAlbumPath+"/%/%"
					}, "");
			boolean records = cursor.moveToFirst();
			while(records) {
				ContentValues v = new ContentValues();
				v.put(
					MediaStore.Images.Media.DATA, 
					path+"/"+newName+"/"+cursor.getString(0)
				);//Image path
				v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, newName);
				app.getContentResolver()
					.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v, 
						MediaStore.Images.Media._ID+" = ?", 
						new String[] {
							cursor.getString(1)
						}//selectionArgs
					);//update
				records = cursor.moveToNext();
			}//while
			cursor.close();
			selectedAlbumName = newName;
			selectedAlbumPath = path+"/"+newName;
			return true;
		} else {
			return false;
		}//if
	}//rename
	
	/**
	 * Counts the MediaStore rows directly inside the selected folder, not the files on disk; an
	 * empty folder gives 0.
	 */
	public long getNumberOfPictures() {
		Cursor cursor = app.getContentResolver()
			.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				"COUNT("+MediaStore.Images.Media._ID+")"
			}, MediaStore.Images.Media.DATA+" LIKE ? "+
				"AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?", 
				new String[] {
					selectedAlbumPath+"/%", 
					selectedAlbumPath+"/%/%"
				}, "");
		long ret = 0;
		if(cursor.moveToFirst()) {
			ret = cursor.getLong(0);
		}//if
		cursor.close();
		return ret;
	}//getNumberOfPictures

	/**
	 * Adds up the on-disk length of each indexed file directly in the folder. File.length gives 0
	 * for a file that no longer exists, so such rows add nothing.
	 */
	public long getAlbumSize() {
		Cursor cursor = app.getContentResolver()
			.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Images.Media.DATA
			}, MediaStore.Images.Media.DATA+" LIKE ? "+
				"AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?", 
				new String[] {
					selectedAlbumPath+"/%", 
					selectedAlbumPath+"/%/%"
				}, "");
		long ret = 0;
		boolean records = cursor.moveToFirst();
		while(records) {
			File img = new File(cursor.getString(0));
			ret += img.length();			
			records = cursor.moveToNext();
		}//while
		cursor.close();
		return ret;
	}//getAlbumSize
	
	/**
	 * Builds a four-row label/value table for the selected album: name, parent folder, file count
	 * and total size. The count and size queries run on the calling thread. In each TextView the
	 * later setTextSize call, with its explicit dip unit, is the one that takes effect.
	 */
	public TableLayout getInfo(Context ctx) {
		TableLayout tbl = new TableLayout(ctx);
		int padding = Tools.dipToPixels(16, ctx);
		tbl.setPadding(padding, padding, padding, padding);
		tbl.setColumnShrinkable(1, true);
		TableRow r1 = new TableRow(ctx);
		TextView r1l = new TextView(ctx);
		r1l.setTextSize(18);
		r1l.setText("Name:");
		r1l.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		r1l.setTextColor(Color.DKGRAY);						
		TextView r1r = new TextView(ctx);
		r1r.setTextSize(18);
		r1r.setText(selectedAlbumName);
		r1r.setSingleLine(false);
		r1r.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		r1r.setTextColor(Color.DKGRAY);						
		r1.addView(r1l);
		r1.addView(r1r);
		tbl.addView(r1);
		TableRow r2 = new TableRow(ctx);
		TextView r2l = new TextView(ctx);
		r2l.setTextSize(18);
		r2l.setText("Album path:");
		r2l.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		r2l.setTextColor(Color.DKGRAY);						
		TextView r2r = new TextView(ctx);
		r2r.setTextSize(18);
		// Shows the parent folder, so '/sdcard/Pictures/Trip' displays '/sdcard/Pictures'.
		r2r.setText(selectedAlbumPath.substring(0, selectedAlbumPath.lastIndexOf("/")));
		r2r.setSingleLine(false);
		r2r.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		r2r.setTextColor(Color.DKGRAY);						
		r2.addView(r2l);
		r2.addView(r2r);
		tbl.addView(r2);
		TableRow r3 = new TableRow(ctx);
		TextView r3l = new TextView(ctx);
		r3l.setTextSize(18);
		r3l.setText("Number of files: ");
		r3l.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		r3l.setTextColor(Color.DKGRAY);						
		TextView r3r = new TextView(ctx);
		r3r.setTextSize(18);
		r3r.setText(Long.toString(this.getNumberOfPictures()));
		r3r.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		r3r.setTextColor(Color.DKGRAY);						
		r3.addView(r3l);
		r3.addView(r3r);
		tbl.addView(r3);
		TableRow r4 = new TableRow(ctx);
		TextView r4l = new TextView(ctx);
		r4l.setTextSize(18);
		r4l.setText("Album size:");
		r4l.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		r4l.setTextColor(Color.DKGRAY);						
		TextView r4r = new TextView(ctx);
		r4r.setTextSize(18);
		r4r.setText(Tools.bytesToHuman(this.getAlbumSize()));
		r4r.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		r4r.setTextColor(Color.DKGRAY);						
		r4.addView(r4l);
		r4.addView(r4r);
		tbl.addView(r4);
		return tbl;
	}//getInfo
	
	/**
	 * For a selected album, removes each indexed file's MediaStore row and then the file itself.
	 * It then tries to remove the directory, which File.delete does only when the directory is
	 * empty. Returns true in every case and leaves the selection fields unchanged.
	 */
	public boolean delete() {
		if(this.isAlbumSelected()) {
			File dir = new File(selectedAlbumPath);
			String[] proj = {
				MediaStore.Images.Media._ID, 
				MediaStore.Images.Media.DATA
			};
			Cursor cursor = app.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA+" LIKE ? "+
					"AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?", 
					new String[] {
						selectedAlbumPath+"/%", 
						selectedAlbumPath+"/%/%"
					}, "");
			boolean records = cursor.moveToFirst();
			while(records) {												
				app.getContentResolver()
					.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						MediaStore.Images.Media._ID+" = ?", 
						new String[] {
							cursor.getString(0)
						}//selectionArgs
					);//delete
				File toDel = new File(cursor.getString(1));
				toDel.delete();
				records = cursor.moveToNext();
			}//while
			cursor.close();
			dir.delete();
		}//if
		return true;
	}//delete
	
	/**
	 * Creates a folder under DEFAULT_ALBUMS_PATH and writes a placeholder PNG into it. It then
	 * inserts a MediaStore row for that file, so the new folder appears in the bucket-grouped
	 * album queries, which only see folders that hold indexed images. Returns false if the folder
	 * already exists or if any step throws.
	 */
	public boolean add(String name) {
		boolean corect = false;
		try {
			File album = new File(app.DEFAULT_ALBUMS_PATH+"/"+name);
			if(!album.exists()) {
				album.mkdirs();
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inSampleSize = 1;
				opt.inScaled = false;
				Bitmap placeholder = BitmapFactory.decodeResource(app.res, R.drawable.placeholder, opt);
				String path = album.getCanonicalPath();
				String placeholderFilename = path+"/placeholder.png";
				OutputStream out = new FileOutputStream(placeholderFilename);				
				placeholder.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				ContentValues v = new ContentValues();
				v.put(MediaStore.Images.Media.TITLE, "placeholder");
				v.put(MediaStore.Images.Media.DISPLAY_NAME, "placeholder.png");
				v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				v.put(MediaStore.Images.Media.DATA, placeholderFilename);
				// The bucket id is the folder File's hashCode, and the bucket name is the folder's
				// last segment.
				v.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
				v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album.getName());
				v.put(MediaStore.Images.Media.SIZE, new File(placeholderFilename).length());
				app.getContentResolver()
					.insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
				corect = true;
			}//if
		} catch(Exception e) {
		}//catch
		return corect;
	}//add
	
}//AlbumItem
