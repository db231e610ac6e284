package fr.welmevio.connectedpool.ui.theme

import androidx.compose.ui.graphics.Color

// Couleurs des vagues du tableau de bord (un fichier à part : leurs accesseurs JVM
// getDark_Blue/getLight_Blue sont ceux de dark_Blue/light_Blue)
val Dark_Blue = Color(0xFF1565C0)
val Light_Blue = Color(0xFF64B5F6)
