/*
 * Builds a bottom-aligned overlay menu from the inherited items. computeLayout counts the rows
 * that will show text and sizes a panel from the font height and the widest text. buildDesign
 * turns those rows into a design XML string, parses it with DesignParser and shows it through
 * UiRenderer. It also records in itemIndices which item each list row came from. Kind 2 rows use
 * the primary text and only appear with sound enabled; kind 3 rows use the secondary text. show
 * and hide toggle visibility and the adapter screen.
 */
package app.menu;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.design.AttrSet;
import app.design.DesignParser;
import app.ui.UiRenderer;

public final class MenuScreen extends Actor {
    /**
     * Static margins; computeLayout may raise marginY to 14 and resets it to 4 on each call, and
     * buildDesign reads the value it leaves.
     */
    private static int marginX = 4;
    private static int marginY = 4;
    private boolean visible = false;
    private Screen screen = new ScreenAdapter(this);
    UiRenderer renderer;
    boolean muted;
    String primaryText;
    String secondaryText;
    /**
     * Maps each list row, in order, to the index of the item it shows.
     */
    Vector itemIndices = new Vector();
    boolean needsRedraw = false;

    public MenuScreen() {
    }

    // Computes panel bounds, returning {x, y, width, height, rowHeight}.
    private int[] computeLayout() {
        int rowCount = 0;
        for (int i = 0; i < items.size(); i++) {
            if (kindOf(i) == 1) {
                continue;
            }
            if (kindOf(i) == 0) {
                rowCount++;
            } else if (kindOf(i) != 3) {
                String text = AppCanvas.primaryText();
                if (text != null && text.length() > 0 && AppCanvas.isSoundEnabled()) {
                    rowCount++;
                }
            } else {
                String text = AppCanvas.secondaryText();
                if (text != null && text.length() > 0) {
                    rowCount++;
                }
            }
        }
        Font rowFont = AppCanvas.getFont("");
        int fontHeight = rowFont.getHeight();
        // Example: font height 12 gives (12 + 6) << 1 = 36 pixels per row.
        int rowHeight = (fontHeight + fontHeight / 2) << 1;
        // Width starts at a third of the screen and grows to the widest row text. Example: screen
        // width 240 and widest text 100 give max(80, 100) + 20 = 120, below the 232-pixel cap.
        int maxTextWidth = AppCanvas.screenWidth / 3;
        Font font = AppCanvas.getFont("");
        for (int i = 0; i < items.size(); i++) {
            String text = "";
            if (kindOf(i) == 0) {
                text = textAt(i);
            }
            if (kindOf(i) == 2) {
                text = AppCanvas.primaryText();
                if (!AppCanvas.isSoundEnabled()) {
                    text = null;
                }
            }
            if (kindOf(i) == 3) {
                text = AppCanvas.secondaryText();
            }
            if (text != null) {
                int width = font.stringWidth(text);
                if (width > maxTextWidth) {
                    maxTextWidth = width;
                }
            }
        }
        int panelWidth = maxTextWidth + 20;
        marginY = 4;
        int x = marginX;
        int y = marginY;
        int w = AppCanvas.screenWidth - (marginX << 1);
        int h = AppCanvas.screenHeight - (marginY << 1);
        int listHeight = rowHeight * rowCount;
        // When the rows fit, the panel sits at the bottom. Example: screen height 320 gives h =
        // 312; three rows of 36 give y = 4 + 312 - 108 = 208 and h = 108. Otherwise the margin
        // grows to 14 and the panel fills the height between the margins.
        if (listHeight <= h) {
            y = y + h - listHeight;
            h = listHeight;
        } else {
            marginY = 14;
            y = marginY;
            h = AppCanvas.screenHeight - (marginY << 1);
        }
        if (panelWidth < w) {
            w = panelWidth;
        }
        int[] result = new int[5];
        result[0] = x;
        result[1] = y;
        result[2] = w;
        result[3] = h;
        result[4] = rowHeight;
        return result;
    }

    // Builds the declarative UI tree and hands it to the renderer.
    final void buildDesign() {
        try {
            int[] layout = computeLayout();
            // The backdrop is the panel grown by the margins on every side.
            int outerX = layout[0] - marginX;
            int outerY = layout[1] - marginY;
            int outerW = layout[2] + (marginX << 1);
            int outerH = layout[3] + (marginY << 1);
            layout = computeLayout();
            int h = layout[3];
            int w = layout[2];
            int rowHeight = layout[4];
            int itemWidth = layout[2];
            renderer = new UiRenderer();
            // The second rectangle covers the lower half plus one pixel without rounding, squaring
            // off the backdrop's bottom corners.
            String xml = "<design>" + 
                    "<item class=\"rect\" round=\"10\" color=\"" + 0 + "\" x=\"" + outerX + "\" y=\"" + outerY + "\" width=\"" + outerW + "\" height=\"" + outerH + "\"></item>" + 
                    "<item class=\"rect\" color=\"" + 0 + "\" x=\"" + outerX + "\" y=\"" + (outerY + (outerH / 2)) + "\" width=\"" + outerW + "\" height=\"" + ((outerH / 2) + 1) + "\"></item>";
            xml += "<item class=\"list\" select-mode=\"manuel\" valign=\"bottom\" x=\"" + layout[0] + "\" y=\"" + layout[1] + "\"  width=\"" + w + "\" height=\"" + h + "\" item-width=\"" + itemWidth + "\" item-height=\"" + rowHeight + "\">";
            itemIndices.removeAllElements();
            for (int i = 0; i < items.size(); i++) {
                String text = "";
                if (kindOf(i) == 0) {
                    text = textAt(i);
                }
                if (kindOf(i) == 2) {
                    text = AppCanvas.primaryText();
                    if (!AppCanvas.isSoundEnabled()) {
                        text = null;
                    }
                }
                if (kindOf(i) == 3) {
                    text = AppCanvas.secondaryText();
                }
                // Only rows with non-empty text are emitted, so row positions can differ from item
                // positions. Example: items "Play", a kind 2 item with sound off, and "More" give
                // itemIndices {0, 2}.
                if (text != null && text.length() > 0) {
                    String listItemXml = "<list-item><design>" +
                            "<item class=\"rect\" fill=\"false\" color=\"" + 6316128 + "\" round=\"10\" x=\"0\" y=\"0\" width=\"" + itemWidth + "\" height=\"" + (rowHeight - 1) + "\"/>" +
                            "<item class=\"text\" scroll-mode=\"auto\" scroll-direction=\"horizontal\" color=\"" + -1 + "\" x=\"1\" y=\"1\" width=\"" + (itemWidth - 2) + "\" height=\"" + (rowHeight - 2) + "\" halign=\"center\" valign=\"center\">" + text + "</item>" +
                            "</design></list-item>";
                    xml += listItemXml;
                    itemIndices.addElement(new Integer(i));
                }
            }
            // A final hover entry drawn on the top layer outlines the row under the selection.
            xml += "<list-item display=\"hover\" layer=\"top\"><design><item class=\"rect\" fill=\"false\" color=\"" + -1 + "\" round=\"10\" x=\"0\" y=\"0\" width=\"" + itemWidth + "\" height=\"" + (rowHeight - 1) + "\"/>" + "</design></list-item>";
            xml += "</item></design>";
            AttrSet design = new DesignParser().parse(xml);
            renderer.setBounds(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
            renderer.show(AppCanvas.centerX(), -1, design, false);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only if a kind 0 item comes before any kind 2 or 3 item that has text and a set
     * state.
     */
    public final boolean hasSelectableItem() {
        for (int i = 0; i < items.size(); i++) {
            int kind = kindOf(i);
            if (kind == 0) {
                return true;
            }
            String text;
            // An item with text and a set state ends the scan without a match.
            if (kind == 3 && (text = AppCanvas.secondaryText()) != null && text.length() > 0 && AppCanvas.secondaryState() != AppCanvas.NO_STATE
                    || kind == 2 && (text = AppCanvas.primaryText()) != null && text.length() > 0 && AppCanvas.primaryState() != AppCanvas.NO_STATE) {
                break;
            }
        }
        return false;
    }

    final Screen getScreen() {
        return screen;
    }

    /**
     * The adapter screen is sized to the full screen before it is shown.
     */
    public final void show() {
        super.show();
        needsRedraw = false;
        this.visible = true;
        screen.setBounds(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        screen.show(AppCanvas.centerX(), -1, null, false);
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * The adapter screen is deactivated before visibility is cleared.
     */
    public final void hide() {
        if (screen != null) {
            screen.setActive(false);
        }
        this.visible = false;
        needsRedraw = false;
    }

    /**
     * Snapshots the mute flag and both texts into fields.
     */
    final void loadTexts() {
        muted = !AppCanvas.isSoundEnabled();
        primaryText = AppCanvas.primaryText();
        secondaryText = AppCanvas.secondaryText();
    }
}
