package app.random2;

/**
 * A source of random ints: masked bits, any int, an int below a bound, an int in a range.
 */
public abstract class RandomSource {

    /**
     * Returns an int whose low bitCount bits are random and the rest zero.
     */
    public abstract int nextMaskedInt(int bitCount);

    /**
     * May return any int, negative ones included, unlike the masked and bounded variants.
     */
    public abstract int nextInt();

    /**
     * Returns an int from 0 to bound - 1.
     */
    public abstract int nextBoundedInt(int bound);

    /**
     * Returns an int from from to until - 1.
     */
    public abstract int nextIntInRange(int from, int until);
}
