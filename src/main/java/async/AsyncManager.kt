package async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

interface AsyncManager {
    /** Runs the block on the SDK's one worker thread, after the blocks given before it. */
    fun execute(block: () -> Unit)

    /** Runs the block on the main thread. */
    fun post(block: () -> Unit)

    /** Drops the blocks still waiting to run. */
    fun cancel()
}

class AsyncManagerImpl : AsyncManager {
    private val queue = LinkedBlockingQueue<Runnable>()
    /**
     * One core and one maximum thread over an unbounded queue run blocks strictly in order; the
     * daemon thread does not keep the process alive.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue, ThreadFactory { Thread(it, "sdk-async").apply { isDaemon = true } })

    override fun execute(block: () -> Unit) = executor.execute(Runnable(block))

    override fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Only waiting blocks are removed; a block already running finishes.
     */
    override fun cancel() = queue.clear()
}
