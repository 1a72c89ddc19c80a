/*
 * Checks that PackInitializeConfig turns into an array headed "InitializeConfig" followed by name,
 * type, value triples, that it parses back to the same array, that a repeated setter replaces its
 * triple, and that an incomplete triple is rejected.
 */
package platform.sdk;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class PackInitializeConfigTest {
    @Test
    public void triplesRoundTripThroughTheArray() {
        PackInitializeConfig config = new PackInitializeConfig().setAgent("500").setChannel("7");
        config.AppWillCheckExit(true);
        config.setChannel("8");
        String[] arr = config.toArray();
        assertEquals("InitializeConfig", arr[0]);
        // 10 is 1 + 3 × 3: Channel is replaced rather than repeated, so the three settings give
        // three triples.
        assertEquals(10, arr.length);

        PackInitializeConfig back = new PackInitializeConfig().addArgsFromArray(arr);
        assertEquals(Arrays.asList(arr), Arrays.asList(back.toArray()));
        assertTrue(Arrays.asList(arr).containsAll(Arrays.asList("Channel", "Number", "8")));
        assertFalse(Arrays.asList(arr).contains("7"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void incompleteTripleThrows() {
        new PackInitializeConfig().addArgsFromArray(new String[] {"InitializeConfig", "Channel", "Number"});
    }
}
