/*
 * Walks a byte array bit by bit, most significant bit first, using a shared cursor made of a byte
 * index plus a bit offset from 0 to 7 inside that byte, bounded by a limit byte count. Single-bit
 * reads, reads of up to 32 or 64 bits, unaligned bit runs, aligned copies, strings and writeBits
 * all advance that same cursor. Most of the methods that move the cursor finish with checkState,
 * so going past the limit trips an assertion. Aligned-only calls require a bit offset of 0, and
 * setBuffer, reset and resetFrom swap in a new array and rewind the cursor.
 */
package app.bitstream;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

import java.nio.charset.Charset;

/**
 * Reads and writes individual bits of a byte array.
 */
public final class BitReader {

    public byte[] buffer;
    /**
     * Offset of the next bit inside buffer[bytePosition], from 0 to 7, where 0 means the cursor is
     * byte-aligned.
     */
    private int bitPosition;
    private int bytePosition;
    /**
     * Number of usable bytes, which can be smaller than buffer.length.
     */
    private int limit;

    public BitReader() {
        this.buffer = Util.EMPTY_BYTE_ARRAY;
    }

    public BitReader(byte[] buffer) {
        this(buffer, buffer.length);
    }

    public BitReader(byte[] buffer, int limit) {
        this.buffer = buffer;
        this.limit = limit;
    }

    // The position may sit exactly at the limit only when byte-aligned.
    private void checkState() {
        boolean valid = bytePosition >= 0
                && (bytePosition < limit || (bytePosition == limit && bitPosition == 0));
        Assertions.checkState(valid);
    }

    public int bitsLeft() {
        // For example, limit 4 with the cursor at byte 1, bit 3 gives 3*8-3 = 21 bits left.
        return (limit - bytePosition) * 8 - bitPosition;
    }

    public void alignToByte() {
        if (bitPosition == 0) {
            return;
        }
        bitPosition = 0;
        bytePosition++;
        checkState();
    }

    public int getBytePosition() {
        Assertions.checkState(bitPosition == 0);
        return bytePosition;
    }

    public int getBitPosition() {
        return bytePosition * 8 + bitPosition;
    }

    public void writeBits(int bits, int n) {
        int value = bits;
        // Clears the bits above n; at n 32 Java would reduce 1<<32 to 1<<0, so the mask is
        // skipped.
        if (n < 32) {
            value = value & ((1 << n) - 1);
        }
        int firstByteRemainder = Math.min(8 - bitPosition, n);
        int shift = (8 - bitPosition) - firstByteRemainder;
        // Keep the bits before the write position and after the written range.
        int mask = (65280 >> bitPosition) | ((1 << shift) - 1);
        buffer[bytePosition] = (byte) (mask & buffer[bytePosition]);
        int remaining = n - firstByteRemainder;
        buffer[bytePosition] = (byte) ((value >>> remaining) << shift | buffer[bytePosition]);
        int nextByte = bytePosition + 1;
        // Middle bytes are overwritten in full, and the cast keeps the 8 bits just above the
        // remaining count.
        while (remaining > 8) {
            buffer[nextByte] = (byte) (value >>> (remaining - 8));
            remaining -= 8;
            nextByte++;
        }
        int shift2 = 8 - remaining;
        // The last remaining bits go at the top of the next byte, and its low 8-remaining bits are
        // kept; when remaining is 0, that byte keeps its value.
        buffer[nextByte] = (byte) (((value & ((1 << remaining) - 1)) << shift2) | (buffer[nextByte] & ((1 << shift2) - 1)));

        skipBits(n);

        checkState();
    }

    public boolean readBit() {
        boolean returnValue = (buffer[bytePosition] & (128 >> bitPosition)) != 0;
        advanceBit();
        return returnValue;
    }

    public int readBits(int n) {
        if (n == 0) {
            return 0;
        }
        int returnValue = 0;
        // For example, at bit offset 4 with n 6, the offset becomes 10, the loop takes byte0<<2,
        // then byte1>>6 adds its top 2 bits, and the mask keeps 6 bits.
        bitPosition += n;
        while (bitPosition > 8) {
            bitPosition -= 8;
            returnValue |= (buffer[bytePosition++] & 0xFF) << bitPosition;
        }
        returnValue |= (buffer[bytePosition] & 0xFF) >> (8 - bitPosition);
        int mask = -1 >>> (32 - n);
        returnValue &= mask;
        // When a read ends exactly on a byte boundary, the cursor moves to the next byte at offset
        // 0.
        if (bitPosition == 8) {
            bitPosition = 0;
            bytePosition++;
        }
        checkState();
        return returnValue;
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        // length counts bits, so whole bytes are copied first and then the length & 7 leftover
        // bits.
        int copyLength = (length >> 3) + offset;
        for (int i = offset; i < copyLength; i++) {
            // Each output byte joins the current byte's bits after the offset with the top bits of
            // the next byte.
            buffer[i] = (byte) (this.buffer[bytePosition++] << bitPosition);
            buffer[i] = (byte) (buffer[i] | ((this.buffer[bytePosition] & 0xFF) >> (8 - bitPosition)));
        }
        int leftOver = length & 7;
        if (leftOver == 0) {
            return;
        }
        // Leftover bits fill the top of the destination byte, and its low 8-leftover bits are
        // kept.
        buffer[copyLength] = (byte) (buffer[copyLength] & (255 >> leftOver));
        if (bitPosition + leftOver > 8) {
            buffer[copyLength] = (byte) (buffer[copyLength] | (((this.buffer[bytePosition++] & 0xFF) << bitPosition) & 0xFF));
            bitPosition -= 8;
        }
        bitPosition += leftOver;
        buffer[copyLength] = (byte) (buffer[copyLength] | ((byte) (((this.buffer[bytePosition] & 0xFF) >> 8 - bitPosition) << (8 - leftOver))));
        if (bitPosition == 8) {
            bitPosition = 0;
            bytePosition++;
        }
        checkState();
    }

    public long readBitsLong(int n) {
        if (n <= 32) {
            return Util.toUnsignedLong(readBits(n));
        }
        // The high n-32 bits are read first and then the low 32, which matches the
        // most-significant-first order.
        return Util.toLong(readBits(n - 32), readBits(32));
    }

    public void readAlignedBytes(byte[] buffer, int offset, int length) {
        Assertions.checkState(bitPosition == 0);
        System.arraycopy(this.buffer, bytePosition, buffer, offset, length);
        bytePosition += length;
        checkState();
    }

    public String readString(int length, Charset charset) {
        byte[] stringBytes = new byte[length];
        readAlignedBytes(stringBytes, 0, length);
        return new String(stringBytes, charset);
    }

    public void resetFrom(ParsableByteArray source) {
        setBuffer(source.getData(), source.limit());
        // ParsableByteArray positions count bytes, so the position is multiplied by 8 to get a bit
        // index.
        seekToBit(source.getPosition() * 8);
    }

    public void reset(byte[] data) {
        setBuffer(data, data.length);
    }

    public void setBuffer(byte[] buffer, int limit) {
        this.buffer = buffer;
        this.bytePosition = 0;
        this.bitPosition = 0;
        this.limit = limit;
    }

    public void seekToBit(int position) {
        this.bytePosition = position / 8;
        // For example, 19 gives byte 2, bit 3.
        this.bitPosition = position - (this.bytePosition * 8);
        checkState();
    }

    public void advanceBit() {
        bitPosition++;
        if (bitPosition == 8) {
            bitPosition = 0;
            bytePosition++;
        }
        checkState();
    }

    public void skipBits(int n) {
        int skipBytes = n / 8;
        bytePosition += skipBytes;
        // For example, starting at bit 6 with n 13, one byte is skipped plus 5 bits, giving offset
        // 11, which carries over to the next byte at bit 3.
        bitPosition += n - (skipBytes * 8);
        if (bitPosition > 7) {
            bytePosition++;
            bitPosition -= 8;
        }
        checkState();
    }

    public void skipBytes(int bytes) {
        Assertions.checkState(bitPosition == 0);
        bytePosition += bytes;
        checkState();
    }
}
