/*
 * Runs the whole app on one canvas with a frame thread started by the constructor. On the first
 * frame the canvas is shown, run measures the screen, initLayout reads "/layout.xml" into the
 * texts, values and views tables, and the home view is entered. Each later frame, under lock,
 * checks the view's delay, ticks the view's UiRenderer and any open actor, then repaints. Key and
 * pointer events take the same lock and go to the actor's screen when one is open, else to the
 * view. The values table is shared state: view ids, "sys.menu.hover" and the settings are all read
 * and written through it.
 */
package app.menu;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.audio.SoundPlayer;
import app.design.AttrSet;
import app.design.DesignParser;
import app.ui.ListWidget;
import app.ui.UiRenderer;
import app.ui.Widget;

/**
 * Base of the application canvas. It keeps values, layout texts, images and record stores, builds
 * the views of "/layout.xml" and runs the frame loop. There is one canvas, so the members that
 * widgets call are static.
 */
public abstract class AppCanvas extends Canvas implements Runnable {
    /**
     * Set by the MIDlet in startApp before the canvas is built; vibrate, openUrl, isLowDetail and
     * ending the MIDlet all use it.
     */
    public static MIDlet host;
    public static AppCanvas instance;
    public static int screenWidth;
    public static int screenHeight;
    // Screen height less the bottom bar.
    public static int viewHeight;
    /**
     * Entering this id ends the MIDlet instead of showing a view.
     */
    public static final int noView = -1;
    public static int homeView = 0;
    public static String storeName = "game";
    public static final int fireKey = KEY_NUM5;
    // Soft-key state of a view whose soft key names no view.
    public static final int NO_STATE = -2;

    /**
     * Set by Actor.show and cleared by closing the menu or entering a view; while set, it takes
     * every key and pointer event and is ticked and painted as a MenuScreen.
     */
    static Actor actor;
    /**
     * Keys such as "view.<name>", "sys.menu.hover", "sys.sound" and "hs.score", all held as
     * strings.
     */
    private static Hashtable values = new Hashtable();
    private static Hashtable texts = new Hashtable();
    private static Hashtable images = new Hashtable();
    private static Hashtable stores = new Hashtable();
    /**
     * Layout view elements; a view's id is its index here.
     */
    private static Vector views = new Vector();
    // List entries of the current view, in the order of its list rows.
    private static Vector entries = new Vector();
    private static Random random = new Random();
    /**
     * Serializes the frame thread's tick, paint, the input handlers and view changes, which
     * otherwise run on different threads.
     */
    private static final Object lock = new Object();
    private static int view = noView;
    private static AttrSet viewAttrs;
    private static UiRenderer viewScreen;
    /**
     * When the current view was entered; the "delay" attribute counts from here.
     */
    private static long viewStart;
    private static String statusText = "";
    private static boolean statusKept;
    private static boolean paused;
    /**
     * Deadline for the end of this frame; setFrameDelay can only push it later.
     */
    private static long nextFrame;
    private boolean running = true;

    /**
     * Clearing values, texts and views and nulling viewScreen makes the run loop read the layout
     * again on its first shown frame; images and open stores are kept.
     */
    protected AppCanvas() {
        instance = this;
        values.clear();
        texts.clear();
        views.removeAllElements();
        viewScreen = null;
        actor = null;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    // ==========================================
    // Values, texts and records
    // ==========================================
    public static void putString(String key, String value, boolean refresh) {
        values.put(key, value);
        // Without a canvas nothing is repainted; initLayout and ListWidget pass false so storing a
        // value does not repaint.
        if (refresh && instance != null) {
            instance.repaint();
        }
    }

    public static String getString(String key, String def) {
        String value = (String) values.get(key);
        return value == null ? def : value;
    }

    /**
     * Missing or non-numeric values give def, e.g. "12" gives 12 but "" or "x" gives def.
     */
    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key, ""));
        } catch (Exception ex) {
            return def;
        }
    }

    public static void addScore(int n) {
        // The score is kept as text, so it is read, added to and written back, e.g. "40" plus 10
        // stores "50" and repaints.
        putString("hs.score", (getInt("hs.score", 0) + n) + "", true);
    }

    public static String getText(String key) {
        String text = (String) texts.get(key);
        return text == null ? "" : text;
    }

    /**
     * Replaces each ${key} with its value. With encode, the values that stand after a '?' are
     * URL-encoded.
     */
    public static String expand(String text, boolean encode) {
        // Example: "a${x}b" with x set to "1 2" gives "a1 2b"; a missing key expands to "", and a
        // "${" with no later '}' is left as it is.
        StringBuffer out = new StringBuffer();
        int pos = 0;
        int start;
        while ((start = text.indexOf("${", pos)) >= 0 && text.indexOf('}', start) > 0) {
            int end = text.indexOf('}', start);
            String value = getString(text.substring(start + 2, end), "");
            out.append(text.substring(pos, start));
            // Only values placed after some '?' are encoded, so in "h/${p}?q=${x}" p is copied as
            // is while x with "a b" becomes "a%20b".
            out.append(encode && text.lastIndexOf('?', start) >= 0 ? urlEncode(value) : value);
            pos = end + 1;
        }
        return out.append(text.substring(pos)).toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of the value, keeping letters, digits and "-_.~"; if UTF-8
     * is not supported the platform's default encoding is used.
     */
    private static String urlEncode(String value) {
        StringBuffer out = new StringBuffer();
        String hex = "0123456789ABCDEF";
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception ex) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, e.g. -61 becomes 195, written as "%C3".
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
            }
        }
        return out.toString();
    }

    // Null when the set or the attribute is missing; ${key} values are expanded.
    public static String getAttr(AttrSet attrSet, String name) {
        String value = attrSet == null ? null : (String) attrSet.attributes.get(name);
        return value == null ? null : expand(value, false);
    }

    public static byte[] readBytes(String store, int recordId) {
        try {
            // A missing store or record, or any other failure, gives null; the store is not
            // created here.
            return openStore(store, false).getRecord(recordId);
        } catch (Exception ex) {
            return null;
        }
    }

    // Sets record 1 of the store, adding it when the store is new.
    public static void putBytes(String store, byte[] data) {
        // The data lives in record 1, the first record added to a new store; any failure is
        // dropped without notice.
        try {
            RecordStore records = openStore(store, true);
            if (records.getNumRecords() > 0) {
                records.setRecord(1, data, 0, data.length);
            } else {
                records.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * An opened store stays open and cached until flushStore; a store that fails to open is not
     * cached.
     */
    private static RecordStore openStore(String name, boolean create) throws Exception {
        RecordStore records = (RecordStore) stores.get(name);
        if (records == null) {
            records = RecordStore.openRecordStore(name, create);
            stores.put(name, records);
        }
        return records;
    }

    /**
     * Closes every cached store, ignoring failures, and empties the cache so the next access
     * reopens; called on destroyApp and when noView is entered.
     */
    public static void flushStore() {
        for (Enumeration e = stores.elements(); e.hasMoreElements();) {
            try {
                ((RecordStore) e.nextElement()).closeRecordStore();
            } catch (Exception ex) {
            }
        }
        stores.clear();
    }

    /**
     * Null when the image is missing. With cache the image is kept; without, a kept image is
     * still used.
     */
    public static Image loadImage(String path, boolean cache) {
        // A kept image is returned for either value of cache; a failed load is never kept, so it
        // is tried again next call.
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception ex) {
                return null;
            }
            if (cache) {
                images.put(path, image);
            }
        }
        return image;
    }

    /**
     * Any other name, null included, gives the default font.
     */
    public static Font getFont(String name) {
        if ("$header".equals(name)) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
        if ("$bold".equals(name)) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        return Font.getDefaultFont();
    }

    // ==========================================
    // Device
    // ==========================================
    public static void vibrate(int ms) {
        try {
            // Only vibrates while "sys.vibration" is "on"; failures are ignored.
            if (getString("sys.vibration", "").equals("on")) {
                Display.getDisplay(host).vibrate(ms);
            }
        } catch (Exception ex) {
        }
    }

    public static boolean isSoundEnabled() {
        return getString("sys.sound", "").equals("on");
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isLowDetail() {
        // Displays with fewer than 4096 colours count as low detail.
        return Display.getDisplay(host).numColors() < 4096;
    }

    public static void openUrl(String url) {
        try {
            host.platformRequest(url);
        } catch (Exception ex) {
        }
    }

    public static int randomInt(int n) {
        // n must be positive; the result lies in 0 to n-1.
        return random.nextInt(n);
    }

    public static int menuMargin() {
        return 8;
    }

    public static int centerX() {
        return screenWidth / 2;
    }

    // The next frame comes no sooner than ms from now.
    public static void setFrameDelay(int ms) {
        // Because run sets the deadline to now plus 50 at the start of each frame,
        // setFrameDelay(200) during a tick stretches that frame's sleep to about 200 ms, while
        // setFrameDelay(10) changes nothing.
        nextFrame = Math.max(nextFrame, System.currentTimeMillis() + ms);
    }

    // A label that is not kept is cleared after the frame that drew it.
    public static void showLabel(String text, boolean keep) {
        statusText = text;
        statusKept = keep;
    }

    public static String getStatusText() {
        return statusText;
    }

    protected void hideNotify() {
        // Sounds are stopped here, and showNotify does not restart them.
        paused = true;
        SoundPlayer.stopAll();
    }

    protected void showNotify() {
        paused = false;
    }

    // ==========================================
    // Views
    // ==========================================
    /**
     * Reads the texts, values and views of the layout and publishes "view.<name>" as each view's
     * id. The first view is the home view.
     */
    public void initLayout() {
        // Each top-level element is read by name: text goes into texts and value into values, both
        // by key, and view gets the next id; other names are ignored.
        String xml = "";
        try {
            xml = new String(Widget.read(getClass().getResourceAsStream("/layout.xml")), "UTF-8");
        } catch (Exception ex) {
        }
        AttrSet layout = new DesignParser().parse(xml);
        for (int i = 0; i < layout.children.size(); i++) {
            AttrSet element = layout.child(i);
            Object key = element.attributes.get("key");
            if (element.name.equals("text")) {
                texts.put(key, element.text);
            } else if (element.name.equals("value")) {
                values.put(key, element.text);
            } else if (element.name.equals("view")) {
                // The id is taken before the view is added, so it equals its index; views "menu"
                // then "game" publish "view.menu"="0" and "view.game"="1".
                putString("view." + element.attributes.get("name"), views.size() + "", false);
                views.addElement(element);
            }
        }
        homeView = 0;
    }

    /**
     * "list" gets a ListWidget; "rect", "text" and "image" get a plain Widget of that name; any
     * other name gives null.
     */
    public Screen createWidget(String name) {
        if ("list".equals(name)) {
            return new ListWidget();
        }
        if ("rect".equals(name) || "text".equals(name) || "image".equals(name)) {
            return new Widget(name);
        }
        return null;
    }

    public static int currentView() {
        return view;
    }

    public static Actor currentActor() {
        return actor;
    }

    // Entered by code or a timer, so the widgets are shown without reload.
    public static void setView(int id) {
        // Java monitors are reentrant, so the frame loop can call this while it already holds
        // lock.
        instance.enterView(id, false);
    }

    // Entered by the player's choice.
    protected void onAction(int viewID, int action) {
        // The action number is not used here; entering by choice reloads the widgets.
        enterView(viewID, true);
    }

    protected void onSettingChanged(String key, String value) {
        // Only stops sounds when "sys.sound" is no longer "on"; this version does not store the
        // value itself.
        if (key.equals("sys.sound") && !isSoundEnabled()) {
            SoundPlayer.stopAll();
        }
        repaint();
    }

    /**
     * Builds the view's widgets anew and plays the sound it names. noView ends the MIDlet.
     */
    private void enterView(int id, boolean reload) {
        synchronized (lock) {
            // Ending the MIDlet stops the frame loop, sound and record stores before
            // notifyDestroyed.
            if (id == noView) {
                running = false;
                SoundPlayer.stopAll();
                flushStore();
                host.notifyDestroyed();
                return;
            }
            // Ids out of range, NO_STATE among them, are ignored, so a soft key or entry naming no
            // view leaves the current view showing.
            if (id < 0 || id >= views.size()) {
                return;
            }
            if (viewScreen != null) {
                viewScreen.onHide();
            }
            // Clearing the actor closes an open menu whenever the view changes.
            actor = null;
            view = id;
            viewAttrs = (AttrSet) views.elementAt(id);
            viewStart = System.currentTimeMillis();
            // Entries come from the last child whose class is "list"; a view with no list gets
            // none, so keys and the menu find no rows.
            entries = new Vector();
            for (int i = 0; i < viewAttrs.children.size(); i++) {
                if ("list".equals(getAttr(viewAttrs.child(i), "class"))) {
                    entries = ListWidget.entries(viewAttrs.child(i));
                }
            }
            // The view's renderer covers the screen above the bottom bar.
            viewScreen = new UiRenderer();
            viewScreen.setBounds(0, 0, screenWidth, viewHeight);
            viewScreen.show(id, 0, viewAttrs, reload);
            viewScreen.onShow();
            String sound = getAttr(viewAttrs, "sound");
            if (sound != null) {
                SoundPlayer.play(sound, "true".equals(getAttr(viewAttrs, "loop")));
            }
        }
    }

    /**
     * Does the action of the view's list entry: it names a view, or a setting and its value.
     */
    public static void selectEntry(int index) {
        // The hover moves to the chosen row first, so a tapped row also becomes the hovered one;
        // index must lie within entries.
        putString("sys.menu.hover", index + "", true);
        AttrSet entry = (AttrSet) entries.elementAt(index);
        String target = getAttr(entry, "view");
        if (target != null) {
            // A view name not published by initLayout gives NO_STATE, which enterView ignores.
            instance.onAction(getInt("view." + target, NO_STATE), index);
        } else if ((target = getAttr(entry, "setting")) != null) {
            instance.onSettingChanged(target, getAttr(entry, "value"));
        }
    }

    public static String primaryText() {
        return getAttr(viewAttrs, "primary");
    }

    public static String secondaryText() {
        return getAttr(viewAttrs, "secondary");
    }

    public static int primaryState() {
        // With no "primary-view" attribute the lookup key is "view.null", which normally gives
        // NO_STATE.
        return getInt("view." + getAttr(viewAttrs, "primary-view"), NO_STATE);
    }

    public static int secondaryState() {
        return getInt("view." + getAttr(viewAttrs, "secondary-view"), NO_STATE);
    }

    // ==========================================
    // Frame loop and painting
    // ==========================================
    /**
     * About 20 frames a second: every widget and the actor tick, then the canvas paints. The
     * layout is read once the canvas is shown at its size.
     */
    public final void run() {
        while (running) {
            // Each frame starts with a deadline 50 ms on, giving about 20 frames a second.
            nextFrame = System.currentTimeMillis() + 50;
            synchronized (lock) {
                if (viewScreen == null) {
                    if (isShown()) {
                        screenWidth = getWidth();
                        screenHeight = getHeight();
                        // The bottom bar is one font line plus 4 pixels, e.g. a 320-pixel screen
                        // with a 16-pixel font gives viewHeight 300 and bar text at 302.
                        viewHeight = screenHeight - getFont(null).getHeight() - 4;
                        initLayout();
                        setView(homeView);
                    }
                } else {
                    int delay = Widget.number(viewAttrs, "delay", 0);
                    // Example: a view with delay="2000" and next="menu" switches to menu 2 seconds
                    // after it was entered; a missing or unknown next gives noView and ends the
                    // MIDlet.
                    if (delay > 0 && System.currentTimeMillis() - viewStart >= delay) {
                        setView(getInt("view." + getAttr(viewAttrs, "next"), noView));
                    }
                    viewScreen.tick();
                    if (actor != null) {
                        ((MenuScreen) actor).getScreen().tick();
                    }
                }
            }
            // Repainting runs outside lock because paint takes the same lock on the event thread
            // while serviceRepaints waits for it.
            repaint();
            serviceRepaints();
            try {
                // At least 1 ms is slept even when the frame ran past its deadline, so other
                // threads get a turn.
                Thread.sleep(Math.max(1, nextFrame - System.currentTimeMillis()));
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Paints the background, the view, any open actor over it and then the bottom bar, in that
     * order.
     */
    protected final void paint(Graphics g) {
        synchronized (lock) {
            if (viewScreen == null) {
                return;
            }
            paintBackground(g);
            viewScreen.paint(g);
            if (actor != null) {
                ((MenuScreen) actor).getScreen().paint(g);
            }
            paintForeground(g);
            // A label not kept therefore shows for exactly one painted frame.
            if (!statusKept) {
                statusText = "";
            }
        }
    }

    protected void paintBackground(Graphics g) {
        g.setColor(Widget.color(viewAttrs));
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // The bottom bar: primary soft key left, secondary right, the status text centred.
    protected void paintForeground(Graphics g) {
        // A black strip from viewHeight to the bottom holds white text inset by 2 pixels.
        int textY = viewHeight + 2;
        g.setColor(0);
        g.fillRect(0, viewHeight, screenWidth, screenHeight - viewHeight);
        g.setColor(0xFFFFFF);
        g.setFont(getFont(null));
        if (primaryText() != null) {
            g.drawString(primaryText(), 2, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (secondaryText() != null) {
            g.drawString(secondaryText(), screenWidth - 2, textY, Graphics.TOP | Graphics.RIGHT);
        }
        g.drawString(statusText, screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
    }

    // ==========================================
    // Input
    // ==========================================
    protected boolean onPointerPressed(int button, int x, int y) {
        // Returning true stops the press from reaching the widgets.
        return false;
    }

    private static Screen target() {
        // An open actor takes every event away from the view.
        return actor != null ? ((MenuScreen) actor).getScreen() : viewScreen;
    }

    /**
     * Keys go to the open actor alone; else to every widget, then the soft keys and the view's
     * list take them.
     */
    protected final void keyPressed(int keyCode) {
        synchronized (lock) {
            if (viewScreen == null) {
                return;
            }
            int gameAction = getGameAction(keyCode);
            if (actor != null) {
                target().keyPressed(keyCode, gameAction);
                return;
            }
            // The view's widgets see each key before the soft keys and the list handle it, so a
            // widget such as TextInput can act on FIRE too.
            viewScreen.keyPressed(keyCode, gameAction);
            if (keyCode == -6) {
                openMenu();
            } else if (keyCode == -7) {
                onAction(secondaryState(), 0);
            } else if (!moveHover(gameAction, entries.size()) && entries.size() > 0 && gameAction == FIRE) {
                selectEntry(getInt("sys.menu.hover", 0));
            }
        }
    }

    // UP and DOWN step "sys.menu.hover" through the rows, wrapping at both ends.
    static boolean moveHover(int gameAction, int rows) {
        // Nothing moves when there are no rows or the key is not UP or DOWN, and false lets the
        // caller try FIRE.
        if (rows == 0 || gameAction != UP && gameAction != DOWN) {
            return false;
        }
        // UP adds rows-1, which equals stepping back once modulo rows without going negative, e.g.
        // rows 3, hover 0, UP gives 2; DOWN from 2 gives 3 % 3 = 0.
        int hover = getInt("sys.menu.hover", 0) + (gameAction == UP ? rows - 1 : 1);
        putString("sys.menu.hover", (hover % rows) + "", true);
        return true;
    }

    protected final void keyReleased(int keyCode) {
        synchronized (lock) {
            if (viewScreen != null) {
                target().keyReleased(keyCode, getGameAction(keyCode));
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        synchronized (lock) {
            // The onPointerPressed hook gets the press before the widgets and can consume it.
            if (viewScreen != null && !onPointerPressed(0, x, y)) {
                target().pointerPressed(x, y);
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        synchronized (lock) {
            if (viewScreen != null) {
                target().pointerReleased(x, y);
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        synchronized (lock) {
            if (viewScreen != null) {
                target().pointerDragged(x, y);
            }
        }
    }

    /**
     * The options menu: kind 0 rows are the view's entries with text, kind 1 those without, kind
     * 2 the primary soft key and kind 3 the secondary. Without a selectable row the primary soft
     * key's view is entered instead.
     */
    private void openMenu() {
        MenuScreen menu = new MenuScreen();
        // Entries are added first so each entry's item index equals its index in entries, which
        // the menu's FIRE handling passes to selectEntry.
        for (int i = 0; i < entries.size(); i++) {
            String text = getAttr((AttrSet) entries.elementAt(i), "text");
            menu.addItem(text != null && text.length() > 0 ? 0 : 1, text);
        }
        // The soft-key items come after the entries so they never shift those indices.
        menu.addItem(2, null);
        menu.addItem(3, null);
        if (menu.hasSelectableItem()) {
            menu.show();
        } else {
            onAction(primaryState(), 0);
        }
    }
}
