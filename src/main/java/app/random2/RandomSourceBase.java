package app.random2;

import java.util.Random;

/**
 * All three draws come from the one Random given by getRandom().
 */
public abstract class RandomSourceBase extends RandomSource {
    @Override
    public int nextMaskedInt(int m) {
        return RandomBits.takeUpperBits(getRandom().nextInt(), m);
    }

    @Override
    public int nextInt2() {
        return getRandom().nextInt();
    }
    @Override
    public int nextBoundedInt(int n) {
        // Random.nextInt(n) requires n > 0 and returns 0 to n - 1.
        return getRandom().nextInt(n);
    }

    public abstract Random getRandom();
}
