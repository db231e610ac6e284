package fr.welmevio.connectedpool.activities

sealed interface PreferencesUiState {
    /**
     * Present in every state; null means there is no error to show.
     */
    val errorMessage: Throwable?

    /**
     * The data has been loaded
     */
    data class Loaded(
        override val errorMessage: Throwable? = null,
    ) : PreferencesUiState

    /**
     * The data is being loaded
     */
    data class Loading(
        override val errorMessage: Throwable? = null,
    ) : PreferencesUiState
}
