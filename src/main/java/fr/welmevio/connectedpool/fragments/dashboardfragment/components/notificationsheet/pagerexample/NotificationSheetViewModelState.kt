package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

/**
 * State of the ViewModel.
 */
data class NotificationSheetViewModelState(
    /**
     * A possible error to be shown in the UI
     */
    val errorMessage: Throwable? = null,
) {

    /**
     * Converts this [NotificationSheetViewModelState] into a [NotificationSheetUiState].
     *
     * @param sheetStep Which [BackwashNotificationStep] is currently displayed
     */
    fun toUiState(
        sheetStep: BackwashNotificationStep,
    ): NotificationSheetUiState =
        when (sheetStep) {
            // This when is an expression, so it must cover every step. A new step needs a branch
            // here.
            BackwashNotificationStep.Welcome -> NotificationSheetUiState.Welcome(
                errorMessage = errorMessage,
            )

            // Every branch passes errorMessage through unchanged.
            // The Send step and the information pages after it show as Finish.
            BackwashNotificationStep.Send,
            BackwashNotificationStep.GoToBackwashInformation,
            BackwashNotificationStep.Introduction,
            BackwashNotificationStep.Recommendations,
            BackwashNotificationStep.RechargeCode ->
                NotificationSheetUiState.Finish(
                    errorMessage = errorMessage,
                )
        }
}
