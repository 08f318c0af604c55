package com.pelmelin.durak;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric cannot load EGL: the libGDX backend's GL 2.0 check answers yes (the host's GL is LWJGL3's). */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() { return true; }
}
