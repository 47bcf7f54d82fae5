/*
 * Covers the table's buttons and gestures: adding dice through the picker dialog up to the limit,
 * removing the tapped die, rolling with sound, and switching backgrounds by vertical swipes. Tests
 * that place dice hold the surface holder's lock, which keeps CanvasThread waiting at its next
 * draw. That way the positions set by place and the frames the test draws are not disturbed. Dice
 * are read back through draw, whose list keeps drawing order, so later-added dice come last and
 * sit on top.
 */
package com.syleno.entertainment.multidice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import java.util.ArrayList;
import java.util.Arrays;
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
public class TableJobsTest {
    private RunningTable table;

    @Before
    public void open() {
        table = new RunningTable();
    }

    @After
    public void close() {
        table.close();
    }

    /** Places the dice while CanvasThread waits at its next draw, so that it moves none of them. */
    private void place(int... xy) throws Exception {
        Dice[] dice = table.dice();
        // The sleep lets CanvasThread reach its wait on the lock the caller holds. Without it the
        // thread could still be moving dice while they are placed.
        Thread.sleep(20);
        // Values are taken as x, y pairs for the dice in drawing order, and a trailing odd value
        // is ignored.
        for (int i = 0; i < xy.length / 2; i++) {
            dice[i].m_X = xy[2 * i];
            dice[i].m_Y = xy[2 * i + 1];
        }
    }

    @Test
    public void addsTheDiePickedInTheDialog() {
        table.press("Add");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListAdapter rows = dialog.getListView().getAdapter();
        // One expected icon per row, each showing that die's highest face.
        int[] images = {R.drawable.mdd4_4, R.drawable.mdd6_6, R.drawable.mdd8_8,
                R.drawable.mdd10_10, R.drawable.mdd12_12, R.drawable.mdd20_20};
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            items.add(rows.getItem(i));
            View row = rows.getView(i, null, dialog.getListView());
            ImageView image = row.findViewById(R.id.image);
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList("D4", "D6", "D8", "D10", "D12", "D20"), items);

        // Row 5 is D20, which is drawn with a two-digit side image such as mdd20_07.
        shadowOf(dialog).clickOnItem(5);
        table.idle();
        assertFalse(dialog.isShowing());
        List<String> names = table.draw().dice;
        assertEquals(2, names.size());
        assertTrue(names.get(1), names.get(1).matches("mdd20_\\d\\d"));
    }

    @Test
    public void aFullTableTakesNoMoreDice() {
        // The drawn counts after each step show which calls landed, and after the last D4 the
        // table holds 10 dice.
        for (int i = 2; i < table.activity.getResources().getInteger(R.integer.max_dice); i++) {
            table.canvas.addDice(Dice.D4);
        }
        table.canvas.addDice(7);
        assertEquals(9, table.draw().dice.size());
        table.canvas.addDice(Dice.D4);
        table.canvas.addDice(Dice.D4);
        assertEquals(10, table.draw().dice.size());

        table.press("Add");
        // A full table answers Add with a toast and opens no picker.
        assertEquals(table.text(R.string.add_msgFull), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void removesTheTappedDieOnTop() throws Exception {
        table.canvas.addDice(Dice.D20);
        synchronized (table.holder) {
            // Both dice share one spot, and the D20, drawn last, is on top. A tap inside both
            // removes only the D20, so the D6 remains.
            place(100, 100, 100, 100);
            table.press("Del");
            assertEquals(table.text(R.string.del_msg), ShadowToast.getTextOfLatestToast());
            table.tap(124, 124);
            List<String> names = table.draw().dice;
            assertEquals(1, names.size());
            assertTrue(names.get(0), names.get(0).startsWith("mdd6_"));
        }
    }

    @Test
    public void removingKeepsOrderAndEndsWithTheNextTap() throws Exception {
        table.canvas.addDice(Dice.D4);
        table.canvas.addDice(Dice.D8);
        table.canvas.addDice(Dice.D12);
        synchronized (table.holder) {
            // The dice sit at (10,10), (100,10), (200,10) and (10,100) in drawing order.
            place(10, 10, 100, 10, 200, 10, 10, 100);
            List<String> names = table.draw().dice;

            table.press("Del");
            // A tap at (150,300) hits no die and ends removal mode, so the following tap on the
            // second die removes nothing.
            table.tap(150, 300);
            table.tap(124, 34);
            assertEquals(names, table.draw().dice);

            table.press("Del");
            // In removal mode the same tap removes the second die, and the others keep their
            // order.
            table.tap(124, 34);
            assertEquals(Arrays.asList(names.get(0), names.get(2), names.get(3)), table.draw().dice);

            for (int[] at : new int[][] {{34, 34}, {224, 34}, {34, 124}}) {
                table.press("Del");
                table.tap(at[0], at[1]);
            }
            assertEquals(0, table.draw().dice.size());
            // With no dice left, the total drawn is 0.
            assertEquals(0, table.draw().total());

            table.press("Del");
            // Del on an empty table only shows a toast and does not enter removal mode, so tapping
            // a newly added die leaves it in place.
            assertEquals(table.text(R.string.del_msgEmpty), ShadowToast.getTextOfLatestToast());
            table.canvas.addDice(Dice.D6);
            place(100, 100);
            table.tap(124, 124);
            assertEquals(1, table.draw().dice.size());
        }
    }

    @Test
    public void rollButtonSpinsTheDiceWithSoundUntilTheyStopOnFaces() throws Exception {
        List<MediaPlayer> players = table.soundPlayers();
        table.canvas.addDice(Dice.D20);
        Dice[] dice = table.dice();

        table.press("Roll");
        // Roll starts a manual roll that spins every die with one looping sound player.
        assertTrue(table.canvas.m_isManualRoll);
        assertTrue(dice[0].m_isAnimating && dice[1].m_isAnimating);
        assertEquals(1, players.size());
        ShadowMediaPlayer sound0 = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound0.getState());
        assertTrue(players.get(0).isLooping());

        // Within three seconds the sound ends, and the manual flag and both spins clear with it.
        assertTrue(RunningTable.within(() -> sound0.getState() == ShadowMediaPlayer.State.END));
        assertFalse(table.canvas.m_isManualRoll);
        assertFalse(dice[0].m_isAnimating || dice[1].m_isAnimating);
        RunningTable.Frame frame = table.draw();
        String d6 = frame.dice.get(0), d20 = frame.dice.get(1);
        assertTrue(d6, d6.matches("mdd6_[1-6]"));
        assertTrue(d20, d20.matches("mdd20_\\d\\d") && RunningTable.face(d20) >= 1 && RunningTable.face(d20) <= 20);
        // The drawn total is the sum of the faces shown.
        assertEquals(RunningTable.face(d6) + RunningTable.face(d20), frame.total());
    }

    @Test
    public void swipeUpShowsTheNextTableAndDownThePrevious() {
        // A 100-pixel swipe upward moves to the next background, and one downward moves back to
        // the previous background.
        table.swipe(160, 300, 200);
        assertEquals("mdscr_gridwhite", table.draw().background);
        table.swipe(160, 200, 300);
        assertEquals("mdscr_poker", table.draw().background);
    }

    @Test
    public void backgroundsCycleAndShortSwipesChangeNothing() {
        table.swipe(160, 200, 300);
        // Downward from poker, the first background, wraps to checker, and upward from checker
        // wraps back to poker, so the backgrounds cycle both ways.
        assertEquals("mdscr_checker", table.draw().background);
        // 40-pixel swipes in either direction leave the background unchanged.
        table.swipe(160, 300, 260);
        table.swipe(160, 200, 240);
        assertEquals("mdscr_checker", table.draw().background);
        table.swipe(160, 300, 200);
        assertEquals("mdscr_poker", table.draw().background);
    }
}
