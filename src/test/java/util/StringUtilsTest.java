package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void checksUsedByFormsAndSearch() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));
        assertTrue(StringUtils.isBlank(" \t"));
        assertTrue(StringUtils.isEqual(null, null));
        assertFalse(StringUtils.isEqual("a", null));
        assertTrue(StringUtils.matches("Jane Doe", "doe"));
        assertFalse(StringUtils.matches(null, "doe"));
        assertEquals("a, b", StringUtils.join(Arrays.asList("a", "b"), ", "));
        assertTrue(StringUtils.hasExtension("report.pdf"));
        assertFalse(StringUtils.hasExtension("report"));
    }
}
