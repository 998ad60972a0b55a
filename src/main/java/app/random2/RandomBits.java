package app.random2;

final class RandomBits {

    private RandomBits() {
    }

    /**
     * The upper bitCount bits of value moved down to the low end; 0 for a bitCount of 0.
     */
    static int takeUpperBits(int value, int bitCount) {
        // The mask is 0 for a bitCount of 0, since value >>> 32 gives value unchanged.
        return (value >>> (32 - bitCount)) & (-bitCount >> 31);
    }
}
