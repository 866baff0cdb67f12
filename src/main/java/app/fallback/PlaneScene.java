/*
 * Runs a side-scrolling flight round. onShow loads images, builds the balloon columns and birds
 * and starts the clock. Each onTick then checks the plane's two probe points against the screen's
 * top and bottom, the birds and the first four balloon columns, then scrolls the columns, parallax
 * layers and birds and applies hold-to-climb physics. onPaint draws all of it with an outlined
 * timer. Columns are sprites kept by the Scene base class, and spawnColumn derives each new one
 * from the last. A collision stores the time and score through AppCanvas, and the next column
 * shift after it switches to the game-over view.
 */
package app.fallback;

import app.game.Scene;
import app.game.Sprite;
import app.menu.AdView;
import app.menu.AppCanvas;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaneScene extends Scene {
    /**
     * Drawn at (planeX, planeY); each tick replaces it with the level, tilted or crash frame.
     */
    private Image planeImage;
    private Image[] balloonIdle = new Image[5];
    private Image[] balloonPopped = new Image[5];
    private Image background;
    private Image farLayer;
    private Image nearLayer;
    /**
     * Parallax offsets are doubles so steps of 1.5 and 0.5 pixels add up; each wraps back to 0
     * after moving one image width.
     */
    private double farLayerX = 0;
    private double nearLayerX = 0;
    private String timeText;
    /**
     * startTime is set at the end of onShow; crashTime holds the collision moment so the shown
     * time freezes there.
     */
    private long startTime;
    private long currentTime;
    private long crashTime;
    private int planeX;
    private int planeY;
    private boolean thrusting;
    private int tiltTimer;
    /**
     * Vertical speed in pixels per tick, positive downward, clamped between MAX_RISE and MAX_FALL.
     */
    private double velocity;
    private static final double GRAVITY_STEP = 0.3;
    private static final double THRUST_STEP = -0.25;
    private static final double MAX_FALL = 4.2;
    private static final double MAX_RISE = -4.0;

    /**
     * Tilt steps 1 to 4 pick the probe offsets for tilted frames; the velocity caps keep the step
     * at 4 or below (4.2 / 1.05 gives 4, -4.0 / -1.0 gives 4).
     */
    private static final int TILT_SMALL = 1;
    private static final int TILT_MEDIUM = 2;
    private static final int TILT_LARGE = 3;
    private static final int TILT_XLARGE = 4;
    /**
     * Two probe points in screen coordinates, a left one (hitMinX, hitMinY) and a right one
     * (hitMaxX, hitMaxY); a hit on the left one sets tailHit and picks the tail crash frame.
     */
    private int hitMinX;
    private int hitMinY;
    private int hitMaxX;
    private int hitMaxY;

    /**
     * Pixel offset of the first column, running from 0 to below -slotWidth before the columns
     * shift by one.
     */
    private int scrollX;
    private int slotWidth = 40; // width of one balloon column

    /**
     * Column index, and whether the lower or upper balloon was hit, recorded at the crash so
     * onPaint can draw that balloon popped.
     */
    private int selectedBalloon;
    private boolean movingUp;
    private boolean lowerBalloon;
    /**
     * stepCounter counts columns down to the next narrowing; gapHeight is the least separation
     * spawnColumn enforces, dropping by 14 every 7 columns to a floor of 60, which takes 15 steps
     * from 260.
     */
    private int stepCounter = 7;
    private int gapHeight = 260;

    private boolean crashed = false;
    private boolean tailHit;

    private boolean gameOver;
    private Bird[] birds;
    private boolean birdFlip;
    /**
     * Static Date that formatTime resets to each elapsed value.
     */
    private static Date elapsedDate = new Date();

    /**
     * Only allocates the ten bird slots; they stay null until onShow calls initBirds, and onTick
     * and onPaint dereference every slot, so onShow must run first.
     */
    public PlaneScene() {
        this.birds = new Bird[10];
        this.gameOver = false;
    }

    /**
     * Appends one balloon column to the sprite list, derived from the last column so the passage
     * drifts gradually.
     */
    private void spawnColumn() {
        // With no sprites yet, seeds 18 fixed columns plus one starting column, so later calls
        // always have a last column to derive from.
        if (this.getSpriteCount() <= 0) {
            for (int i = 0; i < 18; i++) {
                addSprite(-50, 370, 1);
            }
            addSprite(30, 320, AppCanvas.randomInt(5));
            return;
        }
        // Each bound starts from the last column's value shifted by randomInt(40) minus 20, then
        // gets a further randomInt(12) nudge that pushes the two apart.
        Sprite back = getSprite(this.getSpriteCount() - 1);
        int newUpper = back.upperY - 20 + AppCanvas.randomInt(40);
        int gap = newUpper - AppCanvas.randomInt(12);
        // The second argument is capped at 320 and the first kept at 30 or more.
        if (gap > 320) {
            gap = 320;
        }
        int newLower = back.lowerY - 20 + AppCanvas.randomInt(40);
        int rawLower = newLower + AppCanvas.randomInt(12);
        if (rawLower < 30) {
            rawLower = 30;
        }
        // Below gapHeight, half the shortfall is added on each side; e.g. gap 200, rawLower 100
        // and gapHeight 260 give padding 80, so 20 and 280, separation 260.
        int sep = gap - rawLower;
        if (sep < gapHeight) {
            int padding = (gapHeight - sep) / 2;
            rawLower -= padding;
            gap += padding;
        }
        // Shifts both values by 25, or by -25 while movingUp, only when rawLower exceeds 30 and
        // gap is under 290.
        if (rawLower > 30 && (320 - gap) > 30) {
            int step = 25;
            if (movingUp) {
                step = -step;
            }
            rawLower += step;
            gap += step;
        }
        this.addSprite(rawLower, gap, AppCanvas.randomInt(5));
        // Every 7th column narrows the minimum separation by 14 and reverses the shift direction.
        stepCounter--;
        if (stepCounter <= 0) {
            stepCounter = 7;
            if ((gapHeight -= 14) < 60)
            {
                gapHeight = 60;
            }
            movingUp = !movingUp;
        }
    }

    /**
     * Advances one frame in a fixed order: collision, scrolling, parallax, flight physics, then
     * birds. Collision uses the probe points set at the end of the previous tick.
     */
    protected final void onTick(Sprite unused) {
        super.onTick(unused);
        // gameOver is set by the first column shift after a crash; the view change comes on the
        // following tick.
        if (gameOver) {
            AppCanvas.setView(AppCanvas.getInt("view.gameover", 0));
            return;
        }
        // collision check
        if (!backdrop) {
            {
                if (!crashed) {
                    boolean collision = false;

                    // The right probe's y leaving the band 0 to 350 counts as a crash.
                    if (hitMaxY < 0) {
                        tailHit = false;
                        collision = true;
                    } else if (hitMaxY > 350) {
                        tailHit = false;
                        collision = true;
                    } else {
                        // birds
                        for (int i = 0; i < birds.length; i++) {
                            int bx1 = birds[i].x;
                            int by1 = birds[i].y;
                            int bx2 = bx1 + birds[i].upImage.getWidth();
                            int by2 = by1 + birds[i].upImage.getHeight();
                            int shrink = 6;
                            bx1 += shrink;
                            by1 += shrink;
                            bx2 -= shrink;
                            by2 -= shrink;
                            if (hitMinX > bx1 && hitMinX < bx2 && hitMinY > by1 && hitMinY < by2) {
                                tailHit = true;
                                collision = true;
                                break;
                            }
                            if (hitMaxX > bx1 && hitMaxX < bx2 && hitMaxY > by1 && hitMaxY < by2) {
                                tailHit = false;
                                collision = true;
                                break;
                            }
                        }

                        if (!collision) {
                            int sx = scrollX;

                            // balloons of the first columns
                            final int BALLOON_IMG_HALF = 25;
                            final int BALLOON_HITBOX_HEIGHT = 35;
                            final int BALLOON_HITBOX_MARGIN = 4;
                            final int BALLOON_UPPER_OFFSET = 50;
                            final int BALLOON_LOWER_OFFSET = 15;

                            for (int i = 0; i < 4; i++) {
                                Sprite col = this.getSprite(i);
                                int bx1 = sx;
                                int by1 = col.lowerY - BALLOON_UPPER_OFFSET;
                                int bx2 = sx + BALLOON_IMG_HALF;
                                int by2 = col.lowerY - BALLOON_LOWER_OFFSET;
                                bx1 += BALLOON_HITBOX_MARGIN;
                                by1 += BALLOON_HITBOX_MARGIN;
                                bx2 -= BALLOON_HITBOX_MARGIN;
                                by2 -= BALLOON_HITBOX_MARGIN;
                                if (hitMinX > bx1 && hitMinX < bx2 && hitMinY > by1 && hitMinY < by2) {
                                    selectedBalloon = i;
                                    lowerBalloon = true;
                                    tailHit = true;
                                    collision = true;
                                    break;
                                }
                                if (hitMaxX > bx1 && hitMaxX < bx2 && hitMaxY > by1 && hitMaxY < by2) {
                                    selectedBalloon = i;
                                    lowerBalloon = true;
                                    tailHit = false;
                                    collision = true;
                                    break;
                                }

                                bx1 = sx;
                                by1 = col.upperY;
                                bx2 = sx + BALLOON_IMG_HALF;
                                by2 = col.upperY + BALLOON_HITBOX_HEIGHT;
                                bx1 += BALLOON_HITBOX_MARGIN;
                                by1 += BALLOON_HITBOX_MARGIN;
                                bx2 -= BALLOON_HITBOX_MARGIN;
                                by2 -= BALLOON_HITBOX_MARGIN;
                                if (hitMinX > bx1 && hitMinX < bx2 && hitMinY > by1 && hitMinY < by2) {
                                    selectedBalloon = i;
                                    lowerBalloon = false;
                                    tailHit = true;
                                    collision = true;
                                    break;
                                }
                                if (hitMaxX > bx1 && hitMaxX < bx2 && hitMaxY > by1 && hitMaxY < by2) {
                                    selectedBalloon = i;
                                    lowerBalloon = false;
                                    tailHit = false;
                                    collision = true;
                                    break;
                                }
                                sx += slotWidth;
                            }
                        }
                    }

                    // A crash stores the formatted and raw elapsed milliseconds under hs.strtime
                    // and hs.score and adds 50 through addScore. It then drops the plane at full
                    // speed with the crash frame matching the probe that hit.
                    if (collision) {
                        crashed = true;
                        crashTime = System.currentTimeMillis();
                        long elapsed = crashTime - startTime;
                        timeText = formatTime(elapsed);
                        AppCanvas.putString("hs.strtime", timeText, true);
                        AppCanvas.putString("hs.score", "" + elapsed, true);
                        AppCanvas.addScore(50);
                        velocity = MAX_FALL;
                        if (tailHit) {
                            planeImage = AppCanvas.loadImage("/plane_coll_tail.png", false);
                        } else {
                            planeImage = AppCanvas.loadImage("/plane_coll_point.png", false);
                        }
                    } else {
                        currentTime = System.currentTimeMillis();
                        timeText = formatTime(currentTime - startTime);
                    }
                } else {
                    // After a crash the shown time stays at the crash time.
                    currentTime = System.currentTimeMillis();
                    timeText = formatTime(crashTime - startTime);
                }
            }
        }

        // Columns scroll 3 pixels per tick, so a shift comes every 14 ticks (0 to -42 passes -40);
        // after a crash that shift ends the round instead of spawning.
        scrollX -= 3;
        if (scrollX < -slotWidth) {
            if (crashed) {
                gameOver = true;
                return;
            }
            removeFirstSprite();
            scrollX = 0;
            spawnColumn();
        }

        if (gameOver) return;

        // The layers reset after one full width, matching the two side-by-side copies drawn in
        // onPaint.
        if (farLayer != null) {
            farLayerX -= 1.5;
            if (farLayerX < -farLayer.getWidth()) {
                farLayerX = 0;
            }
        }

        if (nearLayer != null) {
            nearLayerX -= 0.5;
            if (nearLayerX < -nearLayer.getWidth()) {
                nearLayerX = 0;
            }
        }

        if (!backdrop) {
            // flight control: holding lifts the plane, releasing lets it fall
            boolean down = !isHolding();

            if (down) {
                // falling
                if (!thrusting) {
                    tiltTimer++;
                    if (tiltTimer >= 0) {
                        tiltTimer = 0;
                        velocity += GRAVITY_STEP;
                        if (velocity > MAX_FALL) velocity = MAX_FALL;
                    }
                } else {
                    tiltTimer = 0;
                }
                thrusting = false;
            } else {
                // climbing
                if (thrusting) {
                    tiltTimer++;
                    if (tiltTimer >= 0) {
                        tiltTimer = 0;
                        velocity += THRUST_STEP;
                        if (velocity < MAX_RISE) velocity = MAX_RISE;
                    }
                } else {
                    tiltTimer = 0;
                }
                thrusting = true;
            }

            // The compound assignment truncates to int: from planeY 100, velocity 0.3 gives 100.3
            // and stays 100, while -0.25 gives 99.75 and becomes 99.
            planeY += velocity;

            // After a crash the crash frame and the last probe points are kept.
            if (!crashed) {
                planeImage = AppCanvas.loadImage("/plane.png", false);
                int tiltStep = 0;
                // Speeds beyond 1.05 down or 1.0 up choose a tilted frame; e.g. velocity 3.2 gives
                // 3.2 / 1.05 = 3.04, step 3, /plane_d3.png and the TILT_LARGE offsets. From -1.0
                // to 1.05 the level frame stays.
                if (velocity > 1.05) {
                    tiltStep = (int) (velocity / 1.05);
                    planeImage = AppCanvas.loadImage("/plane_d" + tiltStep + ".png", false);
                } else if (velocity < -1.0) {
                    tiltStep = (int) (velocity / -1.0);
                    planeImage = AppCanvas.loadImage("/plane_u" + tiltStep + ".png", false);
                }

                // Up and down tilts of the same step share these offsets; the right probe sits
                // lower as the step grows, from +22 level to +35 at step 4.
                if (tiltStep == 0) {
                    hitMinX = planeX + 5;
                    hitMinY = planeY + 25;
                    hitMaxX = planeX + 45;
                    hitMaxY = planeY + 22;
                } else {
                    if (tiltStep == TILT_SMALL) {
                        hitMinX = planeX + 4;
                        hitMinY = planeY + 26;
                        hitMaxX = planeX + 44;
                        hitMaxY = planeY + 26;
                    }
                    if (tiltStep == TILT_MEDIUM) {
                        hitMinX = planeX + 4;
                        hitMinY = planeY + 27;
                        hitMaxX = planeX + 43;
                        hitMaxY = planeY + 29;
                    }
                    if (tiltStep == TILT_LARGE) {
                        hitMinX = planeX + 3;
                        hitMinY = planeY + 27;
                        hitMaxX = planeX + 41;
                        hitMaxY = planeY + 32;
                    }
                    if (tiltStep == TILT_XLARGE) {
                        hitMinX = planeX + 3;
                        hitMinY = planeY + 28;
                        hitMaxX = planeX + 40;
                        hitMaxY = planeY + 35;
                    }
                }
            }
        }

        // Birds drift 3 pixels per tick, also after a crash and in backdrop mode, and are recycled
        // once 100 pixels past the left edge.
        for (int i = 0; i < birds.length; i++) {
            birds[i].x -= 3;
            if (birds[i].x < -100) {
                resetBird(i);
            }
        }
    }

    /**
     * Draws back to front: background, near then far layer, birds, columns, plane and timer.
     */
    protected final void onPaint(Graphics g) {
        super.onPaint(g);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (nearLayer != null) {
            g.drawImage(nearLayer, (int) nearLayerX, 320, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(nearLayer, (int) nearLayerX + nearLayer.getWidth(), 320, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (farLayer != null) {
            g.drawImage(farLayer, (int) farLayerX, 360, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(farLayer, (int) farLayerX + farLayer.getWidth(), 360, Graphics.LEFT | Graphics.BOTTOM);
        }

        // The up frame is shown in low-detail mode and once the round is over, otherwise the down
        // frame.
        for (int i = 0; i < birds.length; i++) {
            if (AppCanvas.isLowDetail() || gameOver) {
                g.drawImage(birds[i].upImage, birds[i].x, birds[i].y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(birds[i].downImage, birds[i].x, birds[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (!backdrop) {
            g.setColor(-1);
            int sx = scrollX;
            // Each column draws its upper balloon hanging from upperY and its lower balloon
            // standing on lowerY, with balloon as the image index; only the balloon recorded at
            // the crash uses the popped image.
            for (int i = 0; i < this.getSpriteCount(); i++) {
                Sprite col = this.getSprite(i);
                if (crashed && selectedBalloon == i && !lowerBalloon) {
                    g.drawImage(balloonPopped[col.balloon], sx, col.upperY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(balloonIdle[col.balloon], sx, col.upperY, Graphics.TOP | Graphics.LEFT);
                }

                if (crashed && selectedBalloon == i && lowerBalloon) {
                    g.drawImage(balloonPopped[col.balloon], sx, col.lowerY, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    g.drawImage(balloonIdle[col.balloon], sx, col.lowerY, Graphics.LEFT | Graphics.BOTTOM);
                }
                sx += slotWidth;
            }

            g.drawImage(planeImage, planeX, planeY, Graphics.TOP | Graphics.LEFT);

            // Bold font for the running time, header font once crashed.
            g.setFont(AppCanvas.getFont("$bold"));
            if (crashed) {
                g.setFont(AppCanvas.getFont("$header"));
            }

            // Four black copies, one pixel left or right and one pixel above or below the white
            // text at y 2, give it an outline.
            g.setColor(0);

            g.drawString(timeText, (AppCanvas.screenWidth >> 1) - 1, 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString(timeText, (AppCanvas.screenWidth >> 1) + 1, 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString(timeText, (AppCanvas.screenWidth >> 1) - 1, 3, Graphics.TOP | Graphics.HCENTER);
            g.drawString(timeText, (AppCanvas.screenWidth >> 1) + 1, 3, Graphics.TOP | Graphics.HCENTER);
            g.setColor(-1);
            g.drawString(timeText, AppCanvas.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Sets the frame delay to 200 and refreshes the ad view only outside backdrop mode.
     */
    protected final void onShow(int tick) {
        super.onShow(tick);
        AppCanvas.setFrameDelay(200);
        if (!backdrop) {
            AdView.refresh();
        }
        background = AppCanvas.loadImage("/gamebg.png", true);
        farLayer = AppCanvas.loadImage("/pl0.png", false);
        nearLayer = AppCanvas.loadImage("/pl1.png", false);
        // Each load overwrites planeImage, so /plane.png is the one left assigned.
        planeImage = AppCanvas.loadImage("/plane_u1.png", true);
        planeImage = AppCanvas.loadImage("/plane_u2.png", true);
        planeImage = AppCanvas.loadImage("/plane_d1.png", true);
        planeImage = AppCanvas.loadImage("/plane_d2.png", true);
        planeImage = AppCanvas.loadImage("/plane.png", true);
        // The plane starts at (60, 100) already climbing at MAX_RISE.
        planeX = 60;
        planeY = 100;
        velocity = -4.0;

        // Enough columns to cover the screen plus two; e.g. width 240 gives 8.
        int columns = AppCanvas.screenWidth / slotWidth + 2;

        // Balloon images 1 to 5 load as _0 idle and _1 popped frames, indexed by a column's
        // balloon value.
        for (int i = 0; i < balloonIdle.length; i++) {
            balloonIdle[i] = AppCanvas.loadImage("/balloon" + (i + 1) + "_0.png", true);
        }
        for (int i = 0; i < balloonPopped.length; i++) {
            balloonPopped[i] = AppCanvas.loadImage("/balloon" + (i + 1) + "_1.png", true);
        }
        for (int i = 0; i < columns; i++) {
            spawnColumn();
        }

        scrollX = 0;
        initBirds();
        currentTime = 0L;
        crashTime = 0L;
        timeText = "";

        // Taken last so asset loading is not counted in the round time.
        startTime = System.currentTimeMillis();
    }

    /**
     * Reads elapsed milliseconds as a date in GMT, using MINUTE, SECOND and
     * MILLISECOND. Hours are not read, so minutes wrap hourly. Reuses the shared
     * elapsedDate instance.
     */
    private static String formatTime(long millis) {
        // Example: 75042 ms gives minute 1, second 15 and millisecond 42, so 01:15:42.
        // Milliseconds get a padding zero only below 10, so 3605 ms shows as 00:03:605.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        elapsedDate.setTime(millis);
        cal.setTime(elapsedDate);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);
        StringBuffer sb = new StringBuffer();
        sb.append(m < 10 ? "0" : "");
        sb.append(m);
        sb.append(":");
        sb.append(s < 10 ? "0" : "");
        sb.append(s);
        sb.append(":");
        sb.append(ms < 10 ? "0" : "");
        sb.append(ms);
        return sb.toString();
    }

    /**
     * Places the ten birds 120 pixels apart from x 640 to 1720, each with an image pair chosen by
     * randomInt(3) + 1 and a height from randomInt(310).
     */
    private void initBirds() {
        int rx = 640;
        for (int i = 0; i < birds.length; i++) {
            Bird bird = new Bird();
            int birdType = AppCanvas.randomInt(3) + 1;
            birdFlip = !birdFlip;
            bird.upImage = AppCanvas.loadImage("/bird" + birdType + "_0.png", false);
            bird.downImage = AppCanvas.loadImage("/bird" + birdType + "_1.png", false);
            bird.x = rx;
            bird.y = AppCanvas.randomInt(310);
            birds[i] = bird;
            rx += 120;
        }
    }

    /**
     * Puts the bird behind the farthest one, or behind 640 if that is farther, plus 50 and
     * randomInt(80), so recycled birds keep arriving from the right.
     */
    private void resetBird(int idx) {
        int highest = 640;
        for (int i = 0; i < birds.length; i++) {
            if (birds[i].x > highest) {
                highest = birds[i].x;
            }
        }
        birds[idx].x = highest + 50 + AppCanvas.randomInt(80);
        birds[idx].y = AppCanvas.randomInt(300);
    }
}
