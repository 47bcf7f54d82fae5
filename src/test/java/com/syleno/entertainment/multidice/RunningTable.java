package com.syleno.entertainment.multidice;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * MultiDiceActivity started by Robolectric from the manifest, with the table's surface created as
 * the host would, which starts CanvasThread.
 */
final class RunningTable {
    final ActivityController<MultiDiceActivity> controller;
    final MultiDiceActivity activity;
    final CanvasView canvas;
    private final FakeSurfaceHolder holder;

    RunningTable() {
        controller = Robolectric.buildActivity(MultiDiceActivity.class).setup();
        activity = controller.get();
        canvas = activity.findViewById(R.id.canvas);
        holder = shadowOf(canvas).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, canvas.getWidth(), canvas.getHeight());
    }

    /** Draws one frame as CanvasThread does and records what was drawn. */
    Frame draw() {
        Frame frame = new Frame(canvas.getWidth(), canvas.getHeight());
        canvas.onDraw(frame);
        return frame;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void close() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        controller.pause().stop().destroy();
    }

    static final class Drawn {
        final Bitmap bitmap;
        final float x, y;

        Drawn(Bitmap bitmap, float x, float y) {
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
        }
    }

    /** A canvas that keeps the bitmaps and text drawn on it, in order. */
    static final class Frame extends Canvas {
        Bitmap background;
        final List<Drawn> dice = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        Frame(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, android.graphics.Rect src, android.graphics.Rect dst, Paint paint) {
            background = bitmap;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            dice.add(new Drawn(bitmap, left, top));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        int total() {
            return Integer.parseInt(texts.get(texts.size() - 1));
        }
    }
}
