/*
 * Supplies random integers and a Random instance by delegating each call to
 * ThreadLocalRandom.current(), so every thread uses its own generator.
 */
package app.random

import app.random2.RandomSourceBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * [RandomSourceBase] backed by the calling thread's [ThreadLocalRandom].
 */
class ThreadLocalRandomSource : RandomSourceBase() {

    override fun nextIntInRange(from: Int, until: Int): Int =
        ThreadLocalRandom.current().nextInt(from, until)

    override fun getRandom(): Random = ThreadLocalRandom.current()
}
