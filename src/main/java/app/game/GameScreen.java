package app.game;

import javax.microedition.lcdui.Graphics;

import app.design.AttrSet;
import app.fallback.PlaneScene;
import app.menu.AppCanvas;
import app.menu.Screen;

public final class GameScreen implements Screen {
    private Scene scene = new PlaneScene();
    // Salt mixed into the high score hash.
    private static String hashSalt = "x9x9H2";
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;

    public GameScreen() {
    }

    /**
     * Without reload the scene is shown as a backdrop. Digits load before the scene shows.
     */
    public final void show(int viewID, int index, AttrSet attrs, boolean reload) {
        if (!reload) {
            scene.backdrop = true;
        }
        scene.loadDigits();
        scene.show();
    }

    public final void setBounds(int x, int y, int width, int height) {
        offsetX = x;
        offsetY = y;
        this.width = width;
        this.height = height;
    }

    public final void setActive(boolean active) {
    }

    // Stores a tamper-check hash of the saved high score and nickname.
    public static void saveScore() {
        // The score defaults to 0. A null nickname joins the string as "null".
        int score = AppCanvas.getInt("hs.score", 0);
        String nick = AppCanvas.getString("hs.nickname", null);
        // Hashes salt + score + nickname; salt + "120" + nick differs from any other score, so
        // editing either stored value breaks the match.
        AppCanvas.putString("hs.hash", "" + hashString(hashSalt + score + nick), true);
    }

    public final void tick() {
        scene.tick();
    }

    public final void move(int dx, int dy) {
        offsetX = offsetX + dx;
        offsetY = offsetY + dy;
    }

    public final void paint(Graphics graphics) {
        // A fixed-colour background is filled before effects draw over it.
        graphics.setColor(222, 37, 163);
        graphics.fillRect(offsetX, offsetY, width, height);
        scene.drawEffects(graphics);
    }

    public final void onShow() {
    }

    public final void keyPressed(int keyCode, int gameAction) {
        scene.keyPressed(keyCode, gameAction);
    }

    public final void keyReleased(int keyCode, int gameAction) {
        scene.keyReleased(keyCode, gameAction);
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Holding lasts only while the pointer is held down.
     */
    public final void pointerPressed(int x, int y) {
        scene.press();
    }

    public final void pointerReleased(int x, int y) {
        scene.release();
    }

    public final void onHide() {
    }

    // Simple hash for save tamper detection.
    private static long hashString(String input) {
        int hash = 0;
        for (int i = 0; i < input.length(); i++) {
            // Equals hash * 65599 + char, wrapping on int overflow: "a" gives 97, "ab" gives 97 *
            // 65599 + 98 = 6363201.
            hash = input.charAt(i) + (hash << 6) + (hash << 16) - hash;
        }
        // Clearing the sign bit keeps the result in 0..2^31-1.
        return hash & 0x7FFFFFFF;
    }
}
