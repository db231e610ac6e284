/*
 * Holds the client invitation sheet's composable blocks as reassignable properties of one object,
 * so every caller reads the same instance instead of building a new lambda. The RowScope blocks
 * suit button content, the LazyItemScope blocks suit list items, and the plain block suits a field
 * label. Because each property is a var, assigning a new block changes it for every reader.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R

// Shared composable lambdas of the client invitation sheet.
object ClientInvitationSheetLambdas {
  /**
   * The blocks capture nothing, so one shared instance serves every call.
   */
  internal var closeLabel: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      Text(stringResource(R.string.close))
    }

  internal var inviteLabel: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      Text("Inviter")
    }

  internal var titleItem: @Composable LazyItemScope.() -> Unit =
    @Composable fun LazyItemScope.() {
      // headlineMedium sets the title apart from the bodyMedium email label.
      Text(stringResource(R.string.clientInvitation), style = MaterialTheme.typography.headlineMedium)
    }

  internal var emailLabel: @Composable () -> Unit =
    @Composable fun() {
      Text(stringResource(R.string.emailAddress), style = MaterialTheme.typography.bodyMedium)
    }

  internal var bottomSpacerItem: @Composable LazyItemScope.() -> Unit =
    @Composable fun LazyItemScope.() {
      // This is meant as the last list item, so the content above can scroll clear of the bottom
      // edge. The modifier chains a 32 dp height with the navigation bar inset.
      Spacer(Modifier.height(32.dp).navigationBarsPadding())
    }
}
