/*
 * Turns the repository's string-list flow into a StateFlow of screen states: Loading until the
 * first list arrives, Success for each list, and Error once upstream throws, after which no more
 * lists arrive.
 */
package com.example.bestphotoframe.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bestphotoframe.data.DataRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Sharing stops 5 s after the last collector leaves, so resubscribing within that window keeps the
 * same collection running.
 */
class MainScreenViewModel(
    dataRepository: DataRepository,
) : ViewModel() {

    // 订阅仓库里的数据，转换成 UI 状态再给界面观察。
    val uiState: StateFlow<MainScreenUiState> = dataRepository.data.map<List<String>, MainScreenUiState> { data ->
        MainScreenUiState.Success(data)
    }
        .catch { throwable ->
            emit(MainScreenUiState.Error(throwable))
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = MainScreenUiState.Loading,
        )
}
