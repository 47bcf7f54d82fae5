package com.syleno.entertainment.multidice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;

/**
 * MultiDiceActivity started by Robolectric from the manifest on a device with an accelerometer,
 * with the table's surface created as the host would, which starts CanvasThread.
 */
final class RunningTable {
    final ActivityController<MultiDiceActivity> controller;
    final MultiDiceActivity activity;
    final CanvasView canvas;
    final FakeSurfaceHolder holder;
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    RunningTable() {
        Context app = RuntimeEnvironment.getApplication();
        // The sensor must exist before the activity starts, or the activity has no accelerometer
        // to listen to.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        controller = Robolectric.buildActivity(MultiDiceActivity.class).setup();
        activity = controller.get();
        canvas = activity.findViewById(R.id.canvas);
        holder = shadowOf(canvas).getFakeSurfaceHolder();
        // The fake holder makes no surface itself, so its callbacks are called by hand.
        // surfaceCreated starts CanvasThread.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reports the view's own size as the surface size.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, canvas.getWidth(), canvas.getHeight());
    }

    /** Draws one frame as CanvasThread does and records what was drawn. */
    Frame draw() {
        Frame frame = new Frame(canvas.getWidth(), canvas.getHeight());
        // Draws on the test thread while CanvasThread also runs. Callers that need a stable frame
        // hold the holder.
        canvas.onDraw(frame);
        return frame;
    }

    /** The table's dice, in drawing order. */
    Dice[] dice() throws ReflectiveOperationException {
        // m_dices is private, so it is read by reflection. The array returned is the field's own,
        // so changes to these dice change the table.
        Field field = CanvasView.class.getDeclaredField("m_dices");
        field.setAccessible(true);
        return (Dice[]) field.get(canvas);
    }

    /** Clicks the button of the row at the table's foot that shows this word. */
    void press(String word) {
        // The button row is the second child of the canvas's parent, and every child in it is
        // taken to be a Button.
        ViewGroup row = (ViewGroup) ((ViewGroup) canvas.getParent()).getChildAt(1);
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (word.contentEquals(((Button) child).getText())) {
                child.performClick();
            }
        }
        // Runs the click's posted work, such as showing a dialog or a toast.
        idle();
    }

    void tap(float x, float y) {
        // A tap is a swipe that ends where it began.
        swipe(x, y, y);
    }

    void swipe(float x, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart, each a single-pointer event.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Sends one accelerometer reading (m/s², device axes) to the registered listeners. */
    void tilt(float x, float y) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[] {x, y, MultiDiceActivity.GRAVITY})
                .setTimestamp(System.nanoTime())
                .build());
    }

    /** Registers the roll sound with Robolectric's media player; the list gets each player made. */
    List<MediaPlayer> soundPlayers() {
        // Call this before the sound's player is made. Robolectric's player needs media info for
        // its data source, here 500 ms long and ready at once, and the listener sees only players
        // created after it is set.
        String sound = "android.resource://" + activity.getPackageName() + "/" + R.raw.mdhd_diceroll;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, while CanvasThread runs, until the condition holds or three seconds have passed. */
    static boolean within(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and gives up after 3 s. false means the condition never held.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    void close() {
        // Destroys the surface first, then pauses, stops and destroys the activity, the reverse of
        // the order used to set them up.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        controller.pause().stop().destroy();
    }

    /** The resource name a bitmap was decoded from, such as mdd6_3 or mdscr_poker. */
    static String name(Bitmap bitmap) {
        // Works only for bitmaps decoded from a resource.
        return RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(bitmap).getCreatedFromResId());
    }

    /** The face a side image shows: 3 for mdd6_3, 7 for mdd20_07. */
    static int face(String name) {
        // A name without '_' makes indexOf return -1, so the whole name is parsed and
        // NumberFormatException is thrown.
        return Integer.parseInt(name.substring(name.indexOf('_') + 1));
    }

    String text(int id) {
        return activity.getString(id);
    }

    /** A canvas that keeps the names of the bitmaps and the text drawn on it, in order. */
    static final class Frame extends Canvas {
        String background;
        final List<String> dice = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        Frame(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        /**
         * A bitmap drawn into a rectangle counts as the background, with the last one winning.
         * Bitmaps drawn at a point count as dice.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            background = name(bitmap);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            dice.add(name(bitmap));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        /**
         * The total is the last text drawn. This throws if no text was drawn, but an empty table
         * still draws 0.
         */
        int total() {
            return Integer.parseInt(texts.get(texts.size() - 1));
        }
    }
}
