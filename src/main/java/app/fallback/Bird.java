/*
 * Holds one bird's two frame images and its top-left screen position.
 */
package app.fallback;

import javax.microedition.lcdui.Image;

final class Bird {
    Image upImage;
    Image downImage;
    int x;
    int y;
}
