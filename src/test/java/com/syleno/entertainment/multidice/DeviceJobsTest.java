/*
 * Drives a running table through accelerometer readings, sensor registration across pause and
 * resume, and the Help and Mail dialogs, checking the first die's motion and the roll sound. Each
 * test builds a fresh RunningTable in open and destroys its surface and activity in close, so
 * CanvasThread does not carry over between tests. The helpers slides and staysStill check whether
 * sensor readings currently reach the dice. A gentle reading must move the die within three
 * seconds. A strong reading, which would otherwise start a spin, must leave the die unmoved and
 * not animating.
 */
package com.syleno.entertainment.multidice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private RunningTable table;
    private Dice die;

    @Before
    public void open() throws Exception {
        table = new RunningTable();
        die = table.dice()[0];
    }

    @After
    public void close() {
        table.close();
    }

    /** Tilts the device gently away from the die's nearest side edge: does the die slide? */
    private boolean slides() throws InterruptedException {
        int x = die.m_X;
        // A negative x reading slides the die toward larger x, as the tilt test's move to the
        // right bound shows. A die left of 136 is pushed right and any other die is pushed left,
        // so either way it has room to move.
        table.tilt(x < 136 ? -2f : 2f, 0f);
        boolean moved = RunningTable.within(() -> die.m_X != x);
        // Levelling the table again keeps the next check from starting with the die still sliding.
        table.tilt(0f, 0f);
        return moved;
    }

    private boolean staysStill() throws InterruptedException {
        int x = die.m_X;
        // A reading of 5 is strong enough to spin a die, as the shake test shows, so a reading
        // that got through would set m_isAnimating even for a die already against an edge.
        table.tilt(x < 136 ? -5f : 5f, 0f);
        // The sleep gives CanvasThread time to act on the reading before the position is compared.
        Thread.sleep(100);
        return die.m_X == x && !die.m_isAnimating;
    }

    @Test
    public void tiltSlidesTheDiceAndASmallTiltIsIgnored() throws Exception {
        // With friction raised to 1.5, readings of 0.45 on both axes leave the die exactly where
        // it was after 100 ms.
        die.m_friction = 1.5f;
        int x = die.m_X, y = die.m_Y;
        table.tilt(-0.45f, 0.45f);
        Thread.sleep(100);
        assertEquals(x, die.m_X);
        assertEquals(y, die.m_Y);

        table.tilt(-2f, 0f);
        // A -2 reading slides the die right until it stops at 320 - 48 + 4 = 276, the right limit
        // resolveSides enforces, with the x edge flagged.
        assertTrue(RunningTable.within(() -> die.m_X == 320 - 48 + 4));
        assertTrue(die.m_isAtEdgeX);
    }

    @Test
    public void shakingSpinsTheDiceWithSoundAndACalmReadingStopsThem() throws Exception {
        List<MediaPlayer> players = table.soundPlayers();
        // Holding the holder's lock keeps CanvasThread waiting at its next draw, so the spin state
        // set by the reading is checked before the thread can advance it. The short sleep lets the
        // thread reach that wait.
        synchronized (table.holder) {
            Thread.sleep(20);
            table.tilt(die.m_X < 136 ? -5f : 5f, 0f);
            assertTrue(die.m_isAnimating);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        // A -1 reading counts as calm, and the spin stops at once inside the sensor callback. The
        // sound reaches END only later, so its state is polled.
        table.tilt(-1f, 0f);
        assertFalse(die.m_isAnimating);
        assertTrue(RunningTable.within(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END));
        // The stopped die is drawn with a side image, not an animation frame.
        String face = table.draw().dice.get(0);
        assertTrue(face, face.matches("mdd6_[1-6]"));
    }

    @Test
    public void sensorEventsWaitWhileADialogIsOpenOrADieIsPicked() throws Exception {
        // Help and Add each open a dialog that blocks sensor input until it is cancelled and the
        // main looper has run.
        table.press("Help");
        assertTrue(staysStill());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        table.idle();
        assertTrue(slides());

        table.press("Add");
        assertTrue(staysStill());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        table.idle();
        assertTrue(slides());

        // Del enters removal mode, which also blocks sensor input. A tap on the far side of the
        // table, away from the die, hits nothing and ends the mode.
        table.press("Del");
        assertTrue(staysStill());
        table.tap(die.m_X < 136 ? 300 : 10, 5);
        assertTrue(slides());
    }

    @Test
    public void pauseUnregistersTheSensorListenerAndResumeRegistersIt() {
        SensorManager sensors = (SensorManager) table.activity.getSystemService(Context.SENSOR_SERVICE);
        // Setup registers exactly one listener, pause removes it, and resume brings back one, not
        // two.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        table.controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        table.controller.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void helpShowsHowToPlayAndCloses() throws Exception {
        table.press("Help");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(table.text(R.string.help_title), shadowOf(dialog).getTitle().toString());
        assertEquals(table.text(R.string.help_msg), shadowOf(dialog).getMessage().toString());
        // The neutral button carries the feedback dialog's negative label, and closing the dialog
        // with it must hand the sensors back to the dice.
        assertEquals(table.text(R.string.fdbk_neg), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        table.idle();
        assertFalse(dialog.isShowing());
        assertTrue(slides());
    }

    @Test
    public void feedbackSendsAMailToSupport() {
        table.press("Mail");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(table.text(R.string.fdbk_title), shadowOf(dialog).getTitle().toString());
        assertEquals(table.text(R.string.fdbk_msg), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        table.idle();
        // The positive button starts a mailto SENDTO intent with a fixed recipient and subject.
        Intent mail = shadowOf(table.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@dice-app.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Multi Dice HD Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackWithoutAMailAppSaysSoAndCloseSendsNothing() throws Exception {
        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // as happens on a device without a mail app.
        shadowOf(table.activity.getApplication()).checkActivities(true);
        table.press("Mail");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        table.idle();
        // The failure is reported by a toast, and the dialog no longer blocks the sensors.
        assertEquals(table.text(R.string.fdbk_exception), ShadowToast.getTextOfLatestToast());
        assertTrue(slides());

        table.press("Mail");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the dialog without starting any activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        table.idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(table.activity).getNextStartedActivity());
        assertTrue(slides());
    }
}
