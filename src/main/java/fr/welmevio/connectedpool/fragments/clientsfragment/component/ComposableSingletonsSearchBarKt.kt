package fr.welmevio.connectedpool.fragments.clientsfragment.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda of the search bar, registered under a fixed key.
object `ComposableSingletons$SearchBarKt` {
  internal var lambda_1: @Composable () -> Unit =
    composableLambdaInstance(137340857, false, @Composable fun() {
      // The literal is the content description read by accessibility services; it is never drawn
      // on screen.
      Icon(Icons.Rounded.Search, "searchIcon")
    }) as @Composable () -> Unit
}
