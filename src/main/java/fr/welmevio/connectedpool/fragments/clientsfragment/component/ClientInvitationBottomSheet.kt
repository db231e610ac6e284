/*
 * Bottom sheet in which the user types an email address to invite a customer. The text lives in
 * this composable's remembered state and is checked against a regex on every recomposition. That
 * check drives both the field's error display and whether the invite button is enabled. The caller
 * owns the sheet state, and closing, by the button or by dismissing the sheet, goes to
 * onClickClose. Labels and fixed list items come from ClientInvitationSheetLambdas.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.data_model.models.InviteCustomer

/**
 * Sheet for inviting an existing customer by email. Invite passes the typed email to
 * onInviteCustomer and does not close the sheet itself; it is enabled only for a valid email.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientInvitationBottomSheet(
    clientInvitationSheetState: SheetState,
    onInviteCustomer: (InviteCustomer) -> Unit,
    onClickClose: () -> Unit,
) {
    // remember keeps the email across recompositions. If the caller removes the sheet from
    // composition, the text is lost and the next opening starts with an empty field.
    var email by remember { mutableStateOf("") }

    val emailRegex = Regex("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$")
    // A blank field is not flagged, only a typed invalid address.
    val isEmailError = email.isNotBlank() && !emailRegex.matches(email)

    // Window insets are set to zero here; the bottom spacer item adds the navigation bar padding
    // itself.
    ModalBottomSheet(
        onDismissRequest = onClickClose,
        sheetState = clientInvitationSheetState,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        Column {
            // IntrinsicSize.Min makes the row as tall as its tallest button, with the two buttons
            // at opposite edges.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = onClickClose,
                    content = ClientInvitationSheetLambdas.closeLabel
                )
                // The email is sent as typed, without trimming; an address with spaces never
                // reaches this point, because it fails the regex and leaves the button disabled.
                TextButton(
                    onClick = { onInviteCustomer(InviteCustomer(email)) },
                    enabled = email.isNotBlank() && !isEmailError,
                    content = ClientInvitationSheetLambdas.inviteLabel
                )
            }
            // 16 dp at the sides and 16 dp between the title, the field and the bottom spacer.
            LazyColumn(
                contentPadding = PaddingValues(16.dp, 0.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item(content = ClientInvitationSheetLambdas.titleItem)
                item {
                    // ImeAction.Done comes with no keyboard action, so pressing Done on the
                    // keyboard does not send the invite; only the button does.
                    TextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        label = ClientInvitationSheetLambdas.emailLabel,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        isError = isEmailError,
                        singleLine = true
                    )
                }
                item(content = ClientInvitationSheetLambdas.bottomSpacerItem)
            }
        }
    }
}
