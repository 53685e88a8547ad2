package com.lanronia.tv;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test host only: stands in for the display behind every SurfaceView (use with
 * {@code @Config(shadows = LiveSurface.class)}). Robolectric's holder has no surface, so a player
 * would never render a frame; this one hands out a live 1280x720 surface. Under the NATIVE graphics
 * mode (the start command's) a SurfaceTexture's surface is not valid, so an ImageReader's stands in.
 */
@Implements(SurfaceView.class)
public class LiveSurface extends ShadowSurfaceView {
    /** Kept while its surface is in use: a collected reader releases it. */
    private ImageReader reader;
    private final Surface live = live();
    /** One holder, as a real SurfaceView has: a player detaches only from the holder it was given. */
    private SurfaceHolder holder;

    private Surface live() {
        Surface surface = new Surface(new SurfaceTexture(0));
        if (surface.isValid()) return surface;
        reader = ImageReader.newInstance(1280, 720, PixelFormat.RGBA_8888, 2);
        return reader.getSurface();
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        if (holder != null) return holder;
        SurfaceHolder fake = super.getHolder();
        holder = (SurfaceHolder) Proxy.newProxyInstance(LiveSurface.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("getSurface") ? live
                        : m.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 1280, 720) : m.invoke(fake, a));
        return holder;
    }
}
