/*
 * Drives the ad view through the MIDlet running in the emulator, using Player, and counts fetches
 * with StubServer.adsServed. Each test begins on the main view. The tests check four things: one
 * ad is fetched at start and drawn in the body; leaving game over for main detours through the ad
 * and a new game fetches another; with no ad server the detour waits before going on; the Facebook
 * buttons print their URLs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.menu.AdView;
import app.menu.AppCanvas;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class AdTest {
    @Before
    public void home() throws Exception {
        Player.home();
    }

    private static void noAdServer() throws Exception {
        // Points the ad URL at local port 9, refreshes, and waits until AdView reports state 3.
        AppCanvas.putString("ad.url", "http://127.0.0.1:9/ad", false);
        AdView.refresh();
        Player.waitFor(() -> AdView.getState() == 3, 5000);
    }

    @Test
    public void adIsFetchedAtStartAndDrawn() throws Exception {
        noAdServer();
        int served = StubServer.adsServed;
        // start restarts the MIDlet on the same record store, so its startup fetch must raise the
        // count by exactly one.
        Player.start();
        Player.waitFor(AdView::isReady, 5000);
        assertEquals(served + 1, StubServer.adsServed);
        AppCanvas.setView(Player.view("ad"));
        // The ad image must sit at x 120, half the 240-pixel width. Its y must be the middle of
        // the body: for example, body y 40 and height 200 give 140.
        assertNotNull(Player.shown("image@120," + (AppCanvas.getInt("sz-body-y", 0) + AppCanvas.getInt("sz-body-h", 0) / 2)));
    }

    @Test
    public void choosingMainShowsTheAdFirstAndEachGameFetchesANewAd() throws Exception {
        Player.waitFor(AdView::isReady, 5000);
        Player.playToGameOver();
        int served = StubServer.adsServed;
        // From game over, DOWN, DOWN, FIRE chooses main. The ad view shows first, with the main
        // label drawn and the main view's exit image not yet drawn.
        Player.press(Player.DOWN, Player.DOWN, Player.FIRE);
        assertEquals(Player.view("ad"), AppCanvas.currentView());
        assertNotNull(Player.shown(AppCanvas.getText("view.main") + "@"));
        assertNull(Player.shown("/exit.png"));
        Player.press(Player.FIRE);
        assertEquals(Player.view("main"), AppCanvas.currentView());
        assertNotNull(Player.shown("/exit.png"));
        // The same keys that playToGameOver uses start a game, which must fetch one more ad within
        // 5 seconds.
        Player.press(Player.FIRE, Player.DOWN, Player.FIRE);
        Player.waitFor(() -> StubServer.adsServed == served + 1, 5000);
    }

    @Test
    public void withoutAnAdTheDetourWaitsThenSetsHomeFirst() throws Exception {
        noAdServer();
        Player.press(Player.FIRE);
        long start = System.currentTimeMillis();
        // With no ad ready, the right soft key must take at least 2.5 seconds before the ad view
        // is current.
        Player.press(Player.RIGHT_SOFT);
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(Player.view("ad"), AppCanvas.currentView());
        // Leaving the ad with FIRE must print "PLAYING SOUND" while it reaches main.
        assertTrue(Player.printed(() -> Player.press(Player.FIRE)).contains("PLAYING SOUND"));
        assertEquals(Player.view("main"), AppCanvas.currentView());
        // Restarts the MIDlet after the ad URL was changed.
        Player.start();
    }

    @Test
    public void facebookButtonsOpenTheirUrl() throws Exception {
        // The Facebook button is the fourth menu row: for example, menu y 60 and row height 40
        // give top 180.
        int top = AppCanvas.getInt("sz-menu-y", 0) + 3 * AppCanvas.getInt("sz-menu-h", 0);
        assertNotNull(Player.shown("/facebook.png@120," + (top + AppCanvas.getInt("sz-menu-h", 0) / 2)));
        Player.vibrations.clear();
        // The button's left edge lies between x 30 and 31. A hit prints the URL and asks for one
        // 20 ms vibration; a tap at 30 prints nothing about facebook.
        assertTrue(Player.printed(() -> Player.tap(31, top + 1)).contains("http://www.facebook.com/"));
        assertEquals(Arrays.asList(20), Player.vibrations);
        assertFalse(Player.printed(() -> Player.tap(30, top + 1)).contains("facebook"));
        assertTrue(Player.printed(() -> Player.press(Player.FIRE)).contains("http://www.facebook.com/"));
        AppCanvas.setView(Player.view("settings"));
        assertNotNull(Player.shown("/facebook_connect.png@"));
        // In settings, UP moves to the Connect entry, and FIRE then prints the login URL.
        Player.press(Player.UP);
        assertNotNull(Player.shown("Connect@120,"));
        assertTrue(Player.printed(() -> Player.press(Player.FIRE)).contains("http://www.facebook.com/login.php"));
    }
}
