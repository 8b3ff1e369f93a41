package com.belrazo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogTest {

    @Test
    public void fillsPlaceholdersInOrderAndKeepsTheRest() {
        assertEquals("user=u1, code=404", Log.format("user={}, code={}", "u1", 404));
        assertEquals("a=1, b={}", Log.format("a={}, b={}", 1));
        assertEquals("no args {}", Log.format("no args {}"));
        assertEquals("null", Log.format(null));
    }
}
