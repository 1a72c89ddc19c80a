/*
 * Tests the IMA ADPCM decoder on a hand-built three-byte input. Also tests the playback threads
 * that AdpcmSound keeps in its static players list through play, stop, a looping sound and
 * stopAll.
 */
package adapter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdpcmSoundTest {
    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
    }

    @Test
    public void decodesImaAdpcm() {
        // The first two bytes give the predictor 16 (0x10 low, 0x00 high), and 0x5D then holds the
        // nibbles 5 and 13.
        AdpcmSound.AdpcmDecoder decoder = new AdpcmSound.AdpcmDecoder(new byte[] {0x10, 0x00, 0x5D}, false);
        assertEquals(16, decoder.predicted);
        byte[] out = new byte[8];
        decoder.decode(out);
        // nibble 5 at step 7: +8 and index 4; nibble 13 (D) at step 11: -(1+2+11) = -14
        assertEquals(24, out[0]);
        // Samples are 16-bit, so out[0] and out[2] are the low bytes of the first two samples: 16
        // + 8 = 24, then 24 - 14 = 10.
        assertEquals(10, out[2]);
        assertFalse(decoder.hasMore());
        // One input byte yields only two samples, so the third sample stays 0.
        assertEquals(0, out[4]);
    }

    @Test
    public void playsStopsAndStopsAll() throws Exception {
        try {
            AdpcmSound.create(8000, new byte[4], false);
            fail();
        } catch (RuntimeException expected) {
        }
        final AdpcmSound sound = AdpcmSound.create(22050, new byte[40000], true);
        sound.play();
        waitFor(sound::isPlaying);
        assertTrue(sound.isPlaying());
        sound.setVolume(50);
        AdpcmSound.PlaybackThread player = null;
        for (AdpcmSound.PlaybackThread p : AdpcmSound.players)
            if (p.getSound() == sound)
                player = p;
        // The volume does not take effect at once; the player holds it in pendingVolume, where 50
        // becomes 0.50005.
        assertEquals(0.50005f, player.pendingVolume, 1e-6);

        sound.stop();
        assertTrue(sound.isStopped());
        // stop pauses the player but keeps the sound attached, so the next play finds it again.
        assertTrue(player.paused);
        assertSame(sound, player.getSound());

        sound.play();
        waitFor(sound::isPlaying);
        assertTrue(sound.isPlaying());

        // Each input byte decodes to two 16-bit samples, four bytes of output. Two header bytes
        // plus a quarter of buffer22k's length therefore makes the data end exactly at a buffer
        // boundary, and the loop must keep playing past it.
        AdpcmSound loop = AdpcmSound.create(22050, new byte[2 + player.buffer22k.length / 4], true); // input ends with a buffer
        loop.play();
        Thread.sleep(300);
        assertTrue(loop.isPlaying());

        AdpcmSound.dispose(sound);
        AdpcmSound.stopAll();
        // stopAll has to end every player thread, not just pause it.
        for (AdpcmSound.PlaybackThread p : AdpcmSound.players)
            assertFalse(p.thread.isAlive());
    }
}
