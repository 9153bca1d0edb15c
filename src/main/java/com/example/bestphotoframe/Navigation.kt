/*
 * Runs in-app navigation as a back stack of serializable keys that starts at Main. MainScreen
 * pushes keys through navigateTo, and NavDisplay shows the top entry and pops it on back. The
 * entry provider maps Main to MainScreen and Prototype to BestPhotoFrameApp.
 */
package com.example.bestphotoframe

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay

import com.example.bestphotoframe.ui.BestPhotoFrameApp
import com.example.bestphotoframe.ui.main.MainScreen
import kotlinx.serialization.Serializable

@Serializable
data object Main : NavKey

/** The prototype screen ui/BestPhotoFrameApp, opened from MainScreen. */
@Serializable
data object Prototype : NavKey

@Composable
fun MainNavigation() {

    // rememberNavBackStack keeps the stack across recomposition and, because the keys are
    // @Serializable, across saved instance state.
    val backStack = rememberNavBackStack(Main)

    // removeLastOrNull gives null instead of throwing when the stack is already empty.
    fun onBack() = backStack.removeLastOrNull()

    fun navigateTo(key: NavKey) {
        backStack.add(key)
    }

    val entryProvider: (NavKey) -> NavEntry<NavKey> = entryProvider<NavKey> {
        entry<Main> {
            MainScreen(
                onNavigate = ::navigateTo,
                modifier = Modifier
                    .safeDrawingPadding()
                    .padding(16.dp)
            )
        }
        entry<Prototype> { BestPhotoFrameApp() }
    }

    NavDisplay(
        backStack = backStack,
        entryProvider = entryProvider,
        onBack = ::onBack
    )
}
