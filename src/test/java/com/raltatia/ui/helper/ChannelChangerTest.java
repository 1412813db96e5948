/*
 * Checks ChannelChanger's digit entry. Each handled digit shifts the number left, the formatted
 * form pads it with dashes to four places, and the fourth digit completes the number.
 */
package com.raltatia.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChannelChangerTest {

    @Test
    public void digitsShiftLeftUntilFourThenAFifthStartsAgain() {
        ChannelChanger changer = new ChannelChanger();
        assertEquals("----", changer.getRequestedChannelNumberFormatted());
        changer.handle(1);
        changer.handle(0);
        changer.handle(5);
        assertEquals("-105", changer.getRequestedChannelNumberFormatted());
        assertEquals(105, changer.getRequestedChannelNumber());
        assertFalse(changer.isComplete());
        changer.handle(2);
        assertTrue(changer.isComplete());
        assertEquals(1052, changer.getRequestedChannelNumber());
        // After four digits the next digit starts a new number instead of shifting, so 1052
        // followed by 9 reads as 9 and not 0529.
        changer.handle(9);
        assertEquals("---9", changer.getRequestedChannelNumberFormatted());
        assertEquals(9, changer.getRequestedChannelNumber());
    }
}
