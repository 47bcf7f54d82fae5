/*
 * Exercises single D6 dice built outside any table: clamping to the table's sides, pushing on
 * collision, and the frame sequence of a spin. d6At sets the position directly, so each case
 * starts from known coordinates.
 */
package com.syleno.entertainment.multidice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiceTest {
    private static Dice d6At(int x, int y) {
        Dice die = Dice.createD6(RuntimeEnvironment.getApplication());
        die.m_X = x;
        die.m_Y = y;
        return die;
    }

    @Test
    public void resolveSidesKeepsThePaddedBoxOnTheTableAndFlagsTheEdge() {
        Dice die = d6At(-20, 500);
        // Both coordinates lie outside the 320 by 410 table. x is clamped to the left limit -4,
        // and y to 410 - 48 + 4 = 366, with both edge flags set.
        die.resolveSides(320, 410);
        assertEquals(-4, die.m_X);
        assertEquals(410 - 48 + 4, die.m_Y);
        assertTrue(die.m_isAtEdgeX && die.m_isAtEdgeY);

        die.m_X = 400;
        die.m_Y = -30;
        die.resolveSides(320, 410);
        // Past the right and top sides the limits are 276 and -4.
        assertEquals(320 - 48 + 4, die.m_X);
        assertEquals(-4, die.m_Y);

        die.m_X = 100;
        die.m_Y = 100;
        die.resolveSides(320, 410);
        assertEquals(100, die.m_X);
        assertEquals(100, die.m_Y);
        // Inside the table nothing moves, and the flags set by the earlier calls are cleared.
        assertFalse(die.m_isAtEdgeX || die.m_isAtEdgeY);
    }

    @Test
    public void resolveCollisionPushesTheOtherDieOrMovesAwayFromOneAtTheEdge() {
        Dice still = d6At(100, 100);
        Dice pushed = d6At(120, 130);
        // Neither die is at an edge, so the caller stays put. The other die is shifted on both
        // axes until its padded top-left corner meets the caller's padded bottom-right corner.
        still.resolveCollision(pushed);
        assertEquals(100, still.m_X);
        assertEquals(still.getPaddedX2(), pushed.getPaddedX1());
        assertEquals(still.getPaddedY2(), pushed.getPaddedY1());

        Dice held = d6At(120, 100);
        held.m_isAtEdgeX = true;
        Dice mover = d6At(100, 100);
        // When the other die is held at the x edge it is not moved. The caller backs off until it
        // just touches that die and takes on the edge flag.
        mover.resolveCollision(held);
        assertEquals(120, held.m_X);
        assertEquals(held.getPaddedX1(), mover.getPaddedX2());
        assertTrue(mover.m_isAtEdgeX);
    }

    @Test
    public void aSpinningDieCyclesItsFramesAndShowsASideBetweenLoops() {
        Dice die = d6At(0, 0);
        die.startAnim();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            shown.add(RunningTable.name(die.getCurrentFrame()));
            // Each step advances time by one ANIM_DELAY, giving six animation frames, then one
            // side image, then the loop starting again at the first frame.
            die.updateTimers(Dice.ANIM_DELAY);
        }
        assertEquals(Arrays.asList("mdd6_a1", "mdd6_a2", "mdd6_a3", "mdd6_a4", "mdd6_a5", "mdd6_a6"),
                shown.subList(0, 6));
        assertTrue(shown.get(6), shown.get(6).matches("mdd6_[1-6]"));
        assertEquals("mdd6_a1", shown.get(7));

        die.stopAnim();
        // Stopping leaves the side image that matches getFacingSide.
        assertTrue(RunningTable.name(die.getCurrentFrame()).matches("mdd6_[1-6]"));
        assertEquals(RunningTable.name(die.getCurrentFrame()), "mdd6_" + die.getFacingSide());
    }
}
