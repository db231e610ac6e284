/*
 * A modal bottom sheet collects a customer's first name, last name and email, checks each against
 * a regex and hands a CreateCustomer to the caller when Validate is pressed. Each text field
 * writes into remembered state. A LaunchedEffect keyed on the three values re-checks them and sets
 * the error flags. Those flags drive both each field's error styling and whether Validate is
 * enabled. The sheet never closes itself: the caller acts on onCreateCustomer or onDismissRequest.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.data_model.models.CreateCustomer

/**
 * The field values and error flags live inside this composable, so the caller only supplies the
 * sheet state and the two callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientCreationBottomSheet(
    sheetState: SheetState,
    onCreateCustomer: (CreateCustomer)->Unit,
    onDismissRequest: () -> Unit,
) {


    // The remembered values survive recomposition but start empty again once the sheet leaves
    // composition.
    var firstName by remember { mutableStateOf("") }
    // The error flags are held as MutableState objects and read through .value, unlike the
    // delegated text values.
    val isFirstNameInError = remember { mutableStateOf(false) }

    var lastName by remember { mutableStateOf("") }
    val isLastNameError = remember { mutableStateOf(false) }

    var email by remember { mutableStateOf("") }
    val isEmailError = remember { mutableStateOf(false) }

    // The names regex takes 2 to 50 characters drawn from ASCII letters, Latin-1 accented letters,
    // apostrophe, hyphen and space. For example, "Jean-Luc" and "O'Neil" pass, while "J" fails
    // because it is only one character long.
    val namesRegex = Regex("^[A-Za-zÀ-ÖØ-öø-ÿ'\\- ]{2,50}$")

    val emailRegex = Regex("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$")


    // Re-validate each non-blank field whenever one of the inputs changes
    LaunchedEffect(firstName,lastName,email) {
        // Blank fields are skipped, so a flag keeps its last value while its field is empty.
        // Validate still stays disabled in that case, because it also requires every field to be
        // non-blank.
        if(firstName.isNotBlank()) {
            isFirstNameInError.value = !namesRegex.matches(firstName)
        }
        if(lastName.isNotBlank()){
            isLastNameError.value = !namesRegex.matches(lastName)
        }
        if(email.isNotBlank())
         isEmailError.value = !emailRegex.matches(email)
    }

    // The zero contentWindowInsets mean the sheet adds no system-bar padding around its content.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                TextButton(onClick = onDismissRequest) {
                    Text(text = "Cancel")
                }

                // Validate builds the CreateCustomer from the current values in the order first
                // name, last name, email. It is enabled only when all three fields are non-blank
                // and no error flag is set.
                TextButton(onClick = {
                    onCreateCustomer(
                        CreateCustomer(
                            firstName,lastName,email
                        )
                    )
                }, enabled = !isFirstNameInError.value&& !isLastNameError.value&&
                        !isEmailError.value && firstName.isNotBlank()
                        && lastName.isNotBlank() && email.isNotBlank()) {
                    Text(text = "Validate")
                }
            }
            // The 16.dp padding applies horizontally only, and the same 16.dp also spaces the
            // items vertically.
            LazyColumn(
                contentPadding = PaddingValues(16.dp,0.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    Text(text = "Identification", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                }
                item {
                    // IntrinsicSize.Min keeps the row as tall as its tallest field, and the two
                    // weight(1f) fields split the width equally.
                    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TextField(
                            value = firstName,
                            onValueChange = { firstName = it },
                            modifier = Modifier.weight(1f),
                            textStyle = MaterialTheme.typography.bodyMedium,
                            placeholder = { Text(text = "First Name")},
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                            isError = isFirstNameInError.value,
                            singleLine = true
                        )
                        TextField(value = lastName, onValueChange = { lastName=it}, modifier = Modifier.weight(1f), textStyle = MaterialTheme.typography.bodyMedium, placeholder = {
                            Text(text = "Last name")
                        }, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                            isError = isLastNameError.value,
                            singleLine = true)
                    }
                }
                item {
                    TextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyMedium,

                        placeholder = { Text(text = "Email") },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        isError = isEmailError.value,
                        singleLine = true
                    )
                }
                item {
                    Text(text = "text")
                }
            }
        }
    }
}
