/*
 * Checks that FormatUtils.safeParseInt ignores surrounding spaces and returns the given default
 * for text that is not a number.
 */
package com.ObviMex.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FormatUtilsTest {
    @Test
    public void safeParseInt() {
        assertEquals(42, FormatUtils.safeParseInt(" 42 ", 0));
        // "4x2" does not parse, so the default 7 comes back.
        assertEquals(7, FormatUtils.safeParseInt("4x2", 7));
    }
}
