/*
 * Also resumes with success, so a failed program fetch does not fail the module-adding call.
 */
package fr.welmevio.connectedpool.com.web.networking

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ModuleProgramsErrorRunnable(
    private val continuation: Continuation<Result<Unit>>
): Runnable {
    override fun run() {
        continuation.resume(Result.success(Unit))
    }
}
