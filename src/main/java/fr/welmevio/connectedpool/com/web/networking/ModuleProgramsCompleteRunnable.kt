/*
 * Resumes the add-module coroutine with success once the module programs have been fetched.
 */
package fr.welmevio.connectedpool.com.web.networking

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ModuleProgramsCompleteRunnable(
    private val continuation: Continuation<Result<Unit>>
): Runnable {
    override fun run() {
        continuation.resume(Result.success(Unit))
    }
}
