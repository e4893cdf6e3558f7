/*
 * Checks how scanned folders become albums: which photos count toward a folder's album, and which
 * photo a tile's thumbnail id points to under the chosen sort order.
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class AlbumItemTest extends AlbumsTestCase {

    /**
     * Each entry reads as the album name plus its photo count in brackets.
     */
    private List<String> tiles() {
        List<String> tiles = new ArrayList<String>();
        for (HashMap<String, String> row : app.albums.getAlbumList(app)) tiles.add(row.get("fullName"));
        return tiles;
    }

    @Test
    public void onlyPhotosDirectlyInAFolderCountForItsAlbum() throws Exception {
        File trips = album("Trips", 2);
        photo(new File(trips, "Beach"), "b1.jpg", 100, 80, 0xFF0000FF);
        scan(trips);

        // Beach forms its own album, and Trips counts only its two direct photos.
        assertEquals(java.util.Arrays.asList("Beach (1)", "Trips (2)"), tiles());
        app.albums.selectAlbum(trips.getPath());
        assertEquals(2, app.albums.getNumberOfPictures());
    }

    @Test
    public void lastPhotoThumbnailFollowsTheSortOrder() throws Exception {
        album("Trips", 3);
        // Setting "1" makes the tile show the last photo; in the default order that is p3, and
        // once sort order "1" is applied it is p1.
        app.prefs.edit().putString("albumsThumbnail", "1").commit();
        assertEquals("p3.jpg", app.albums.images.getImageNameById(app.albums.getAlbumList(app).get(0).get("randomImageId")));

        app.prefs.edit().putString("generalSortOrder", "1").commit();
        app.setSortOrder();
        assertEquals("p1.jpg", app.albums.images.getImageNameById(app.albums.getAlbumList(app).get(0).get("randomImageId")));
    }
}
