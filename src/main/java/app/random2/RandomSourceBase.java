/*
 * Implements the RandomSource draws by delegating each one to the java.util.Random returned by the
 * subclass.
 */
package app.random2;

import java.util.Random;

public abstract class RandomSourceBase extends RandomSource {
    @Override
    public int nextMaskedInt(int bitCount) {
        // Draws a full 32-bit int and passes it to RandomBits.takeUpperBits with the requested bit
        // count.
        return RandomBits.takeUpperBits(getRandom().nextInt(), bitCount);
    }

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }
    @Override
    public int nextBoundedInt(int bound) {
        // Random.nextInt(bound) requires bound > 0 and returns 0 to bound - 1.
        return getRandom().nextInt(bound);
    }

    /**
     * Called on every draw, so each call must return a ready generator.
     */
    public abstract Random getRandom();
}
