/*
 * Starts the activity once and checks the first drawn frame: the poker background, a single D6
 * showing a side image, and a total equal to that die's face.
 */
package com.syleno.entertainment.multidice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void opensOnATableWithOneD6AndItsTotal() {
        RunningTable table = new RunningTable();
        assertTrue(table.canvas.m_isReady);

        RunningTable.Frame frame = table.draw();
        assertEquals("mdscr_poker", frame.background);
        assertEquals(1, frame.dice.size());
        String face = frame.dice.get(0);
        assertTrue(face, face.matches("mdd6_[1-6]"));
        // total reads the last text drawn, so the sum must be the final text in the frame.
        assertEquals(RunningTable.face(face), frame.total());
        table.close();
    }
}
