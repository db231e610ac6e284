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

// Shared composable lambdas of the client invitation sheet, each registered under a fixed key.
object `ComposableSingletons$ClientInvitationSheetKt` {
  /**
   * The keys are fixed and unique within this object. The blocks capture nothing, so one shared
   * instance serves every call.
   */
  internal var lambda_1: @Composable RowScope.() -> Unit =
    composableLambdaInstance(1630110769, false, @Composable fun RowScope.() {
      Text(stringResource(R.string.close))
    }) as @Composable RowScope.() -> Unit

  /**
   * This label is a literal, unlike the other texts here, which come from string resources.
   */
  internal var lambda_2: @Composable RowScope.() -> Unit =
    composableLambdaInstance(2092498901, false, @Composable fun RowScope.() {
      Text("Inviter")
    }) as @Composable RowScope.() -> Unit

  internal var lambda_3: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(1433337380, false, @Composable fun LazyItemScope.() {
      Text(stringResource(R.string.clientInvitation), style = MaterialTheme.typography.headlineMedium)
    }) as @Composable LazyItemScope.() -> Unit

  internal var lambda_4: @Composable () -> Unit =
    composableLambdaInstance(1925376342, false, @Composable fun() {
      Text(stringResource(R.string.emailAddress), style = MaterialTheme.typography.bodyMedium)
    }) as @Composable () -> Unit

  /**
   * This is the same bottom item as in the creation sheet: the inset is measured within the fixed
   * 32 dp height.
   */
  internal var lambda_5: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(-371686564, false, @Composable fun LazyItemScope.() {
      Spacer(Modifier.height(32.dp).navigationBarsPadding())
    }) as @Composable LazyItemScope.() -> Unit
}
