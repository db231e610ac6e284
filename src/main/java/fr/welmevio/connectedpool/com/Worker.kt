package fr.welmevio.connectedpool.com

import java.util.concurrent.CountDownLatch

/**
 * Waits on the latch, then runs the runnable on the thread that runs this worker. An interrupted
 * wait runs nothing.
 */
class Worker(private val latch: CountDownLatch, private val runnable: Runnable) : Runnable {
    override fun run() {
        try {
            latch.await()
        } catch (e: InterruptedException) {
            return
        }
        runnable.run()
    }
}
