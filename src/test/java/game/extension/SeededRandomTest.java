/*
 * Checks SeededRandom's main against a recomputation of its fixed-seed sequence, and checks that a
 * range whose minimum exceeds its maximum is rejected.
 */
package game.extension;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class SeededRandomTest {
    @Test
    public void mainPrintsTenNumbersFromItsSeed() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            SeededRandom.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Eleven lines are expected: the randomseed: header and ten lines of the form index:value.
        String[] lines = out.toString("UTF-8").split("\n");
        assertEquals(11, lines.length);
        assertTrue(lines[0].startsWith("randomseed:"));
        long seed = 1560906532L;
        for (int i = 0; i < 10; i++) {
            // A linear congruential step kept to 31 bits, then scaled: a state of 0 gives 1 and
            // 0x3fffffff gives 50, so values run from 1 to about 100.
            seed = (seed * 214013L + 2531011L) & 0x7fffffff;
            assertEquals(i + ":" + (int) (seed * 100 / 0x7fffffffL + 1), lines[i + 1].trim());
        }
    }

    @Test(expected = RuntimeException.class)
    public void invalidRangeThrows() {
        // A minimum of 5 above a maximum of 2 must throw.
        new SeededRandom(1).nextIntInRange(5, 2);
    }
}
