/*
 * Starts the launcher activity under Robolectric, with the graphics shadow and the libGDX Android
 * backend instrumented. It checks that the static game the activity creates takes its long side
 * and base size from the display's real size.
 */
package com.pelmelin.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Point;

import com.pelmelin.CardGameApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class StartActivityTest {

    @Test
    public void onCreateCreatesTheGameWithTheDisplaySize() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).create().get();
        CardGameApp game = StartActivity.game;
        assertNotNull(game);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        // The long side is the larger display dimension and the base size the smaller, so
        // orientation does not matter; for example, 1080x2400 gives 2400 and 1080, each within
        // half a pixel.
        assertEquals(Math.max(size.x, size.y), game.getAppController().getLongSide(), 0.5f);
        assertEquals(Math.min(size.x, size.y), game.getAppController().getBaseSize(), 0.5f);
    }
}
