package fr.welmevio.connectedpool.com.web.networking

import android.os.Handler
import android.os.Looper
import kotlin.Result
import kotlin.coroutines.Continuation

/**
 * Posts the device-list update to the main looper. The continuation is then resumed on the main
 * thread, not on this one.
 */
internal class PostSynchronisationRunnable(private val continuation: Continuation<Result<Unit>>) : Runnable
{
    /**
     * run()
     * Main method that executes the post-sync process.
     */
    override fun run()
    {
        //Set a new task that changes the devices list on our main thread
        val handler = Handler(Looper.getMainLooper())
        handler.post(DeviceListSynchronisationRunnable(continuation))
    }
}
