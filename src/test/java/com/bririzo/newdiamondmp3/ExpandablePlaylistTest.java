/*
 * Launches the screen through ScreenHost with Playlist.isExpandable forced true and follows the
 * PlaylistManager intents it starts. It checks load on launch, expand when the load finds nothing,
 * and save on close then load on the next launch. The refresh menu item shows a ProgressBar as its
 * action view while an expand is pending and has none once the expand is delivered.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The screen of an app built with Audio249810_playlist_expandable true. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpandablePlaylistTest.Expandable.class, instrumentedPackages = "com.bririzo.newdiamondmp3")
public class ExpandablePlaylistTest {
    /**
     * Replaces the static Playlist.isExpandable for every context; instrumentedPackages lets
     * Robolectric apply the shadow to the app's own class.
     */
    @Implements(Playlist.class)
    public static class Expandable {
        @Implementation
        protected static boolean isExpandable(Context context) {
            return true;
        }
    }

    private final ScreenHost host = new ScreenHost();

    /** The playlist manager's actions among the intents delivered. */
    private List<String> deliver(int max) throws Exception {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.deliver(max)) {
            String action = intent.getAction();
            // Intents without an action are skipped rather than failing on null.
            if (action != null && action.contains("PlaylistManager")) {
                actions.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndAFreshSavedPlaylistIsLoadedOnStart() throws Exception {
        // Cleared so no playlist held statically from another test makes the screen skip the load.
        Audio249810_PlaylistManager.setCurrentPlaylist(null);
        Audio249810 screen = host.launch();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Before the playlist is there, next is a mistake the screen tells of.
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        // Nothing saved yet: the load fails and the playlist is expanded, with the spinner.
        assertEquals(List.of("LOAD"), deliver(1));
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        // Nine is only an upper bound; exactly one manager intent is expected.
        assertEquals(List.of("EXPAND"), deliver(9));
        assertNull(MenuItemCompat.getActionView(refresh));
        // Two leading spaces mark rows that are not the current track.
        String rows = "  Tone A\n  Tone C\n  Tone E\n";
        assertTrue(ScreenHost.describe(screen).contains(rows));

        // Refresh starts another expand, shown by the spinner until it is delivered.
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        assertEquals(List.of("EXPAND"), deliver(9));
        assertNull(MenuItemCompat.getActionView(refresh));
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Closed (saving the playlist), then started again within 24 hours: the saved playlist is
        // loaded (and saved back), not expanded.
        host.controller.pause().stop().destroy();
        Audio249810_PlaylistManager.setCurrentPlaylist(null);
        Audio249810 again = host.launch();
        // Delivery order matters: the first SAVE comes from the closed screen, before the new
        // screen's LOAD.
        assertEquals(List.of("SAVE", "LOAD", "SAVE"), deliver(9));
        assertTrue(ScreenHost.describe(again).contains(rows));
    }
}
