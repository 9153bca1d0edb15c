/*
 * Shows a button that navigates to the Prototype key, and under it the MainScreenViewModel's
 * state: a spinner while loading, the failure text, or the repository's strings as a lazy list.
 */
package com.example.bestphotoframe.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavKey
import com.example.bestphotoframe.Prototype
import com.example.bestphotoframe.data.MediaDataRepository
import com.example.bestphotoframe.data.MediaRepository
import com.example.bestphotoframe.ui.designsystem.BpfSpacing

/** The repository's list with its loading and error states, and the way to the prototype screen. */
@Composable
fun MainScreen(onNavigate: (NavKey) -> Unit, modifier: Modifier = Modifier) {
    // The application context is used so the repository built below holds no reference to the
    // current activity.
    val appContext = LocalContext.current.applicationContext
    val viewModel: MainScreenViewModel = viewModel(
        factory = viewModelFactory {
            // The initializer runs only when no MainScreenViewModel exists yet for this owner, so
            // the repository chain is built once and survives recomposition and configuration
            // changes.
            initializer { MainScreenViewModel(MediaDataRepository(MediaRepository(appContext))) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and the screen keeps its last state
    // until collection resumes.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(BpfSpacing.md)) {
        Button(onClick = { onNavigate(Prototype) }) { Text("BestPhotoFrame") }
        when (val current = state) {
            MainScreenUiState.Loading -> CircularProgressIndicator()
            is MainScreenUiState.Error -> Text(current.throwable.message ?: current.throwable.toString())
            is MainScreenUiState.Success -> LazyColumn {
                items(current.data) { name -> Text(name) }
            }
        }
    }
}
