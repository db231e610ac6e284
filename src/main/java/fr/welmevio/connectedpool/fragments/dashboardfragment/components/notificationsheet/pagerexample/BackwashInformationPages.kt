/*
 * Builds the pages of the backwash notification sheet. Three fixed French text pages explain
 * backwashing through one shared layout, so they all get the same padding, spacing and centring.
 * The fourth page reads and writes the typed recharge code through NotificationSheetViewModel's
 * rechargeCode flow, and passes it on only when its button is pressed. The texts are literals, not
 * string resources, so they are never translated.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Page of text only: a bold title, then the body.
 */
@Composable
private fun InformationPage(modifier: Modifier, title: String, body: String) {
    // The caller's modifier is applied before the 16 dp padding, so a size it sets includes that
    // padding.
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier.padding(16.dp)
    ) {
        Text(text = title, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text = body, textAlign = TextAlign.Center)
    }
}

@Composable
fun GoToBackWashInformation(modifier: Modifier) {
    InformationPage(
        modifier,
        "Le contre-lavage",
        "Le contre-lavage inverse le sens de l'eau dans le filtre pour en évacuer les impuretés vers l'égout."
    )
}

@Composable
fun Introduction(modifier: Modifier) {
    InformationPage(
        modifier,
        "Pourquoi le faire ?",
        "Un filtre encrassé filtre moins bien et fait monter la pression : la pompe force et l'eau se trouble."
    )
}

@Composable
fun Recommendations(modifier: Modifier) {
    InformationPage(
        modifier,
        "Nos recommandations",
        "Arrêtez la filtration avant de tourner la vanne, faites un contre-lavage jusqu'à ce que l'eau du voyant soit claire, puis un rinçage."
    )
}

/**
 * The code typed is kept in the view model; Valider hands it to validateRechargeCode.
 */
@Composable
fun RechargeCode(
    viewModel: NotificationSheetViewModel,
    validateRechargeCode: (String) -> Unit,
) {
    // Each keystroke goes through updateRechargeCode, then the flow, then recomposition, and comes
    // back as the field's value; without this loop the field would not change.
    val rechargeCode by viewModel.rechargeCode.collectAsStateWithLifecycle()
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(16.dp)
    ) {
        Text(text = "Code de recharge", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        TextField(
            value = rechargeCode,
            onValueChange = viewModel::updateRechargeCode,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium,
            singleLine = true
        )
        // The button stays disabled until the code has a non-blank character, so "   " cannot be
        // sent; the code is passed on untrimmed.
        Button(
            onClick = { validateRechargeCode(rechargeCode) },
            enabled = rechargeCode.isNotBlank()
        ) {
            Text("Valider")
        }
    }
}
