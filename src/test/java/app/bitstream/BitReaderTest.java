/*
 * Checks BitReader across byte boundaries: it writes after a 3-bit skip, reads the bits back as
 * int and long, fails on skipping past the end, and restarts from a ParsableByteArray's position.
 */
package app.bitstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.media3.common.util.ParsableByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitReaderTest {
    @Test
    public void writesAndReadsBitsAcrossBytes() {
        BitReader bits = new BitReader(new byte[8]);
        bits.skipBits(3);
        bits.writeBits(0b10110, 5);
        bits.writeBits(0x123456, 24);
        bits.seekToBit(3);
        assertEquals(0b10110, bits.readBits(5));
        assertEquals(0x123456, bits.readBits(24));
        bits.seekToBit(0);
        // Bits 0 to 2 are zero, then come 10110 and 0x123456, then zeros; 00010110 is 0x16, so 40
        // bits read 0x16, 12, 34, 56, 00.
        assertEquals(0x1612345600L, bits.readBitsLong(40));
        assertThrows(IllegalStateException.class, () -> bits.skipBits(32));

        ParsableByteArray source = new ParsableByteArray(new byte[] {1, 2, (byte) 0xF0});
        source.setPosition(2);
        bits.resetFrom(source);
        assertEquals(0xF, bits.readBits(4));
    }
}
