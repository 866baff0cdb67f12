/*
 * Submits scores by playing to game over and choosing the submit-highscore view. The tests check
 * that the table lists higher scores first, one font height apart. They also check that choosing
 * the table from main clears a stored score, that a changed score is refused, and that an
 * unreachable server shows an error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.menu.AppCanvas;

import org.junit.Before;
import org.junit.Test;

public class HighScoreTest {
    @Before
    public void home() throws Exception {
        Player.home();
    }

    private static int submit(String nickname) throws Exception {
        // The nickname must be stored before the game so the submission carries it.
        AppCanvas.putString("hs.nickname", nickname, false);
        Player.playToGameOver();
        Player.press(Player.DOWN, Player.FIRE);
        assertEquals(Player.view("submit-highscore"), AppCanvas.currentView());
        return AppCanvas.getInt("hs.score", 0);
    }

    @Test
    public void submittedScoresShowOrdered() throws Exception {
        int ann = submit("ann");
        Player.waitShown("1. ann  " + ann + "@");
        AppCanvas.setView(Player.view("main"));
        int bob = submit("bob");
        // The higher score must be row 1 and the other row 2.
        String first = ann > bob ? "ann  " + ann : "bob  " + bob;
        String second = ann > bob ? "bob  " + bob : "ann  " + ann;
        int firstY = Integer.parseInt(Player.waitShown("1. " + first + "@").split(",")[1]);
        // Example: row 1 at y 50 with a 16-pixel font puts row 2 at y 66.
        assertEquals(firstY + AppCanvas.getFont(null).getHeight() + "", Player.shown("2. " + second + "@").split(",")[1]);
    }

    @Test
    public void mainMenuShowsTheTableWithoutAScore() throws Exception {
        AppCanvas.putString("hs.score", "1234", false);
        assertNotNull(Player.shown(AppCanvas.getString("dyn.view.update-highscore", null) + "@"));
        Player.press(Player.DOWN, Player.FIRE);
        // Choosing the entry from main leaves hs.score as an empty string.
        assertEquals("", AppCanvas.getString("hs.score", null));
        Player.waitShown("High scores@4,");
    }

    @Test
    public void changedScoreIsRefusedAndNoServerShowsAnError() throws Exception {
        int score = submit("eve");
        // Raising the stored score by 1000 makes the submission one the server refuses.
        AppCanvas.putString("hs.score", score + 1000 + "", false);
        AppCanvas.setView(Player.view("submit-highscore"));
        Player.waitShown("Score refused");
        String url = AppCanvas.getString("hs.url", null);
        AppCanvas.putString("hs.url", "http://127.0.0.1:9/hs", false);
        AppCanvas.setView(Player.view("update-highscore"));
        Player.waitShown("High-score server not reachable@");
        AppCanvas.putString("hs.url", url, false);
        // A tap on the bottom-right pixel of the 240x320 screen returns to main.
        Player.tap(239, 319);
        assertEquals(Player.view("main"), AppCanvas.currentView());
    }
}
