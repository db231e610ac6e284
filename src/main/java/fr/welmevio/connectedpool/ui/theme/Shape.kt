/*
 * Corner radii in dp for the app's rounded cards, lists and sheets.
 */
package fr.welmevio.connectedpool.ui.theme

import androidx.compose.ui.unit.dp

// Rayons des coins
val dashboardCardsRadius = 16.dp
val block_cornerRadius = 12.dp
val clientList_cornerRadius = 12.dp
val bottomSheet_cornerRadius = 24.dp
