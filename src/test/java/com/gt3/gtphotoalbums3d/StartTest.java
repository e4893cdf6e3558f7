/*
 * Checks the launch path: the launcher intent for this package resolves to exactly one activity,
 * MainActivity. On first launch it shows the album grid with an adapter, the av1 title and a
 * dialog. A second launch in the same test shows no dialog, so the tooltip appears once.
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class StartTest extends AlbumsTestCase {

    @Test
    public void launcherStartsAlbumsScreenWithTooltipOnce() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);

        MainActivity first = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        settle();
        assertNotNull(first.findViewById(R.id.grdAlbums));
        assertEquals(app.getString(R.string.av1), first.getSupportActionBar().getTitle());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(((GridView) first.findViewById(R.id.grdAlbums)).getAdapter());

        // Cleared so the null check sees only dialogs from the second launch.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
