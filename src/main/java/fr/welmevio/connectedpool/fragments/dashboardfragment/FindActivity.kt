package fr.welmevio.connectedpool.fragments.dashboardfragment

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The activity behind a context, unwrapping ContextWrappers (a Compose context is often one);
 * null when there is none.
 */
internal fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
