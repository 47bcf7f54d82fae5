package com.syleno.entertainment.multidice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        assertNotNull(frame.background);
        assertEquals(1, frame.dice.size());
        assertEquals(48, frame.dice.get(0).bitmap.getWidth());
        int total = frame.total();
        assertTrue("D6 shows " + total, total >= 1 && total <= 6);
        table.close();
    }
}
