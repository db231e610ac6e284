package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

/**
 * UI state for the notification sheet
 */
sealed interface NotificationSheetUiState {
    /**
     * Every step carries this Throwable, so an error can be shown on any page.
     */
    val errorMessage: Throwable?

    /**
     * The welcome step of the sheet.
     */
    data class Welcome(
        override val errorMessage: Throwable?,
    ) : NotificationSheetUiState

    /**
     * The final step of the sheet, where the report can be sent.
     */
    data class Finish(
        override val errorMessage: Throwable?,
    ) : NotificationSheetUiState
}
