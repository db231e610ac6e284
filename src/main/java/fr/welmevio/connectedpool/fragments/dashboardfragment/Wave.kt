package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.imageResource
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.ui.theme.Dark_Blue
import fr.welmevio.connectedpool.ui.theme.Light_Blue
import kotlinx.coroutines.launch
import kotlin.math.sin

@Composable
fun Waves(
    modifier: Modifier = Modifier,
    amplitude: Float = 15f,
    waveCount: Float = 2f
) {
    // Chargement de l'image
    val floatImage = ImageBitmap.imageResource(id = R.drawable.float_analyser)

    // Animation de phase pour la vague en arrière-plan
    val backWavePhaseOffset = remember { Animatable(0f) }

    // Animation de phase pour la vague de devant
    val frontWavePhaseOffset = remember { Animatable(0f) }

    // Animation de rotation de l'analyseur de flotteur
    val floatAnalyserRotation = remember { Animatable(10f) }

    // Lancement des animations
    LaunchedEffect(Unit) {
        // animateTo never returns on an infinite spec, so each animation needs its own coroutine
        // to run concurrently.
        launch {
            // Restart jumps from 2π back to 0, which is invisible because sin has period 2π.
            backWavePhaseOffset.animateTo(
                targetValue = 2 * Math.PI.toFloat(),
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 4000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            )
        }
        launch {
            // The 6 s period against 4 s makes the two waves drift relative to each other.
            frontWavePhaseOffset.animateTo(
                targetValue = 2 * Math.PI.toFloat(),
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 6000, easing = LinearEasing), // Vitesse différente pour déphasage
                    repeatMode = RepeatMode.Restart
                )
            )
        }
        // Lancement de l'animation de rotation de l'analyseur de flotteur
        launch {
            // Swings between 10 and -10 degrees, a 6 s round trip.
            floatAnalyserRotation.animateTo(
                targetValue = -10f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 3000, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse // Mouvement de gauche à droite et retour
                )
            )
        }
    }

    // Drawing order is back wave, float, then front wave, so the translucent front wave covers the
    // float's lower part.
    Canvas(modifier = modifier.fillMaxSize()) {
        // Dessin de la vague en arrière-plan
        val backWavePath = createWavePath(
            width = size.width,
            height = size.height,
            amplitude = amplitude,
            offset = floatImage.height * 0.1f, // Décalage pour la vague en arrière-plan
            frequency = waveCount / size.width,
            phaseOffset = backWavePhaseOffset.value
        )
        drawPath(
            path = backWavePath,
            color = Light_Blue
        )

        // Dessin de l'analyseur de flotteur
        val rotation = floatAnalyserRotation.value

        // Calcul de l'offset pour l'image du flotteur, suivant la phase de la vague de devant
        val waveOffset = sin((2 * Math.PI.toFloat() * waveCount + frontWavePhaseOffset.value) - 0.7f) * amplitude
        // For a whole-number waveCount, the 2π * waveCount term is whole turns, so the bob follows
        // sin(phase - 0.7).
        val rotationPoint = Offset(
            x = size.width * 3 / 4,
            y = floatImage.height * 0.1f - waveOffset // Soustraire pour que le flotteur monte quand la vague monte
        )

        // Calcul du centre de rotation
        val rotationCent = Offset(
            x = rotationPoint.x + floatImage.width / 2f,
            y = rotationPoint.y - floatImage.height / 2f
        )

        // Sauvegarde du contexte de dessin
        val canvas = drawContext.canvas
        // Captured before the transform so it can be reassigned after restore; the front wave uses
        // this value.
        val size = drawContext.size
        // save/restore keeps the rotation on the float only; both waves stay unrotated.
        canvas.save()

        // Application de la rotation
        drawContext.transform.apply {
            rotate(degrees = rotation, pivot = rotationCent)
        }

        // Dessin de l'image du flotteur
        drawImage(
            image = floatImage,
            topLeft = rotationPoint,
            colorFilter = ColorFilter.tint(Color.White)
        )

        // Restauration du contexte de dessin
        canvas.restore()

        // Restauration de la taille du contexte de dessin
        drawContext.size = size

        // Dessin de la vague de devant avec une vitesse différente
        val frontWavePath = createWavePath(
            width = size.width,
            height = size.height,
            amplitude = amplitude,
            offset = floatImage.height * 0.1f,
            frequency = waveCount / size.width,
            phaseOffset = frontWavePhaseOffset.value
        )
        drawPath(
            path = frontWavePath,
            color = Dark_Blue,
            alpha = 0.8f // Transparence pour voir la vague du fond
        )
    }
}

fun createWavePath(
    width: Float,
    height: Float,
    amplitude: Float,
    offset: Float = 0f,
    frequency: Float,
    phaseOffset: Float
): Path {
    return Path().apply {
        moveTo(0f, height)
        // Stops at width.toInt() - 1; the next lineTo reaches the exact width. Below 1 px the path
        // is only the bottom edge.
        for (x in 0 until width.toInt()) {
            // The minus sign with a rising phase moves crests toward larger x. frequency is cycles
            // per pixel, so with waveCount 2 on a 400 px canvas one cycle spans 200 px.
            val angle = -2 * Math.PI.toFloat() * frequency * x + phaseOffset
            // y stays within [offset, offset + 2 * amplitude]; with amplitude 15 and offset 20
            // that is 20..50 px from the top.
            val y = amplitude + offset + sin(angle) * amplitude
            lineTo(x.toFloat(), y)
        }
        lineTo(width, height)
        lineTo(0f, height)
    }
}
