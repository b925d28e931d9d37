/*
 * Stand-in for the display. Under Robolectric nothing is drawn and a TextureView never gets its
 * surface ("TextureView is not supported in Robolectric"), so the views that rely on the display
 * never start: show() lays the activity's views out at the display size, draws them once into a
 * bitmap (so that reticles compute their active region), and hands each TextureView's listener a
 * SurfaceTexture, as a hardware-accelerated window would.
 */
package com.talretor.onyxcamera.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

public class DisplayHost {

    public static void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        root.draw(new Canvas(Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)));
        showSurfaces(root);
    }

    private static void showSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            if (textureView.getSurfaceTextureListener() != null && !textureView.isAvailable()) {
                SurfaceTexture surface = new SurfaceTexture(0);
                textureView.setSurfaceTexture(surface);
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface,
                        textureView.getWidth(), textureView.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
