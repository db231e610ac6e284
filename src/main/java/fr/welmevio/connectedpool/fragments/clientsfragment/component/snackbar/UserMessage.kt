/*
 * Represents text for the user as either a literal string or a string resource id with format
 * arguments.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar

import androidx.annotation.StringRes

sealed interface UserMessage {
    data class Text(val value: String) : UserMessage
    /**
     * A plain class rather than a data class, so two instances with the same id and arguments
     * compare by identity, not content.
     */
    class StringResource(@StringRes val resId: Int, vararg val formatArgs: Any) : UserMessage

    companion object {
        fun from(value: String) = Text(value)
        fun from(@StringRes resId: Int, vararg formatArgs: Any) = StringResource(resId, *formatArgs)
    }
}
