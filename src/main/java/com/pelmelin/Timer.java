/*
 * Animates a circular countdown by swapping an Image's drawable once per second; each frame is the
 * full timer texture with the elapsed sector made transparent. start_animation queues one timed
 * action per second, and each action sets currentTime and asks get_current_state for the frame.
 * Frames are cached in game.appController.timerPhases under a key of type, current second and
 * interval. They are also saved through imageLoader, so a later request can read the saved file
 * back on the render thread instead of drawing again. The "grtim" type resets to its drawn zero
 * frame and other types reset to frame0.
 */
package com.pelmelin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.io.File;
import java.util.HashMap;

public class Timer {

    String type;
    public int timeInterval;
    public int currentTime;
    /**
     * Built only by the four-argument constructor when type is "redtim"; otherwise it stays null.
     */
    Drawable frame0;
    DurakGame game;
    boolean inProgress = false;
    public long numOfStart = 0;

    Texture fullTimerTexture;


    /**
     * Leaves game unset, and get_current_state reads game, so drawing frames needs the
     * four-argument constructor.
     */
    public Timer(Texture t, String type) {

        fullTimerTexture = t;
        this.type = type;

    }

    public Timer(DurakGame g, Texture t, int time, String type) {

        fullTimerTexture = t;
        timeInterval = time;
        this.type = type;
        game = g;

        if(type.equals("redtim")) {

            TextureRegion tr = new TextureRegion(new Texture("data/ava_red_frame0.png"));
            frame0 = new TextureRegionDrawable(tr);

        }

    }

    public Timer(String type) {

        fullTimerTexture = null;
        timeInterval = 0;
        currentTime = 0;

        this.type = type;

    }

    /**
     * timeInterval must be nonzero. Example: second 5 of 30 gives 360*5/30 = 60 degrees.
     */
    public float get_current_angle() {

        return 360.0f * currentTime / timeInterval;

    }

    public void set_current_time(int time) {

        currentTime = time;

    }

    /**
     * Ignored while isInProgress is true, so the interval cannot change during a running
     * animation.
     */
    public void set_time_interval(int time) {

        if(!isInProgress()) timeInterval = time;

    }


    public Drawable get_current_state(final Image timer) {

        // Key example: type "grtim", second 5 and interval 30 give "grtim530".
        final String v = type + "" + currentTime + "" + timeInterval;

        Drawable t = null;

        // A set game.rec flag bypasses the cache, replaces it once with an empty map and clears
        // the flag, so this frame and later ones are built again.
        if(game.appController.timerPhases.containsKey(v) && !game.rec) {

            t = game.appController.timerPhases.get(v);

        } else {

            if(game.rec) {

                game.appController.timerPhases = null;
                game.appController.timerPhases = new HashMap<String, Drawable>();
                game.rec = false;

            }

            // When a saved file exists, it is read back on the render thread via postRunnable,
            // which caches the frame and sets it on the image itself. Null is returned in the
            // meantime, so callers keep the current drawable.
            if(game.appController.imageLoader.is_exist(v, true)) {

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        File root = new File(game.appController.imageLoader.get_path(v));
                        File sdImageMainDirectory = new File(root, v + ".cim");
                        Pixmap pi = PixmapIO.readCIM(new FileHandle(sdImageMainDirectory));

                        Drawable t = new TextureRegionDrawable(new TextureRegion(new Texture(pi)));
                        pi.dispose();

                        game.appController.timerPhases.put(v, t);

                        timer.setDrawable(t);

                    }
                });

                t = null;

            } else {

                // prepare followed by consumePixmap gives a pixmap of the full texture to draw on.
                TextureData td = fullTimerTexture.getTextureData();
                td.prepare();
                Pixmap.setFilter(Pixmap.Filter.BiLinear);
                final Pixmap p = td.consumePixmap();
                // With blending off, the fully transparent color replaces pixels; with blending
                // on, an alpha of zero would leave them unchanged.
                Pixmap.setBlending(Pixmap.Blending.None);

                float angle = get_current_angle();

                // Pixmap y grows downward, so y = 0 is the top edge and (x1, y1) is the centre
                // every wedge starts from.
                int x = p.getWidth();
                int y = p.getHeight();

                int x1 = x / 2;
                int y1 = y / 2;
                int x2, y2, x3, y3;

                // Elapsed part of the dial is erased clockwise from the top, one 45-degree sector at a time
                p.setColor(0.0f, 0.0f, 0.0f, 0.0f);

                // Each 45-degree band fills the quadrants or halves already passed as rectangles,
                // then closes the rest with triangles that end at the edge point the angle hits;
                // (y/2)·tan or (x/2)·tan gives that point's offset from an edge midpoint.
                if (angle < 45.0f) {


                    x2 = x / 2;
                    y2 = 0;
                    // The edge point is x/2 + (y/2)·tan(angle): for a 100x100 texture at 30
                    // degrees, 50 + 28.87 truncates to 78.
                    x3 = (int) (x / 2 + (y * MathUtils.sinDeg(angle)) / (2.0f * MathUtils.cosDeg(angle)));
                    y3 = 0;

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                } else if (angle < 90.0f) {


                    x2 = x / 2;
                    y2 = 0;

                    x3 = x;
                    y3 = 0;

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);

                    x2 = x3;
                    y2 = y3;

                    // The right-edge point is measured up from the middle: at 60 degrees on
                    // 100x100, (100·sin30)/(2·cos30) = 28.87 truncates to 28, so y3 = 50 - 28 =
                    // 22.
                    y3 =  y / 2 - (int) ((x * MathUtils.sinDeg(90.0f - angle)) / (2.0f * MathUtils.cosDeg(90.0f - angle)));

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                } else if (angle < 135.0f) {


                    x2 = x / 2;
                    y2 = 0;

                    // From 90 degrees on, the whole top-right quadrant is elapsed.
                    p.fillRectangle(x2, y2, x / 2, y / 2);


                    x2 = x;
                    y2 = y / 2;

                    x3 = x;
                    y3 = y / 2 + (int) ((x * MathUtils.sinDeg(angle - 90.0f)) / (2.0f * MathUtils.cosDeg(angle - 90.0f)));

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                } else if (angle < 180.0f) {


                    x2 = x / 2;
                    y2 = 0;

                    p.fillRectangle(x2, y2, x / 2, y / 2);


                    x2 = x;
                    y2 = y / 2;

                    x3 = x;
                    y3 = y;

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                    x2 = x;
                    y2 = y;

                    x3 = x / 2 + (int) ((y * MathUtils.sinDeg(180.0f - angle)) / (2.0f * MathUtils.cosDeg(180.0f - angle)));
                    y3 = y;

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                } else if (angle < 225.0f) {


                    x2 = x / 2;
                    y2 = 0;

                    // From 180 degrees on, the whole right half is elapsed.
                    p.fillRectangle(x2, y2, x / 2, y);


                    x2 = x / 2;
                    y2 = y;

                    x3 = x / 2 - (int) ((y * MathUtils.sinDeg(angle - 180.0f)) / (2.0f * MathUtils.cosDeg(angle - 180.0f)));
                    y3 = y;

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                } else if (angle < 270.0f) {


                    x2 = x / 2;
                    y2 = 0;

                    p.fillRectangle(x2, y2, x / 2, y);


                    x2 = x / 2;
                    y2 = y;

                    x3 = 0;
                    y3 = y;

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                    x2 = 0;
                    y2 = y;

                    x3 = 0;
                    y3 = y / 2 + (int) ((x * MathUtils.sinDeg(270.0f - angle)) / (2.0f * MathUtils.cosDeg(270.0f - angle)));

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                } else if (angle < 315.0f) {


                    x2 = x / 2;
                    y2 = 0;

                    p.fillRectangle(x2, y2, x / 2, y);


                    x2 = 0;
                    y2 = y / 2;

                    // From 270 degrees on, the bottom-left quadrant is elapsed as well.
                    p.fillRectangle(x2, y2, x / 2, y / 2);


                    x2 = 0;
                    y2 = y / 2;

                    x3 = 0;
                    y3 = y / 2 - (int) ((x * MathUtils.sinDeg(angle - 270.0f)) / (2.0f * MathUtils.cosDeg(angle - 270.0f)));

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                } else {


                    x2 = x / 2;
                    y2 = 0;

                    p.fillRectangle(x2, y2, x / 2, y);


                    x2 = 0;
                    y2 = y / 2;

                    p.fillRectangle(x2, y2, x / 2, y / 2);


                    x2 = 0;
                    y2 = y / 2;

                    x3 = 0;
                    y3 = 0;

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                    x2 = 0;
                    y2 = 0;

                    x3 = x / 2 - (int) ((y * MathUtils.sinDeg(360.0f - angle)) / (2.0f * MathUtils.cosDeg(360.0f - angle)));
                    y3 = 0;

                    p.fillTriangle(x1, y1, x2, y2, x3, y3);


                }

                // The save runs later on the render thread and still reads p, so p is kept alive
                // here.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        String name = v;
                        game.appController.imageLoader.save_image(name, p, true);
                    }
                });

                // The drawn frame is cached under v, so the same second and interval is not drawn
                // again.
                t = new TextureRegionDrawable(new TextureRegion(new Texture(p)));

                game.appController.timerPhases.put(v, t);

            }

        }

        return t;

    }

    public void start_animation(final Image timer) {

        inProgress = true;

        // Action i fires after i seconds and shows second i, so seconds 0 to timeInterval-1 are
        // shown; an interval of 30 queues 30 frames plus the reset.
        for(int i = 0; i < timeInterval; i++) {

            final int ii = i % timeInterval;

            timer.addAction(Actions.sequence(
                    Actions.delay((float) i * 1.0f),
                    new Action() {
                        @Override
                        public boolean act(float delta) {

                            set_current_time(ii);

                            Drawable pt = get_current_state(timer);

                            // Null means the frame is loading asynchronously and will be set by
                            // the posted runnable.
                            if(pt != null) timer.setDrawable(pt);

                            return true;

                        }
                    }
            ));

        }

        // Fires after the full interval and returns the display to its zero state.
        timer.addAction(Actions.sequence(
                Actions.delay(timeInterval * 1.0f),
                new Action() {
                    @Override
                    public boolean act(float delta) {

                        set_current_time(0);
                        if(type.equals("grtim")) {
                            Drawable pt = get_current_state(timer);

                            if (pt != null) timer.setDrawable(pt);

                        } else {
                            timer.setDrawable(frame0);
                        }

                        return true;

                    }
                }
        ));

    }

    /**
     * clearActions drops every queued action on the image, including pending frame updates, before
     * the zero state is shown.
     */
    public void stop_animation(final Image timer) {

        inProgress = false;

        timer.clearActions();
        set_current_time(0);
        if(type.equals("grtim")) {
            Drawable pt = get_current_state(timer);

            if (pt != null) timer.setDrawable(pt);

        } else {
            timer.setDrawable(frame0);
        }

    }

    public boolean isInProgress() {

        return inProgress;

    }


}
