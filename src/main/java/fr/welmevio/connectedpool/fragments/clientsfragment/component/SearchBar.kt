/*
 * Draws a pill-shaped search field that keeps its text locally and passes it up, trimmed, through
 * a debounce hook, while the caller owns the active flag. The caller holds searchState and
 * receives changes through setSearchState: 0 means inactive and any other value means active. A
 * tap on the surface can only activate the field, and the search icon toggles between 0 and 1. The
 * keyboard's search action only hides the soft keyboard.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.extensions.useDebounce

/**
 * height sets the fixed height of the outer box, and the surface fills it. searchState defaults to
 * 0, which is inactive.
 */
@Composable
fun ClientsSearchBar(
    modifier: Modifier,
    height: Dp = 48.dp,
    searchState: Int = 0,
    setSearchState: (Int) -> Unit,
    setSearchValue: (String) -> Unit
) {
    // The text lives only in this composable, so it starts empty whenever the composable enters
    // composition again. It is never filled from the caller's search value.
    var textState by remember {
        mutableStateOf("")
    }

    // The controller can be null when no software keyboard controller is available, so onSearch
    // uses a safe call.
    val focusManager = LocalSoftwareKeyboardController.current

    // Each change of textState is handed to useDebounce. setSearchValue is called only from its
    // onDebouncingStop callback, with outer whitespace removed, so "  pool " arrives as "pool".
    useDebounce(textState, onDebouncingStop = {
        setSearchValue(it.trim())
    })

    // Any nonzero state counts as active, so 2 counts the same as 1.
    val isActive = searchState != 0


    Box(
        modifier = modifier.height(height),
        contentAlignment = Alignment.TopStart
    ) {
        // RoundedCornerShape(50) rounds each corner by 50 percent of the shorter side, so at the
        // default 48dp height both ends form full semicircles.
        Surface(
            modifier = Modifier
                .fillMaxSize(),
            shape = RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 3.dp
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable {
                        // This handler only activates. A tap while the state is nonzero does
                        // nothing here, and turning the field off is left to the icon button.
                        if (searchState == 0) {
                            setSearchState(1)
                        }
                    },
                contentAlignment = Alignment.BottomCenter
            ) {
                Row(
                    Modifier
                        .fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // From 0 this sets 1, and from any nonzero value it sets 0. A state of 2
                    // therefore also returns to 0 rather than moving to 1.
                    IconButton(onClick = { setSearchState(if (isActive) 0 else 1) }) {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(8.dp)
                        )
                    }

                    // onValueChange keeps the text as typed. Leading and trailing whitespace is
                    // trimmed only when the value is passed to setSearchValue.
                    BasicTextField(
                        value = textState,
                        onValueChange = {
                            textState = it
                        },
                        modifier = Modifier.weight(1f),
                        enabled = true,
                        readOnly = false,
                        textStyle = MaterialTheme.typography.bodyLarge.merge(TextStyle(color = MaterialTheme.colorScheme.onSurface)),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                focusManager?.hide()
                            }
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            if (textState.isEmpty())
                                Text(
                                    text = stringResource(id = R.string.search_menu_title),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            innerTextField()
                        }
                    )
                }
            }
        }
    }
}
