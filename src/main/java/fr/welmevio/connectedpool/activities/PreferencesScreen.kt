/*
 * Renders a preferences screen where the user picks the app theme from a radio list. It reads the
 * stored theme name from the App singleton and maps it to a ThemeSelection constant, shows every
 * constant's readable name through ThemeSwitcherSection, and stores the new choice before calling
 * onThemeChanged. ThemeSwitcherSection keeps its own selected index, and each row is a
 * LabeledRadioButton that accepts clicks anywhere on the row without drawing a ripple of its own.
 */
package fr.welmevio.connectedpool.activities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreferencesScreen(
    uiState: PreferencesUiState.Loaded,
    onBackPressed: () -> Unit,
    onThemeChanged: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(title = {
                Text(
                    text = "Preferences",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }, navigationIcon = {
                    IconButton(onClick = { onBackPressed() }) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
                    }
            },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ConnectedPoolTheme.colors.background
                )
            )
        },
    ) { innerPadding ->
        val themePreference = App.getInstance().getThemePreference()
        // An empty stored preference falls back to the system theme
        var theme = ThemeSelection.SYSTEM
        // The preference must be non-null here, because the double-bang operator throws on null
        // before the emptiness check runs.
        if (themePreference!!.isNotEmpty()) {
            // valueOf needs the stored text to match a constant name exactly and throws
            // IllegalArgumentException for any other string.
            theme = ThemeSelection.valueOf(themePreference)
        }
        Column(modifier = Modifier.padding(innerPadding)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(horizontal = 16.dp, vertical = 16.dp)
            ) {
                Text(
                    text = stringResource(id = R.string.theme),
                    fontWeight = FontWeight.Bold,
                )
            }
            // The names follow the enum's declaration order, so a list index is the same position
            // used by indexOf(theme) and by values()[it] below.
            val options =
                ThemeSelection.values().toList().map {
                    stringResource(id = it.readableName)
                }
            ThemeSwitcherSection(optionNames = options,
                actualSelection = ThemeSelection.values().indexOf(theme),
                modifier = Modifier,
                onClick = {
                    if (it != ThemeSelection.values().indexOf(theme)) {
                        App.getInstance().setThemePreference(ThemeSelection.values()[it])
                        onThemeChanged()
                    }
                })
        }
    }
}

@Composable
private fun ThemeSwitcherSection(
    optionNames: List<String>,
    actualSelection: Int,
    modifier: Modifier,
    onClick: (Int) -> Unit
) {
    // actualSelection only seeds the state. Later changes to it do not reset the index, which
    // rememberSaveable keeps across configuration changes so the radio marks stay put until the
    // next tap.
    var selectedOptionIndex by rememberSaveable { mutableIntStateOf(actualSelection) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .padding(start = 16.dp, end = 10.dp)
        ) {
            Column {
                // indexOf returns the first position holding this text, so if two options had
                // identical names, both would select and report the earlier index.
                optionNames.forEach { option ->
                    LabeledRadioButton(text = option,
                        selected = selectedOptionIndex == optionNames.indexOf(option),
                        onClick = {
                            selectedOptionIndex = optionNames.indexOf(option)
                            onClick(selectedOptionIndex)

                        })
                }
            }
        }
    }
}

@Composable
fun LabeledRadioButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    // The row and the radio button share one interaction source, so pressing anywhere on the row
    // sends press events that the radio button's own indication can display. Both click paths call
    // the same onClick.
    Row(
        modifier = modifier
            .clickableWithoutRipple(interactionSource = interactionSource, onClick = { onClick() })
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, modifier = Modifier)
        RadioButton(
            selected = selected,
            onClick = onClick,
            interactionSource = interactionSource
        )
    }
}

/**
 * Adds click handling with indication set to null, so this modifier draws no visual feedback and
 * the caller's interaction source decides what is shown.
 */
fun Modifier.clickableWithoutRipple(
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit
): Modifier = composed {
    // then appends the clickable after any modifiers already on this chain, so earlier modifiers
    // keep their place.
    then(
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null
        ) {
            onClick()
        }
    )
}
