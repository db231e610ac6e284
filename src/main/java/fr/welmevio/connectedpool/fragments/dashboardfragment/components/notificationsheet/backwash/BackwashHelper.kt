/*
 * Bundles what a backwash sheet needs: whether a pressure analyser and a backwash program exist,
 * plus callbacks for busy state, check and cross popups, and adding a BackwashState to history.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.backwash

import fr.welmevio.connectedpool.data_model.models.BackwashState

data class BackwashHelper(
    val hasPressureAnalyser: Boolean,
    val hasBackwashProgram: Boolean,
    val infoManagerShowBusy: (Boolean) -> Unit,
    val showPopupCheck: (String) -> Unit,
    val showPopupCross: (String) -> Unit,
    val addToBackwashHistory: (BackwashState, () -> Unit, () -> Unit) -> Unit
)
