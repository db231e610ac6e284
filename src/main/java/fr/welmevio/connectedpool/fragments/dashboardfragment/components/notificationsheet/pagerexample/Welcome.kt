/*
 * Renders one notification page as a Compose column: a bold heading, a tinted backwash pictogram,
 * an advice line and a confirmation button. The page keeps no state of its own, and a button click
 * goes straight to the caller's onClickNext callback.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
fun Welcome(onClickNext: () -> Unit) {

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(16.dp)
    ) {
        Text(text="Vous avez une nouvelle notification", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // weight(1f) lets the icon fill whatever column height the texts and button leave free,
        // when that height is bounded. fillMaxWidth(0.4f) limits it to 40% of the width. A null
        // contentDescription marks it as decorative for accessibility.
        Icon(
            painter = painterResource(id = R.drawable.picto_backwash),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .weight(1f),
            tint = MaterialTheme.colorScheme.primary
        )

        Text(
            "Nous vons conseillons d'effectuer un contre-lavage de votre filtre.",
            modifier = Modifier.padding(vertical = 16.dp),
            textAlign = TextAlign.Center
        )
        // The click is forwarded unchanged, so the caller decides what happens next, such as
        // moving a pager on.
        Button(
            onClick = onClickNext,
            content = { Text("Je comprends") }
        )
    }
}
