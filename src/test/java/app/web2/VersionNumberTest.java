/*
 * Tests VersionNumber's parsing and ordering: parts compare as numbers, a shorter version compares
 * as if padded with zeros, null sorts below any version, and a null string or an empty part is
 * refused.
 */
package app.web2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionNumberTest {

    @Test
    public void comparesNumericallyAndPadsMissingParts() {
        // Compared as strings, 1.10 would sort before 1.6. Compared numerically, the second part
        // 10 beats 6.
        assertTrue(new VersionNumber("1.10").compareTo(new VersionNumber("1.6")) > 0);
        // 2.1 pads to 2.1.0, and the second parts 0 and 1 decide the order before the third part
        // is reached.
        assertTrue(new VersionNumber("2.0.1").compareTo(new VersionNumber("2.1")) < 0);
        assertEquals(new VersionNumber("1.0"), new VersionNumber("1"));
        // Comparing with null gives 1, so any version sorts above null.
        assertEquals(1, new VersionNumber("1").compareTo(null));
    }

    @Test
    public void refusesMalformedVersions() {
        assertThrows(IllegalArgumentException.class, () -> new VersionNumber(null));
        assertThrows(IllegalArgumentException.class, () -> new VersionNumber("1..2"));
    }
}
