package game.extension;

import static org.junit.Assert.*;

import org.junit.Test;

public class SeededRandomTest {
    @Test
    public void sameSeedGivesSameSequenceWithinRange() {
        SeededRandom a = new SeededRandom(1560906532L);
        SeededRandom b = new SeededRandom(0);
        b.setSeed(1560906532);
        for (int i = 0; i < 200; i++) {
            int v = a.nextIntInRange(3, 7);
            assertEquals(v, b.nextIntInRange(3, 7));
            assertTrue(v >= 3 && v <= 7);
            int w = a.nextIntBelow(4);
            assertEquals(w, b.nextIntBelow(4));
            assertTrue(w >= 1 && w <= 4);
            float f = a.nextFloat();
            assertEquals(f, b.nextFloat(), 0f);
            assertTrue(f >= 0f && f < 1f);
        }
        // one step of seed*214013+2531011 masked to 31 bits
        SeededRandom c = new SeededRandom(1);
        c.nextFloat();
        assertEquals(214013 + 2531011, c.getSeed());
    }

    @Test(expected = RuntimeException.class)
    public void invalidRangeThrows() {
        new SeededRandom(1).nextIntInRange(5, 2);
    }
}
