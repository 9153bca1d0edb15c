package com.example.bestphotoframe.ui.main

/** What MainScreen shows: loading, the repository's list, or the failure. */
sealed interface MainScreenUiState {
    data object Loading : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
}
