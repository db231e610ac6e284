/*
 * Supplies fixed composable content slots for the dashboard screen: an empty-notifications list
 * item, a refresh icon for reading temperature, and label and icon pairs for editing and deleting
 * a photo.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R

// START - DashboardScreen
internal object DashboardScreenLambdas {
    /**
     * Each lambda is built once and shared; no block captures any value.
     */
    val noPoolNotificationsItem: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() {
            // Has a LazyItemScope receiver so it can be passed directly as lazy list item content;
            // the 300 dp height gives the placeholder a set area.
            NoPoolNotificationsPlaceHolder(
                modifier = Modifier.height(300.dp),
            )
        }

    val readTemperatureIcon: @Composable () -> Unit = @Composable fun() {
            // The content description is a fixed literal rather than a string resource, so it is
            // not translated.
            Icon(
                contentDescription = "readTempButton",
                imageVector = Icons.Rounded.Refresh,
            )
        }

    /**
     * The edit label and icon come first, then the delete pair.
     */
    val editPhotoLabel: @Composable () -> Unit = @Composable fun() {
            // The label resolves R.string.editPhoto during composition, so it follows the current
            // locale.
            Text(
                text = stringResource(
                    id = R.string.editPhoto,
                ),
            )
        }

    val editPhotoIcon: @Composable () -> Unit = @Composable fun() {
            Icon(
                painter = painterResource(id = R.drawable.ic_edit),
                contentDescription = "itemIcon",
            )
        }

    val deletePhotoLabel: @Composable () -> Unit = @Composable fun() {
            Text(
                text = stringResource(
                    id = R.string.deletePhoto,
                ),
            )
        }

    val deletePhotoIcon: @Composable () -> Unit = @Composable fun() {
            // Uses the same literal description as the edit icon, so the two icons differ only by
            // drawable.
            Icon(
                painter = painterResource(id = R.drawable.ic_delete_black_24dp),
                contentDescription = "itemIcon",
            )
        }
}
// END - DashboardScreen
