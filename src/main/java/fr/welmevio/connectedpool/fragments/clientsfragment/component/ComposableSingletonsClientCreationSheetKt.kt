/*
 * Keeps the client creation sheet's composable blocks as properties of one object. Each block is
 * wrapped by composableLambdaInstance with its own integer key and false as the tracked flag. The
 * blocks read only string resources and the theme, so one instance per property can be shared by
 * every composition. Close and create labels are RowScope button contents, the title and bottom
 * spacer are list items, and the three field labels are plain blocks. Since the properties are
 * var, assigning one swaps it for every caller.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R

// Shared composable lambdas of the client creation sheet, each registered under a fixed key.
object `ComposableSingletons$ClientCreationSheetKt` {
  /**
   * The cast is needed because composableLambdaInstance returns a ComposableLambda, not the
   * declared function type.
   */
  internal var lambda_1: @Composable RowScope.() -> Unit =
    composableLambdaInstance(-1644984845, false, @Composable fun RowScope.() {
      Text(stringResource(R.string.close))
    }) as @Composable RowScope.() -> Unit

  internal var lambda_2: @Composable RowScope.() -> Unit =
    composableLambdaInstance(-1868060265, false, @Composable fun RowScope.() {
      Text(stringResource(R.string.creer))
    }) as @Composable RowScope.() -> Unit

  internal var lambda_3: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(-1382011418, false, @Composable fun LazyItemScope.() {
      Text(stringResource(R.string.clientCreation), style = MaterialTheme.typography.headlineMedium)
    }) as @Composable LazyItemScope.() -> Unit

  internal var lambda_4: @Composable () -> Unit =
    composableLambdaInstance(2107194172, false, @Composable fun() {
      // The first name, last name and email labels all use bodyMedium, so the three fields read
      // alike.
      Text(stringResource(R.string.firstName), style = MaterialTheme.typography.bodyMedium)
    }) as @Composable () -> Unit

  internal var lambda_5: @Composable () -> Unit =
    composableLambdaInstance(-863518797, false, @Composable fun() {
      Text(stringResource(R.string.lastName), style = MaterialTheme.typography.bodyMedium)
    }) as @Composable () -> Unit

  internal var lambda_6: @Composable () -> Unit =
    composableLambdaInstance(1401305049, false, @Composable fun() {
      Text(stringResource(R.string.emailAddress), style = MaterialTheme.typography.bodyMedium)
    }) as @Composable () -> Unit

  internal var lambda_7: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(813264351, false, @Composable fun LazyItemScope.() {
      Spacer(Modifier.height(32.dp).navigationBarsPadding())
    }) as @Composable LazyItemScope.() -> Unit
}
