/*
 * Builds a channel number of up to four digits from single digits entered one at a time, shifting
 * earlier digits left as each new one arrives. Each position holds -1 while empty. handle fills
 * the units position first and shifts on later digits. A fifth digit clears the upper positions
 * and starts over. getRequestedChannelNumber sums the filled positions,
 * getRequestedChannelNumberFormatted shows them with dashes for gaps, and reset empties
 * everything.
 */
package com.raltatia.ui.helper;

import java.security.InvalidParameterException;

public class ChannelChanger
{
    /**
     * -1 marks a position with no digit yet. Positions fill from units upward, so a filled upper
     * position implies the lower ones are filled too.
     */
    private int thousandsDigit          = -1;
    private int hundredsDigit           = -1;
    private int tensDigit               = -1;
    private int unitsDigit              = -1;

    public ChannelChanger() { }

    /**
     * Example: entering 1, 2, 3 gives hundreds 1, tens 2 and units 3, which is value 123, shown as
     * "-123". Entering 7 after 1234 gives "---7".
     */
    public void handle(int digit)
    {
        // Values outside 0 to 9 throw, and the stored digits are left unchanged.
        if (digit < 0 || digit > 9)
            throw new InvalidParameterException("Invalid digit");

        if (unitsDigit == -1)
            unitsDigit = digit;
        else if (tensDigit == -1) {
            tensDigit = unitsDigit;
            unitsDigit = digit;
        } else if (hundredsDigit == -1) {
            hundredsDigit = tensDigit;
            tensDigit = unitsDigit;
            unitsDigit = digit;
        } else if (thousandsDigit == -1) {
            thousandsDigit = hundredsDigit;
            hundredsDigit = tensDigit;
            tensDigit = unitsDigit;
            unitsDigit = digit;
        } else {
            //reset
            thousandsDigit = -1;
            hundredsDigit  = -1;
            tensDigit      = -1;
            unitsDigit     = digit;
        }
    }

    public void reset()
    {
        thousandsDigit = -1;
        hundredsDigit  = -1;
        tensDigit      = -1;
        unitsDigit     = -1;
    }

    /**
     * True only after four digits. The fifth digit resets the upper positions, so this is false
     * again.
     */
    public boolean isComplete()
    {
        return thousandsDigit != -1 && hundredsDigit != -1 && tensDigit != -1 && unitsDigit != -1;
    }

    /**
     * Empty positions (-1) and zeros add nothing. Entering 0, 4, 2 gives 42, and no digits at all
     * gives 0.
     */
    public int getRequestedChannelNumber()
    {
        int result = 0;

        if (thousandsDigit > 0)
            result += thousandsDigit * 1000;

        if (hundredsDigit > 0)
            result += hundredsDigit * 100;

        if (tensDigit > 0)
            result += tensDigit * 10;

        if (unitsDigit > 0)
            result += unitsDigit;

        return result;
    }

    /**
     * Always four characters, one per position from thousands to units. After entering 4 and 2 the
     * result is "--42".
     */
    public String getRequestedChannelNumberFormatted()
    {
        String result = "";

        if (thousandsDigit > -1)
            result += String.valueOf(thousandsDigit);
        else
            result += "-";
        if (hundredsDigit > -1)
            result += String.valueOf(hundredsDigit);
        else
            result += "-";
        if (tensDigit > -1)
            result += String.valueOf(tensDigit);
        else
            result += "-";
        if (unitsDigit > -1)
            result += String.valueOf(unitsDigit);
        else
            result += "-";

        return result;
    }
}
