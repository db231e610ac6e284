/*
 * Enumerates three backwash states, each carrying a fixed string key.
 */
package fr.welmevio.connectedpool.data_model.models

enum class BackwashState(val key: String)
{
    Skipped("backwashSkipped"),
    Reminder("backwashReminder"),
    Done("backwashDone")
}
