package fr.welmevio.connectedpool.activities

/**
 * Always converts to Loaded, carrying the error; never produces Loading.
 */
data class PreferencesViewModelState(
    val errorMessage: Throwable? = null,
) {

    /**
     * Converts this [PreferencesViewModelState] into a more strict [PreferencesUiState]
     */
    fun toUiState() : PreferencesUiState =  PreferencesUiState.Loaded (
       errorMessage = errorMessage,
    )
}
