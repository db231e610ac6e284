/*
 * Two composable lambdas for a preferences top bar: a 20 sp title taken from the
 * display_preferences string, and a back-arrow icon that mirrors in right-to-left layouts.
 */
package fr.welmevio.connectedpool.activities

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import fr.welmevio.connectedpool.R

val preferencesTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.display_preferences),
        fontSize = 20.sp
    )
}

/**
 * contentDescription is null, so accessibility services give the icon no label of its own.
 */
val preferencesBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}
