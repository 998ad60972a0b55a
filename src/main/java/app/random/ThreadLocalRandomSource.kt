package app.random

import random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * [RandomSource] backed by the calling thread's [ThreadLocalRandom].
 */
class ThreadLocalRandomSource : RandomSource() {

    /**
     * The upper bound is exclusive, and ThreadLocalRandom throws IllegalArgumentException unless
     * from is less than until.
     */
    override fun nextIntInRange(from: Int, until: Int): Int =
        ThreadLocalRandom.current().nextInt(from, until)

    /**
     * Each read returns the calling thread's own generator, so the result should not be handed to
     * another thread.
     */
    override val current: Random
        get() = ThreadLocalRandom.current()
}
