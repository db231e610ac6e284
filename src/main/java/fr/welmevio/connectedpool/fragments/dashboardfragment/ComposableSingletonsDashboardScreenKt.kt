package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R

// START - DashboardScreen
internal object `ComposableSingletons$DashboardScreenKt` {
    /**
     * Each lambda is built once and shared. Its key must stay unique within this object, and
     * tracked = false fits because no block captures any value.
     */
    val `lambda-1`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -498571134,
        tracked = false,
        block = @Composable fun LazyItemScope.() {
            // A fixed 300 dp height gives the empty placeholder a set size as a lazy list item.
            NoPoolNotificationsPlaceHolder(
                modifier = Modifier.height(300.dp),
            )
        },
    ) as @Composable LazyItemScope.() -> Unit

    val `lambda-2`: @Composable () -> Unit = composableLambdaInstance(
        key = -1014238546,
        tracked = false,
        block = @Composable fun() {
            // The content description is a literal, not a string resource, so it is never
            // translated.
            Icon(
                contentDescription = "readTempButton",
                imageVector = Icons.Rounded.Refresh,
            )
        },
    ) as @Composable () -> Unit

    /**
     * Lambdas 3 and 4 are the edit label and icon; lambdas 5 and 6 are the delete pair.
     */
    val `lambda-3`: @Composable () -> Unit = composableLambdaInstance(
        key = -1440749922,
        tracked = false,
        block = @Composable fun() {
            Text(
                text = stringResource(
                    id = R.string.editPhoto,
                ),
            )
        },
    ) as @Composable () -> Unit

    val `lambda-4`: @Composable () -> Unit = composableLambdaInstance(
        key = -2077628933,
        tracked = false,
        block = @Composable fun() {
            Icon(
                painter = painterResource(id = R.drawable.ic_edit),
                contentDescription = "itemIcon",
            )
        },
    ) as @Composable () -> Unit

    val `lambda-5`: @Composable () -> Unit = composableLambdaInstance(
        key = 101417415,
        tracked = false,
        block = @Composable fun() {
            Text(
                text = stringResource(
                    id = R.string.deletePhoto,
                ),
            )
        },
    ) as @Composable () -> Unit

    val `lambda-6`: @Composable () -> Unit = composableLambdaInstance(
        key = -2053956124,
        tracked = false,
        block = @Composable fun() {
            Icon(
                painter = painterResource(id = R.drawable.ic_delete_black_24dp),
                contentDescription = "itemIcon",
            )
        },
    ) as @Composable () -> Unit
}
// END - DashboardScreen
