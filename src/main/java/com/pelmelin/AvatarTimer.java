/*
 * Draws a countdown ring over an avatar by clearing a growing clockwise pie slice from the frame
 * texture, one step per second. startAnimation schedules one action per step. Each action sets
 * current and calls applyFrame, which first looks the step up in the controller's shared
 * drawableCache, then reads a saved .cim file on the render thread, and otherwise has
 * buildPieDrawable cut the slice and save it. Memory and disk both use the key type + current +
 * total, so total must stay fixed during a run, which setTotal keeps. stopAnimation cancels the
 * scheduled actions and shows the rest frame.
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
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.util.HashMap;

public class AvatarTimer {
    /**
     * Number of steps in one run; each step lasts one second and turns the slice by 360 / total
     * degrees.
     */
    public long total;
    /**
     * Step shown now, from 0 to total - 1 during a run; 0 means a full, uncut frame.
     */
    public int current;
    public long elapsed = 0;
    String type;
    /**
     * True from startAnimation until stopAnimation; setTotal is ignored while it is set.
     */
    boolean running = false;
    Texture texture;
    CardGameApp app;
    /**
     * Shown when a run ends or stops, for every type but "grtim"; it is loaded only for "redtim"
     * and is null for other types.
     */
    Drawable idleDrawable;
    public AvatarTimer(CardGameApp app, Texture tex, long total, String type) {
        this.texture = tex;
        this.total = total;
        this.type = type;
        this.app = app;
        if (type.equals("redtim")) {
            idleDrawable = new TextureRegionDrawable(new TextureRegion(new Texture("data/general_textures/ava_red_frame0.png")));
        }
    }

    // Clears the elapsed part of the frame as a clockwise pie sector starting at the top.
    public Drawable buildPieDrawable(Image image, String key) {
        // The slice is cut on a pixmap taken from the texture data, which is then uploaded as a
        // new texture for this step.
        TextureData data = texture.getTextureData();
        data.prepare();
        final Pixmap pixmap = data.consumePixmap();
        pixmap.setFilter(Pixmap.Filter.BiLinear);
        // Blending must be off: filling with a fully transparent colour would otherwise leave the
        // pixels unchanged, while None writes the transparent pixels straight in.
        pixmap.setBlending(Pixmap.Blending.None);
        // Pixmap y grows downward, so row 0 is the top edge, and the sweep starts at the top
        // middle and runs clockwise. Each 45-degree branch clears the finished octants with
        // rectangles and triangles, then clears the partial wedge. The wedge's edge point is the
        // centre coordinate plus half a side times the tangent of the leftover angle.
        float angle = getAngle();
        int width = pixmap.getWidth();
        int height = pixmap.getHeight();
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        pixmap.setColor(0,0,0,0);
        // Example for a 100 by 100 frame at 30 degrees: tan 30 is about 0.577, so the wedge ends
        // on the top edge at x = 50 + 28 = 78. At 0 degrees the triangle has no area, so nothing
        // is cleared.
        if (angle < 45.0F) {
            pixmap.fillTriangle(halfWidth, halfHeight, halfWidth, 0,
                    (int)(halfWidth + height * MathUtils.sinDeg(angle)/(2.0F * MathUtils.cosDeg(angle))), 0);
        } else if (angle < 90.0F) {
            pixmap.fillTriangle(halfWidth, halfHeight, halfWidth, 0, width, 0);
            // Example: total 30 and current 5 give 60 degrees, so angle2 is 30 and the wedge ends
            // on the right edge at y = 50 - 28 = 22 for a 100-pixel frame.
            float angle2 = 90.0F - angle;
            pixmap.fillTriangle(halfWidth, halfHeight, width, 0, width,
                    halfHeight - (int)(width * MathUtils.sinDeg(angle2)/(2.0F * MathUtils.cosDeg(angle2))));
        } else if (angle < 135.0F) {
            pixmap.fillRectangle(halfWidth, 0, halfWidth, halfHeight);
            float angle2 = angle - 90.0F;
            pixmap.fillTriangle(halfWidth, halfHeight, width, halfHeight, width,
                    halfHeight + (int)(width * MathUtils.sinDeg(angle2)/(2.0F * MathUtils.cosDeg(angle2))));
        } else if (angle < 180.0F) {
            pixmap.fillRectangle(halfWidth, 0, halfWidth, halfHeight);
            pixmap.fillTriangle(halfWidth, halfHeight, width, halfHeight, width, height);
            float angle2 = 180.0F - angle;
            pixmap.fillTriangle(halfWidth, halfHeight, width, height,
                    halfWidth + (int)(height * MathUtils.sinDeg(angle2)/(2.0F * MathUtils.cosDeg(angle2))), height);
        } else if (angle < 225.0F) {
            pixmap.fillRectangle(halfWidth, 0, halfWidth, height);
            float angle2 = angle - 180.0F;
            pixmap.fillTriangle(halfWidth, halfHeight, halfWidth, height,
                    halfWidth - (int)(height * MathUtils.sinDeg(angle2)/(2.0F * MathUtils.cosDeg(angle2))), height);
        } else if (angle < 270.0F) {
            pixmap.fillRectangle(halfWidth, 0, halfWidth, height);
            pixmap.fillTriangle(halfWidth, halfHeight, halfWidth, height, 0, height);
            float angle2 = 270.0F - angle;
            pixmap.fillTriangle(halfWidth, halfHeight, 0, height, 0,
                    halfHeight + (int)(width * MathUtils.sinDeg(angle2)/(2.0F * MathUtils.cosDeg(angle2))));
        } else if (angle < 315.0F) {
            pixmap.fillRectangle(halfWidth, 0, halfWidth, height);
            pixmap.fillRectangle(0, halfHeight, halfWidth, halfHeight);
            float angle2 = angle - 270.0F;
            pixmap.fillTriangle(halfWidth, halfHeight, 0, halfHeight, 0,
                    halfHeight - (int)(width * MathUtils.sinDeg(angle2)/(2.0F * MathUtils.cosDeg(angle2))));
        } else {
            pixmap.fillRectangle(halfWidth, 0, halfWidth, height);
            pixmap.fillRectangle(0, halfHeight, halfWidth, halfHeight);
            pixmap.fillTriangle(halfWidth, halfHeight, 0, halfHeight, 0, 0);
            float angle2 = 360.0F - angle;
            pixmap.fillTriangle(halfWidth, halfHeight, 0, 0,halfWidth -
                            (int)(height * MathUtils.sinDeg(angle2)/(2.0F * MathUtils.cosDeg(angle2))), 0);
        }

        // This is the same string as the key applyFrame passes in, so the next run finds the disk
        // copy under that name.
        String fileName = type + current + total;
        // The posted runnable saves the pixmap and then disposes it. It runs on a later pass of
        // the render loop, so when this method itself runs on the render thread, the texture below
        // is made from the pixmap first.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                app.getMenuHandler().cacheAvatar(fileName, pixmap, true, false);
                pixmap.dispose();
            }
        });
        Drawable drawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        // Storing the drawable under the key lets later runs with the same type, step and total
        // skip both the disk read and the drawing.
        app.appController.drawableCache.put(key, drawable);
        return drawable;
    }

    // Returns a cached drawable, loads a saved frame asynchronously (returning null), or builds a new one.
    public Drawable applyFrame(final Image image, boolean attempToRead) {
        // Names one step's picture by type, step and total; the same string is the memory cache
        // key and the saved file name.
        final String key = type + current + total;
        if (app.getAppController().drawableCache == null) {
            app.getAppController().drawableCache = new HashMap<>();
        }
        if (app.appController.drawableCache.containsKey(key)) {
            Drawable drawable = app.appController.drawableCache.get(key);
            return drawable;
        } else if (app.getMenuHandler().hasCachedAvatar(key, true) && attempToRead) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        File dir = new File(app.getMenuHandler().getCacheDirPath(key));
                        File file = new File(dir, key + ".cim");
                        FileHandle fileHandle = new FileHandle(file);
                        Pixmap cachedPixmap1 = PixmapIO.readCIM(fileHandle);
                        Drawable drawable = new TextureRegionDrawable(new TextureRegion(new Texture(cachedPixmap1)));
                        cachedPixmap1.dispose();
                        app.appController.drawableCache.put(key, drawable);
                        image.setDrawable(drawable);
                    } catch (GdxRuntimeException e) {
                        // A file that cannot be read is drawn afresh; passing false keeps this
                        // call from posting another read.
                        image.setDrawable(applyFrame(image, false));
                    }
                }
            });
            // Null means the picture is still loading: callers keep the current drawable, and the
            // runnable sets the new one later.
            return null;
        } else {
            return buildPieDrawable(image, key);
        }

    }

    public void setTotal(long currentTotal) {
        // A new total is ignored during a run, since the key and angle of the steps already
        // scheduled depend on total.
        if(!isRunning()) {
            total = currentTotal;
        }
    }
    public void startAnimation(final Image image) {
        image.setVisible(true);
        running = true;
        // Step i fires after i seconds. With total 30, the step actions fire at 0 to 29 seconds
        // and the closing action at 30.
        for (int i = 0; i < total; i++) {
            // The loop variable is copied because the anonymous action can only capture an
            // effectively final local.
            int currentInd = i;
            image.addAction(Actions.sequence(Actions.delay(1 * i), new Action() {
                @Override
                public boolean act(float delta) {
                    setCurrent(currentInd);
                    Drawable drawable = applyFrame(image, true);
                    if (drawable != null) {
                        image.setDrawable(drawable);
                    }
                    // Returning true ends the action after this one call.
                    return true;
                }
            }));
        }
        image.addAction(Actions.sequence(Actions.delay(1 * total), new Action() {
            @Override
            public boolean act(float delta) {
                // Step 0 has angle 0, so "grtim" ends on the whole frame; other types switch to
                // idleDrawable.
                setCurrent(0);
                if(type.equals("grtim")) {
                    Drawable drawable = applyFrame(image, true);
                    if (drawable != null) {
                        image.setDrawable(drawable);
                    }
                } else {
                    image.setDrawable(idleDrawable);
                }
                return true;
            }
        }));
    }
    public void stopAnimation(Image image, boolean hide) {
        if (hide) {
            image.setVisible(false);
        } else {
            image.setVisible(true);
        }
        // If no run is active, only the visibility changes.
        if (running) {
            running = false;
            // Removes every action on the image, including the scheduled steps and the closing
            // action, so none of them fires later.
            image.clearActions();
            setCurrent(0);
            if(type.equals("grtim")) {
                Drawable drawable = applyFrame(image, true);
                if (drawable != null) {
                    image.setDrawable(drawable);
                }

            } else {
                image.setDrawable(idleDrawable);
            }
        }

    }
    public float getAngle() {
        // Example: current 5 of total 30 gives 5 * 360 / 30 = 60 degrees.
        return (current * 360.0F)/total;
    }
    public boolean isRunning() {
        return running;
    }
    public void setCurrent(int i) {
        current = i;
    }

}
