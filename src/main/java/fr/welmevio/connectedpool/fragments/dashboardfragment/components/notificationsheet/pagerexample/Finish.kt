/*
 * Draws the final page of the backwash report sheet as a stateless composable. From top to bottom
 * it shows a title, a tinted checkmark icon, an explanation, and a row with a back button and a
 * send button. Each button only invokes the callback passed in, so moving between pages and
 * sending the report are left to the caller.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R

@Composable
fun Finish(
    onClickPrevious: () -> Unit,
    onClickSend: () -> Unit,

    ) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .padding(16.dp)
    ) {
        Text(
            text = "Envoyer mon rapport",
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // weight(1f) gives the icon whatever height the parent's constraints leave after the texts
        // and button row are measured, and fillMaxWidth(0.4f) limits its width to 40% of the
        // available width.
        Icon(
            painter = painterResource(id = R.drawable.surronded_checkmark),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth(fraction = 0.4f)
                .weight(1f),
            tint = MaterialTheme.colorScheme.primary,
        )

        Text(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 16.dp),
            text = "Vous venez d'effecteur votre contre-lavage? Signalez-le nous et il sera pris en compte dans la consommation d'eau de votre piscine.",
            textAlign = TextAlign.Center,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier,
        ) {
            // The outlined style gives the back action less visual emphasis than the filled send
            // button beside it.
            OutlinedButton(
                onClick = onClickPrevious,
            ) {
                Text("Retour")
            }
            Button(
                onClick = onClickSend
            ) {
                Text("Envoyer")
            }
        }
    }

}
