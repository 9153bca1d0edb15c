/*
 * Builds the photo frame's Compose home screen: a full-screen slideshow of received media and, on
 * top of it, management pages for media, albums, storage, pairing and content reset. Stage2DRoot
 * collects the inbox items and the transfer, discovery, pairing and organization-generation flows.
 * It derives the playback album's media ids, filters the slideshow list and picks a page from a
 * nullable FrameManagePage, where null means the slideshow. Album and media changes run on
 * Dispatchers.IO and record in-flight and failure flags in Compose state; on success they ask the
 * shared FrameAlbumManagementState to refresh, which reruns the snapshot load in Stage2DRoot. The
 * playback album lives in FramePlaybackSelectionStore: pages write it only through a callback, and
 * the state on screen changes only when the store's preference listener reports the key.
 */
package com.example.bestphotoframe.ui.frame

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.StatFs
import android.speech.RecognizerIntent
import android.text.format.Formatter
import android.view.View
import android.view.WindowManager
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.lan.LanDiscoveryStatus
import com.example.bestphotoframe.foundation.organization.FrameAlbum
import com.example.bestphotoframe.foundation.organization.FramePlaybackMediaMode
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.foundation.reset.FrameContentResetManager
import com.example.bestphotoframe.foundation.reset.FrameContentResetResult
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleSwitchManager
import com.example.bestphotoframe.foundation.support.SupportActions
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager
import com.example.bestphotoframe.ui.commercial.FrameSlideshowAds
import com.example.bestphotoframe.ui.update.AppUpdateActivity
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one album and owns its edit and delete dialogs. The layout and photo viewer are passed in
 * as callbacks and a composable slot, while the dialogs, their flags and the repository calls stay
 * here. After a successful delete the page clears the playback album if it pointed here, resets
 * the album selection, requests a refresh and navigates back.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun FrameAlbumDetailPage(
    state: FrameAlbumManagementState,
    repository: PhotoOrganizationRepository,
    album: FrameAlbum,
    onBack: () -> Unit,
    modifier: Modifier,
    activePlaybackAlbumId: String?,
    onPlaybackAlbumChanged: (String?) -> Unit,
) {
    // Passed down to the photo viewer, which builds its own review manager from it.
    val context = LocalContext.current
    // Mutations launch here, so leaving the page cancels a save that has not yet written its
    // result back.
    val scope = rememberCoroutineScope()
    // Keyed on the album id, so opening a different album starts with both dialogs closed and both
    // flags cleared.
    var showEditAlbumDialog by remember(album.albumId) { mutableStateOf(false) }
    var showDeleteAlbumConfirm by remember(album.albumId) { mutableStateOf(false) }
    // The edit and delete dialogs share this pair of flags; each open action clears the failure
    // flag first, so an error left by one dialog does not show in the other.
    var albumMutationInFlight by remember(album.albumId) { mutableStateOf(false) }
    var albumMutationFailed by remember(album.albumId) { mutableStateOf(false) }

    // The layout stays dumb: every decision about playback, editing and deletion is made in the
    // lambdas built here.
    FrameAlbumDetailPageLayout(
        album = album,
        activePlaybackAlbumId = activePlaybackAlbumId,
        onPlayAlbum = { onPlaybackAlbumChanged(album.albumId) },
        viewerHost = {
            FrameAlbumPhotoViewer(
                album = album,
                repository = repository,
                context = context,
                onChanged = { state.requestRefresh() },
            )
        },
        onEditAlbum = {
            albumMutationFailed = false
            showEditAlbumDialog = true
        },
        onDeleteAlbum = {
            albumMutationFailed = false
            showDeleteAlbumConfirm = true
        },
        onBack = {
            state.selectAll()
            onBack()
        },
    )

    // Rendered only while the flag is set; closing it removes the dialog from composition, so its
    // fields start fresh the next time.
    if (showEditAlbumDialog) {
        FrameEditAlbumDialog(
            album = album,
            albumMutationFailed = albumMutationFailed,
            albumMutationInFlight = albumMutationInFlight,
            onDismiss = {
                showEditAlbumDialog = false
                albumMutationFailed = false
                albumMutationInFlight = false
            },
            onSave = { name, description ->
                albumMutationFailed = false
                albumMutationInFlight = true
                scope.launch {
                    // The update runs off the main thread, and runCatching turns any thrown
                    // exception into false, so a failed write shows the dialog's error text
                    // instead of ending the coroutine. Every field except name and description is
                    // copied back from the album snapshot this page was composed with, so only
                    // those two change.
                    val succeeded = withContext(Dispatchers.IO) {
                        runCatching {
                            repository.updateAlbum(
                                album.albumId,
                                name,
                                description,
                                album.coverMediaId,
                                album.startDateEpochMillis,
                                album.endDateEpochMillis,
                                album.locationText,
                                album.slideshowEnabled,
                                album.sortOrder,
                            )
                        }.isSuccess
                    }
                    // This runs after withContext returns, back on the scope's dispatcher, so the
                    // flags are written where Compose state is normally updated.
                    albumMutationInFlight = false
                    albumMutationFailed = !succeeded
                    // On failure the dialog stays open with the error shown and the user's text
                    // intact; only success closes it and reloads the album data.
                    if (succeeded) {
                        showEditAlbumDialog = false
                        state.requestRefresh()
                    }
                }
            },
        )
    }

    // The delete confirmation has no fields; it reuses the shared in-flight flag to disable its
    // buttons while the delete runs.
    if (showDeleteAlbumConfirm) {
        FrameDeleteAlbumConfirmDialog(
            albumMutationFailed = albumMutationFailed,
            albumMutationInFlight = albumMutationInFlight,
            onDismiss = {
                showDeleteAlbumConfirm = false
                albumMutationFailed = false
                albumMutationInFlight = false
            },
            onConfirm = {
                albumMutationFailed = false
                albumMutationInFlight = true
                scope.launch {
                    // As with the edit, any exception from the repository becomes false rather
                    // than propagating.
                    val succeeded = withContext(Dispatchers.IO) {
                        runCatching { repository.deleteAlbum(album.albumId) }.isSuccess
                    }
                    albumMutationInFlight = false
                    albumMutationFailed = !succeeded
                    if (succeeded) {
                        // The deleted album can no longer be the playback source.
                        if (activePlaybackAlbumId == album.albumId) {
                            onPlaybackAlbumChanged(null)
                        }
                        // The dialog closes and the selection resets before onBack() navigates
                        // away. The refresh is requested in between, so the home page's album list
                        // reloads without the deleted album.
                        showDeleteAlbumConfirm = false
                        state.selectAll()
                        state.requestRefresh()
                        onBack()
                    }
                }
            },
        )
    }
}

/**
 * Creates an album off the main thread and reports back through three setter callbacks instead of
 * a return value. The caller's delegated Compose variables can only be written from its own
 * lambdas, so this is how the result reaches them. On success the dialog closes and the shared
 * album state is asked to refresh; on failure the dialog stays open with the failure flag set.
 */
private suspend fun createAlbumFromDialog(
    albumRepository: PhotoOrganizationRepository,
    name: String,
    description: String,
    albumState: FrameAlbumManagementState,
    showCreateAlbumDialog: (Boolean) -> Unit,
    createAlbumFailed: (Boolean) -> Unit,
    createAlbumInFlight: (Boolean) -> Unit,
) {
    // runCatching keeps an exception from createAlbum inside the Result, so the flags below are
    // always updated.
    val result = withContext(Dispatchers.IO) {
        runCatching { albumRepository.createAlbum(name, description) }
    }
    // A Result is either success or failure, so exactly one of this block and the next one runs.
    if (result.isSuccess) {
        showCreateAlbumDialog(false)
        albumState.requestRefresh()
    }
    if (result.isFailure) {
        createAlbumFailed(true)
    }
    // The in-flight flag is cleared last, after either outcome, and this re-enables the dialog's
    // fields and buttons.
    createAlbumInFlight(false)
}

/**
 * While active, keeps the screen on and hides the status and navigation bars with sticky immersive
 * flags. The effect is keyed on view and active, so a change of either runs the old disposal,
 * which restores the captured flags, before the new setup. Stage2DRoot turns it on only while the
 * slideshow is shown.
 */
@Composable
private fun FrameImmersiveSystemUi(active: Boolean) {
    val view = LocalView.current

    DisposableEffect(view, active) {
        // The view's context may not be an Activity; then no window flags change and the
        // visibility flags go to the composed view itself.
        val activity = view.context as? Activity
        val decorView = activity?.window?.decorView ?: view
        // Captured before any change so that onDispose can restore exactly what was there,
        // including flags set by other code.
        val previousVisibility = decorView.systemUiVisibility
        if (active) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Posting defers the flag change to the view's message queue, after the current
            // composition pass.
            decorView.post {
                decorView.systemUiVisibility =
                    previousVisibility or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
        // Disposal runs both when active flips and when the composable leaves. It also runs for an
        // inactive setup, where it restores unchanged flags and clears keep-screen-on, which that
        // setup never added.
        onDispose {
            decorView.systemUiVisibility = previousVisibility
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

/**
 * How long a photo stays before the timer advances; videos are excluded by the timer effect in
 * FrameSlideshow.
 */
private const val SLIDESHOW_INTERVAL_MS = 8_000L

// Thumbnails shown in an album's strip; the rest is reached from the management page.
private const val ALBUM_VIEWER_MAX_ITEMS = 60

/**
 * The frame home: the slideshow of received media and, over it, the management pages (home,
 * media, album detail).
 */
@Composable
internal fun Stage2DRoot(
    lanManager: LanDiscoveryManager,
    pairingManager: LanPairingManager,
    transferManager: MediaTransferManager,
    reviewManager: FrameReviewManager,
) {
    // The Android context builds the repository and the playback store here and also starts the
    // pairing activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both objects are remembered without keys, so one instance of each lives for the whole time
    // the root is composed.
    val repository = remember { PhotoOrganizationRepository(context) }
    val playbackStore = remember { FramePlaybackSelectionStore(context) }
    // Each new list from the review manager recomposes the root and reruns the effects keyed on
    // items.
    val items by reviewManager.getItems().collectAsState()
    val transferState by transferManager.state.collectAsState()
    val lanState by lanManager.state.collectAsState()
    val pairingState by pairingManager.state.collectAsState()
    // A counter flow shared through the repository's companion; the effects below key on it so
    // that any change reloads playback and album data.
    val organizationGeneration by PhotoOrganizationRepository.generation.collectAsState()
    // Shared by the home, media and album detail pages; its filter, selection and refresh counter
    // persist while the user moves between pages.
    val albumState = remember { FrameAlbumManagementState() }
    val managementState = rememberFramePhotoManagementState()
    // Kept as a MutableState object rather than a delegated variable so that the preference
    // listener lambda can write its value field directly.
    val activePlaybackAlbumId = remember { mutableStateOf(playbackStore.getActiveAlbumId()) }
    // The initial mode is read from the store; later changes arrive only through the listener
    // below.
    var playbackMediaMode by remember { mutableStateOf(playbackStore.getPlaybackMediaMode()) }
    var playbackAlbumName by remember { mutableStateOf<String?>(null) }
    var playbackMediaIds by remember { mutableStateOf(emptySet<String>()) }
    // null means the slideshow; any other value replaces it with that management page.
    var managePage by remember { mutableStateOf<FrameManagePage?>(null) }

    // A received photo lands in the inbox; reloading the shared list brings it to the slideshow.
    LaunchedEffect(transferState.status) { reviewManager.refresh() }

    // The playback selection can also change from a phone through the catalog server.
    DisposableEffect(playbackStore) {
        // The listener reacts only to the two playback keys; changes to any other preference key
        // leave the state alone.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                FramePlaybackSelectionStore.KEY_ACTIVE_ALBUM_ID -> activePlaybackAlbumId.value = playbackStore.getActiveAlbumId()
                FramePlaybackSelectionStore.KEY_PLAYBACK_MEDIA_MODE -> playbackMediaMode = playbackStore.getPlaybackMediaMode()
            }
        }
        playbackStore.registerListener(listener)
        // The returned object is the effect's disposal, run when playbackStore changes or the root
        // leaves composition.
        PlaybackListenerDisposable(playbackStore, listener)
    }

    // Reloads the playback album's name and media ids whenever the active album or the
    // organization generation changes.
    LaunchedEffect(activePlaybackAlbumId.value, organizationGeneration) {
        val (albumName, mediaIds) = stage2DRootPlaybackSnapshot(repository, playbackStore, activePlaybackAlbumId)
        playbackAlbumName = albumName
        playbackMediaIds = mediaIds
    }

    // A new inbox list, a repository change or a change in albumState.refreshGeneration each
    // restart this load; a restart cancels a load that is still running.
    LaunchedEffect(items, organizationGeneration, albumState.refreshGeneration) {
        // If the load fails, the previous snapshot stays applied and only loadFailed is set, so
        // the pages keep showing the last good album data.
        albumState.loading = true
        stage2DScreenSnapshot(repository, items)
            .onSuccess { snapshot ->
                albumState.applySnapshot(snapshot)
                albumState.loadFailed = false
            }
            .onFailure { albumState.loadFailed = true }
        // A run cancelled by a newer key change never reaches this line, but the new run sets
        // loading again straight away.
        albumState.loading = false
    }

    // Recomputed only when one of its four inputs changes. While an album is active and its ids
    // have not loaded yet, the result is empty and the slideshow shows its empty prompt.
    val slideshowItems = remember(items, activePlaybackAlbumId.value, playbackMediaIds, playbackMediaMode) {
        frameSlideshowItems(items, activePlaybackAlbumId.value, playbackMediaIds, playbackMediaMode)
    }
    // Writes only to the store; activePlaybackAlbumId follows when the listener sees the key
    // change.
    val setPlaybackAlbum: (String?) -> Unit = { albumId -> playbackStore.setActiveAlbumId(albumId) }
    val openPairing = { context.startActivity(Intent(context, FrameClaimActivity::class.java)) }

    // The screen is immersive and kept on only while the slideshow itself is visible.
    FrameImmersiveSystemUi(active = managePage == null)
    // Back goes from any inner page to HOME and from HOME to the slideshow. The handler is
    // disabled on the slideshow, so system back then reaches the activity.
    BackHandler(enabled = managePage != null) {
        managePage = if (managePage == FrameManagePage.HOME) null else FrameManagePage.HOME
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        when (managePage) {
            null -> FrameSlideshow(
                slideshowItems = slideshowItems,
                repository = repository,
                activePlaybackAlbumId = activePlaybackAlbumId.value,
                playbackAlbumName = playbackAlbumName,
                organizationGeneration = organizationGeneration,
                onOpenManage = { managePage = it },
                onOpenPairing = openPairing,
            )

            FrameManagePage.HOME -> FrameManageHomePage(
                items = items,
                albumState = albumState,
                repository = repository,
                activePlaybackAlbumId = activePlaybackAlbumId.value,
                connectionWarning = lanState.status == LanDiscoveryStatus.ERROR,
                onPlaybackAlbumChanged = setPlaybackAlbum,
                onOpenPage = { managePage = it },
                onOpenPairing = openPairing,
            )

            FrameManagePage.MEDIA -> FrameMediaPage(
                items = items,
                albumState = albumState,
                managementState = managementState,
                repository = repository,
                reviewManager = reviewManager,
                activePlaybackAlbumId = activePlaybackAlbumId.value,
                onPlaybackAlbumChanged = setPlaybackAlbum,
                onOpenPage = { managePage = it },
            )

            // The selected album can be missing, for example after a delete or a content reset.
            FrameManagePage.ALBUM_DETAIL -> {
                val album = albumState.selectedAlbum()
                if (album == null) {
                    // Navigation is a state write, so it runs in an effect rather than during
                    // composition; the page stays blank for that frame.
                    LaunchedEffect(Unit) { managePage = FrameManagePage.HOME }
                } else {
                    FrameAlbumDetailPage(
                        state = albumState,
                        repository = repository,
                        album = album,
                        onBack = { managePage = FrameManagePage.HOME },
                        modifier = Modifier.fillMaxSize(),
                        activePlaybackAlbumId = activePlaybackAlbumId.value,
                        onPlaybackAlbumChanged = setPlaybackAlbum,
                    )
                }
            }
        }
    }

    // A phone that scanned this frame's code asks to pair while the home is shown.
    if (pairingState.status == PairingStatus.VERIFY_CODE || pairingState.status == PairingStatus.LOCAL_CONFIRMED) {
        // onDismissRequest does nothing, so an outside tap or back press cannot close the prompt;
        // only the buttons answer it. The confirm button is disabled once the local side has
        // confirmed, which prevents a second confirmation while the status is LOCAL_CONFIRMED.
        AlertDialog(
            onDismissRequest = {},
            text = { Text(pairingState.sasCode.orEmpty(), style = MaterialTheme.typography.displayMedium) },
            confirmButton = {
                TextButton(
                    onClick = ConfirmCurrentPairing(pairingManager),
                    enabled = !pairingState.localConfirmed,
                    content = ComposableSingletonsFrameHomeActivity.pairSameCodeLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = RejectCurrentPairing(pairingManager), content = ComposableSingletonsFrameHomeActivity.pairRejectLabel)
            },
        )
    }
}

/**
 * Visible media of the playback album (all media when none is chosen), narrowed to the playback
 * media mode.
 */
internal fun frameSlideshowItems(
    items: List<InboxMediaItem>,
    activeAlbumId: String?,
    albumMediaIds: Set<String>,
    mediaMode: FramePlaybackMediaMode,
): List<InboxMediaItem> = items
    .filter { FrameMediaStatus.isVisible(it.status) }
    .filter { activeAlbumId == null || it.mediaId in albumMediaIds }
    .filter {
        // The three branches cover every playback mode. Example: items [photo a, video b, photo
        // c], album ids {a, b}, PHOTO_ONLY gives [a]; with no active album the id set is ignored
        // and the result is [a, c].
        when (mediaMode) {
            FramePlaybackMediaMode.PHOTO_ONLY -> !isVideoMedia(it)
            FramePlaybackMediaMode.VIDEO_ONLY -> isVideoMedia(it)
            FramePlaybackMediaMode.MIXED -> true
        }
    }

/**
 * Plays slideshowItems one at a time. A timer, the previous and next buttons and horizontal drags
 * all move one index, and a tap toggles the controls. The drag handler shares the index, offset
 * and direction holders with this function and decides how each page change animates. The function
 * also preloads the next item and loads the current item's details. It owns the note editor,
 * including speech input, and hides the ad banner's height from the controls by lifting them above
 * it.
 */
@Composable
private fun FrameSlideshow(
    slideshowItems: List<InboxMediaItem>,
    repository: PhotoOrganizationRepository,
    activePlaybackAlbumId: String?,
    playbackAlbumName: String?,
    organizationGeneration: Int,
    onOpenManage: (FrameManagePage) -> Unit,
    onOpenPairing: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val pagerScope = rememberCoroutineScope()
    // Held in a state object so that the drag handler, the timer and the buttons all move the same
    // index.
    val index = remember { mutableIntStateOf(0) }
    val dragOffsetPx = remember { mutableFloatStateOf(0f) }
    // Starts at 1 rather than 0 so that the width-based threshold below is never 0 before the
    // first layout; onSizeChanged keeps it at least 1 as well.
    val pagerWidthPx = remember { mutableFloatStateOf(1f) }
    // dragActive pauses the timer while a finger is down; dragSettling is handed to the drag
    // handler along with the other holders.
    val dragActive = remember { mutableStateOf(false) }
    val dragSettling = remember { mutableStateOf(false) }
    // 0 automatic, 1 button, 2 drag (already slid, so no further animation).
    val manualTransitionDirection = remember { mutableIntStateOf(0) }
    // Toggled by a tap anywhere on the slideshow; the close button sets it to false.
    val controlsVisible = remember { mutableStateOf(false) }
    // The ad banner covers the bottom of the screen; the controls stay above it.
    val bannerHeightPx = remember { mutableIntStateOf(0) }
    // null until the loader finishes, and also when it throws; the controls then show only the
    // album line.
    val currentPhotoDetails = remember { mutableStateOf<FrameSlideshowPhotoDetails?>(null) }
    // While the editor is open the timer is paused, so the photo being annotated stays on screen.
    val noteEditorVisible = remember { mutableStateOf(false) }
    // Holds the text being edited; typed and spoken input both append to it.
    val noteDraft = remember { mutableStateOf("") }
    // Disables the editor's controls and blocks dismissal while a save is running.
    val noteSaving = remember { mutableStateOf(false) }
    val noteSaveFailed = remember { mutableStateOf(false) }

    // The list can shrink, for example on an album switch or after media is hidden, while the
    // index still points past its end. The index then restarts at 0: index 5 with 3 items becomes
    // 0.
    if (index.intValue >= slideshowItems.size) index.intValue = 0
    val current = slideshowItems.getOrNull(index.intValue)
    // Wraps to the start: with 3 items and index 2 the next item is index 0. With a single item
    // there is no next, so nothing is preloaded.
    val nextItem = if (slideshowItems.size > 1) slideshowItems[(index.intValue + 1) % slideshowItems.size] else null
    // 72 dp in pixels, capped at a quarter of the width. At density 2 that is 144 px, and on a 400
    // px wide frame the cap brings it to 100 px.
    val swipeThresholdPx = with(density) { 72.dp.toPx() }.coerceAtMost(pagerWidthPx.floatValue / 4f)
    // Rebuilt when the list or the threshold changes, so a drag is always measured against the
    // current items and width.
    val dragHandler = remember(slideshowItems, swipeThresholdPx) {
        FrameSlideshowDragHandler(
            slideshowItems, dragSettling, dragActive, swipeThresholdPx, pagerScope, dragOffsetPx,
            pagerWidthPx, index, manualTransitionDirection, controlsVisible,
        )
    }

    // Photos advance on a timer; a video stays until it is paged away.
    LaunchedEffect(current?.mediaId, slideshowItems.size, dragActive.value, noteEditorVisible.value) {
        // Only photos advance on the timer: no item, a video, or fewer than two items leave the
        // index alone.
        if (current == null || isVideoMedia(current) || slideshowItems.size < 2) return@LaunchedEffect
        // Because dragActive and the editor's visibility are keys, letting go or closing the
        // editor restarts the effect with a full interval.
        if (dragActive.value || noteEditorVisible.value) return@LaunchedEffect
        // current's id is a key, so any change of item, including a manual one, cancels this delay
        // and starts a new 8-second wait.
        delay(SLIDESHOW_INTERVAL_MS)
        // Resetting to 0 makes the automatic step crossfade even if the last change was a drag.
        manualTransitionDirection.intValue = 0
        index.intValue = (index.intValue + 1) % slideshowItems.size
    }

    // Keyed on the next item's id, so each upcoming item is preloaded once, off the main thread.
    LaunchedEffect(nextItem?.mediaId) {
        nextItem?.let { withContext(Dispatchers.IO) { FrameSlideshowPreload(context, it).load() } }
    }

    // The details include the active album's description, so they also reload when the playback
    // album or the organization generation changes. runCatching turns a failed load into null
    // rather than a crash.
    LaunchedEffect(current?.mediaId, organizationGeneration, activePlaybackAlbumId) {
        currentPhotoDetails.value = current?.let { item ->
            withContext(Dispatchers.IO) {
                runCatching { FrameSlideshowPhotoDetailsLoader(repository, item, activePlaybackAlbumId).load() }.getOrNull()
            }
        }
    }

    // Appends the first recognition candidate to the draft. A cancelled or empty result carries no
    // list, and the draft stays as it was.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let {
            noteDraft.value = noteDraft.value + it
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { pagerWidthPx.floatValue = it.width.toFloat().coerceAtLeast(1f) }
            .pointerInput(slideshowItems, dragHandler)
            .clickable(interactionSource = null, indication = null) { controlsVisible.value = !controlsVisible.value },
        contentAlignment = Alignment.Center,
    ) {
        // With nothing to play, the screen offers pairing and management instead of a blank black
        // frame.
        if (current == null) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(R.string.bpf_review_slideshow_empty), color = Color.White)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = onOpenPairing, content = ComposableSingletonsFrameHomeActivity.pairConnectLabel)
                    Button(onClick = { onOpenManage(FrameManagePage.HOME) }, content = ComposableSingletonsFrameHomeActivity.frameManageLabel)
                }
            }
        } else {
            // The drag offset moves the whole animated content, so the current page follows the
            // finger until the handler settles it.
            AnimatedContent(
                targetState = current,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationX = dragOffsetPx.floatValue },
                transitionSpec = {
                    if (manualTransitionDirection.intValue == 2) {
                        EnterTransition.None togetherWith ExitTransition.None
                    } else {
                        fadeIn() togetherWith fadeOut()
                    }
                },
                contentKey = { it.mediaId },
                label = "frame_slideshow",
                content = ComposableSingletonsFrameHomeActivity.mediaPreviewContent,
            )
        }

        // The controls need a current item, since their buttons page and annotate it.
        if (controlsVisible.value && current != null) {
            FrameSlideshowControls(
                details = currentPhotoDetails.value,
                playbackAlbumName = playbackAlbumName,
                onPrevious = {
                    manualTransitionDirection.intValue = 1
                    index.intValue = if (index.intValue == 0) slideshowItems.lastIndex else index.intValue - 1
                },
                onNext = {
                    manualTransitionDirection.intValue = 1
                    index.intValue = (index.intValue + 1) % slideshowItems.size
                },
                onEditNote = {
                    noteDraft.value = currentPhotoDetails.value?.note.orEmpty()
                    noteSaveFailed.value = false
                    noteEditorVisible.value = true
                },
                onOpenManage = onOpenManage,
                onClose = { controlsVisible.value = false },
                bottomInset = with(density) { bannerHeightPx.intValue.toDp() },
            )
        }
    }

    // The banner gets the current media id, and its reported height drives the controls' bottom
    // inset.
    FrameSlideshowAds(mediaId = current?.mediaId, onBannerHeightChanged = { bannerHeightPx.intValue = it })

    // Requires a current item because the save writes the note to that item.
    if (noteEditorVisible.value && current != null) {
        AlertDialog(
            onDismissRequest = { if (!noteSaving.value) noteEditorVisible.value = false },
            title = ComposableSingletonsFrameHomeActivity.photoNoteLabel,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = noteDraft.value,
                        onValueChange = { noteDraft.value = it },
                        label = ComposableSingletonsFrameHomeActivity.photoNoteOptionalLabel,
                        enabled = !noteSaving.value,
                        minLines = 3,
                    )
                    // Starts speech recognition with the free-form model; the recognized text is
                    // appended to the draft by the launcher's callback.
                    TextButton(
                        onClick = {
                            runCatching {
                                // runCatching swallows the failure to launch when no activity
                                // handles the speech action, so the button then does nothing.
                                speechLauncher.launch(
                                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
                                )
                            }
                        },
                        content = ComposableSingletonsFrameHomeActivity.speechInputLabel,
                    )
                    // Shown after a failed save; pressing save again clears it first.
                    if (noteSaveFailed.value) Text(stringResource(R.string.bpf_v1_2_note_action_failed))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        noteSaving.value = true
                        noteSaveFailed.value = false
                        pagerScope.launch {
                            // Receives the state holders themselves rather than their values so
                            // that it can write the outcome into them once the save ends. current
                            // is the item captured when save was pressed. The call runs on the
                            // slideshow's composition scope, so leaving the slideshow cancels it.
                            frameSlideshowNoteSave(
                                repository, current, noteDraft, noteSaveFailed, currentPhotoDetails,
                                noteEditorVisible, controlsVisible, noteSaving,
                            )
                        }
                    },
                    enabled = !noteSaving.value,
                    content = ComposableSingletonsFrameHomeActivity.saveNoteLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { noteEditorVisible.value = false },
                    enabled = !noteSaving.value,
                    content = ComposableSingletonsFrameHomeActivity.noteCancelLabel,
                )
            },
        )
    }
}

/**
 * A BoxScope extension so that its parts can align to the slideshow box: the action buttons top
 * right and the info bar at the bottom centre, raised by bottomInset.
 */
@Composable
private fun BoxScope.FrameSlideshowControls(
    details: FrameSlideshowPhotoDetails?,
    playbackAlbumName: String?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onEditNote: () -> Unit,
    onOpenManage: (FrameManagePage) -> Unit,
    onClose: () -> Unit,
    bottomInset: Dp,
) {
    // Remembered once, using the default locale's medium date and short time.
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    Row(
        modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // MEDIA opens the media manager directly; the next button opens the management home.
        FilledTonalButton(onClick = { onOpenManage(FrameManagePage.MEDIA) }, content = ComposableSingletonsFrameHomeActivity.manageContentLabel)
        FilledTonalButton(onClick = { onOpenManage(FrameManagePage.HOME) }, content = ComposableSingletonsFrameHomeActivity.frameManageLabel)
        FilledTonalButton(onClick = onClose, content = ComposableSingletonsFrameHomeActivity.closeButtonLabel)
    }
    // The translucent black bar keeps white text readable over any photo, and the bottom padding
    // keeps it clear of the ad banner.
    Surface(
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInset).fillMaxWidth(),
        color = Color.Black.copy(alpha = 0.55f),
        contentColor = Color.White,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Shown only while a playback album is set, since playbackAlbumName is null otherwise.
            playbackAlbumName?.let { Text("${stringResource(R.string.bpf_c5e3_playing_now)} · $it", fontWeight = FontWeight.Bold) }
            details?.activeAlbumDescription?.let { Text(stringResource(R.string.bpf_v1_2_album_note_preview, it)) }
            details?.note?.let { Text(stringResource(R.string.bpf_v1_2_photo_note_preview, it)) }
            // The capture time is optional and appears only when the details have one; the
            // received time below appears whenever details exist.
            details?.capturedAtEpochMillis?.let {
                Text(stringResource(R.string.bpf_v1_2_slideshow_captured_at, dateFormat.format(Date(it))), style = MaterialTheme.typography.bodySmall)
            }
            details?.let {
                Text(stringResource(R.string.bpf_v1_2_slideshow_received_at, dateFormat.format(Date(it.receivedAtEpochMillis))), style = MaterialTheme.typography.bodySmall)
                if (it.albumNames.isNotEmpty()) {
                    // The item's album names are joined with the "、" separator into one line, and
                    // the line is omitted when the item belongs to no album.
                    Text(stringResource(R.string.bpf_v1_2_slideshow_albums, it.albumNames.joinToString("、")), style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onPrevious, content = ComposableSingletonsFrameHomeActivity.previousItemLabel)
                TextButton(onClick = onNext, content = ComposableSingletonsFrameHomeActivity.nextItemLabel)
                TextButton(onClick = onEditNote) {
                    // The label depends on whether a note already exists; a note of only spaces
                    // counts as none.
                    Text(stringResource(if (details?.note.isNullOrBlank()) R.string.bpf_v1_2_add_photo_note else R.string.bpf_v1_2_edit_photo_note))
                }
            }
        }
    }
}

/**
 * One slideshow page: the photo scaled to fit, or the video playing in place.
 */
@Composable
internal fun MediaPreview(
    item: InboxMediaItem,
    requestedSize: Int,
    modifier: Modifier,
    overlayColor: Color,
    overlaysVisible: Boolean,
) {
    // Needed to open the media URI when decoding the thumbnail.
    val context = LocalContext.current
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // Videos play in place; photos are decoded to a bitmap of the requested size.
        if (isVideoMedia(item)) {
            FrameSlideshowVideo(item, overlayColor, overlaysVisible)
        } else {
            // Starts as null, which shows the spinner, and decodes off the main thread. Each
            // change of URI or size restarts the decode, and a null result leaves the spinner in
            // place.
            val bitmap by produceState<ImageBitmap?>(null, item.mediaUri, requestedSize) {
                value = withContext(Dispatchers.IO) {
                    mediaPreviewThumbnail(context, Uri.parse(item.mediaUri), requestedSize)
                }
            }
            bitmap?.let {
                Image(bitmap = it, contentDescription = item.displayName, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } ?: CircularProgressIndicator(color = overlayColor)
        }
    }
}

/**
 * Plays one video in place. Every piece of state is keyed on the media id, so a new item gets a
 * new view holder, a new aspect ratio and fresh flags. The view is created by createVideoView,
 * which fills the holders passed to it.
 */
@Composable
private fun BoxScope.FrameSlideshowVideo(
    item: InboxMediaItem,
    overlayColor: Color,
    overlaysVisible: Boolean,
) {
    val videoView = remember(item.mediaId) { mutableStateOf<VideoView?>(null) }
    val prepared = remember(item.mediaId) { mutableStateOf(false) }
    // 16:9 until something replaces it; the AndroidView's aspect ratio reads this value.
    val aspect = remember(item.mediaId) { mutableFloatStateOf(16f / 9f) }
    val playing = remember(item.mediaId) { mutableStateOf(true) }
    val failed = remember(item.mediaId) { mutableStateOf(false) }
    // The disposer receives the holder rather than the view, so it sees whichever VideoView the
    // factory stored once the item changes or leaves.
    DisposableEffect(item.mediaId) { VideoPlayerDisposer(videoView) }

    // On failure the message replaces the player entirely and returns early, so the AndroidView
    // leaves composition.
    if (failed.value) {
        Surface(color = Color.Black.copy(alpha = 0.6f), content = ComposableSingletonsFrameHomeActivity.videoUnsupportedBody)
        return
    }
    // The factory runs once per AndroidView instance and receives the holders so it can record the
    // view, the prepared state, the aspect ratio, the playing state and failure.
    AndroidView(
        factory = { viewContext ->
            createVideoView(item, videoView, prepared, aspect, playing, { playing.value = false }, failed, viewContext)
        },
        modifier = Modifier.fillMaxWidth().aspectRatio(aspect.floatValue),
    )
    // The spinner overlays the view until it is prepared.
    if (!prepared.value) CircularProgressIndicator(color = overlayColor)
    // The seek row appears only after the video is prepared and while the overlays are visible.
    if (overlaysVisible && prepared.value) {
        Row(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)) {
            TextButton(
                onClick = { videoView.value?.let { it.seekTo((it.currentPosition - 10_000).coerceAtLeast(0)) } },
                content = ComposableSingletonsFrameHomeActivity.rewindLabel,
            )
            // Forward adds 10 seconds without clamping here; any limit is left to VideoView.
            TextButton(
                onClick = { videoView.value?.let { it.seekTo(it.currentPosition + 10_000) } },
                content = ComposableSingletonsFrameHomeActivity.forwardLabel,
            )
        }
    }
}

/**
 * The management home lists the playback choice, one card per album with visible and hidden
 * counts, storage figures and links to other screens. It also runs three flows with dialogs: album
 * creation, a confirmed switch to the phone role, and a two-step content reset. The reset is a job
 * object that writes its result, failure and in-flight flags back into state holders passed to it.
 */
@Composable
private fun FrameManageHomePage(
    items: List<InboxMediaItem>,
    albumState: FrameAlbumManagementState,
    repository: PhotoOrganizationRepository,
    activePlaybackAlbumId: String?,
    connectionWarning: Boolean,
    onPlaybackAlbumChanged: (String?) -> Unit,
    onOpenPage: (FrameManagePage?) -> Unit,
    onOpenPairing: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contentResetManager = remember { FrameContentResetManager(context) }
    var showCreateAlbumDialog by remember { mutableStateOf(false) }
    var createAlbumFailed by remember { mutableStateOf(false) }
    var createAlbumInFlight by remember { mutableStateOf(false) }
    var showSwitchToPhone by remember { mutableStateOf(false) }
    // 1: first confirmation, 2: final confirmation.
    var clearContentStep by remember { mutableIntStateOf(0) }
    // Kept as state objects rather than delegates so that FrameContentResetJob can write them from
    // its coroutine.
    val contentResetInFlight = remember { mutableStateOf(false) }
    val contentResetFailed = remember { mutableStateOf(false) }
    val contentResetResult = remember { mutableStateOf<FrameContentResetResult?>(null) }
    // The storage figures are read once for each new item list, so free space that changes for
    // other reasons is not refreshed until the list changes.
    val storageSummary = remember(items) { frameStorageSummary(context, items) }
    val albums = albumState.albums

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { onOpenPage(null) }, content = ComposableSingletonsFrameHomeActivity.backToSlideshowLabel)
                Text(stringResource(R.string.bpf_frame_manage), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
        }
        // The warning row appears only while LAN discovery reports an error.
        if (connectionWarning) item(content = ComposableSingletonsFrameHomeActivity.connectionWarningItem)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { onOpenPage(FrameManagePage.MEDIA) }, content = ComposableSingletonsFrameHomeActivity.manageContentLabel)
                OutlinedButton(onClick = onOpenPairing, content = ComposableSingletonsFrameHomeActivity.pairConnectLabel)
            }
        }
        item(content = ComposableSingletonsFrameHomeActivity.playbackAlbumHintItem)
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(stringResource(R.string.bpf_c5e3_all_photos), fontWeight = FontWeight.SemiBold)
                    // With no playback album the all-photos row says it is playing; otherwise it
                    // offers a button that clears the album.
                    if (activePlaybackAlbumId == null) {
                        Text(stringResource(R.string.bpf_c5e3_playing_now), color = MaterialTheme.colorScheme.primary)
                    } else {
                        TextButton(onClick = { onPlaybackAlbumChanged(null) }, content = ComposableSingletonsFrameHomeActivity.showAllLabel)
                    }
                }
            }
        }
        // Rows are keyed by album id, so reordering or deleting an album keeps each row's state
        // with its album.
        items(
            count = albums.size,
            key = ItemKeyLookup({ (it as FrameAlbum).albumId }, albums),
            contentType = ItemContentTypeLookup(ItemsDefaultContentType, albums),
        ) { index ->
            val album = albums[index]
            // The whole media-to-albums map is scanned for each album card. With memberships {m1:
            // {a}, m2: {a, b}}, album a gets {m1, m2}.
            val mediaIds = albumState.membershipsByMediaId.filterValues { album.albumId in it }.keys
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each count covers only ids found in the matching visible or hidden set; an
                    // id in neither set is counted in neither number.
                    Text(
                        stringResource(
                            R.string.bpf_c5e3_named_album_count,
                            album.name,
                            mediaIds.count { it in albumState.visibleMediaIds },
                            mediaIds.count { it in albumState.hiddenMediaIds },
                        ),
                        fontWeight = FontWeight.SemiBold,
                    )
                    album.description?.let { Text(stringResource(R.string.bpf_v1_2_album_note_preview, it), style = MaterialTheme.typography.bodySmall) }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (activePlaybackAlbumId == album.albumId) {
                            Text(stringResource(R.string.bpf_c5e3_playing_now), color = MaterialTheme.colorScheme.primary)
                        } else {
                            TextButton(onClick = { onPlaybackAlbumChanged(album.albumId) }, content = ComposableSingletonsFrameHomeActivity.playThisAlbumLabel)
                        }
                        // The album is selected before navigating, because the detail branch in
                        // Stage2DRoot reads selectedAlbum() and returns to HOME when it is null.
                        TextButton(
                            onClick = {
                                albumState.selectAlbum(album.albumId)
                                onOpenPage(FrameManagePage.ALBUM_DETAIL)
                            },
                            content = ComposableSingletonsFrameHomeActivity.viewAlbumPhotosLabel,
                        )
                    }
                }
            }
        }
        // Shown only when no custom album exists, after the album rows.
        if (albums.isEmpty()) item(content = ComposableSingletonsFrameHomeActivity.noCustomAlbumsItem)
        item {
            Button(
                onClick = {
                    createAlbumFailed = false
                    showCreateAlbumDialog = true
                },
                content = ComposableSingletonsFrameHomeActivity.createAlbumLabel,
            )
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.bpf_v1_6l2_r2_storage_title), fontWeight = FontWeight.SemiBold)
                    // Formatter.formatShortFileSize turns byte counts into short, locale-aware
                    // strings.
                    Text(stringResource(R.string.bpf_v1_6l2_r2_media_storage_used, Formatter.formatShortFileSize(context, storageSummary.mediaBytes)))
                    Text(
                        stringResource(
                            R.string.bpf_v1_6l2_r2_storage_free,
                            Formatter.formatShortFileSize(context, storageSummary.availableBytes),
                            Formatter.formatShortFileSize(context, storageSummary.totalBytes),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        item {
            OutlinedButton(
                onClick = { context.startActivity(Intent(context, FrameFamilyStatusActivity::class.java)) },
                content = ComposableSingletonsFrameHomeActivity.familyAndDeviceLabel,
            )
        }
        item {
            Card(
                onClick = { context.startActivity(Intent(context, FrameSystemGalleryActivity::class.java)) },
                modifier = Modifier.width(320.dp),
                content = ComposableSingletonsFrameHomeActivity.localAlbumCardContent,
            )
        }
        item(content = ComposableSingletonsFrameHomeActivity.padFamilyAdFreeCardItem)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only opens the confirmation; the role switch itself happens in that dialog's
                // confirm button.
                OutlinedButton(onClick = { showSwitchToPhone = true }, content = ComposableSingletonsFrameHomeActivity.switchToPhoneLabel)
                OutlinedButton(
                    onClick = { context.startActivity(AppUpdateActivity.manualIntent(context)) },
                    content = ComposableSingletonsFrameHomeActivity.checkUpdateLabel,
                )
                OutlinedButton(onClick = { SupportActions.openFeedbackEmail(context) }, content = ComposableSingletonsFrameHomeActivity.feedbackLabel)
            }
        }
        item {
            // Disabled while a reset runs, so a second reset cannot start on top of it.
            OutlinedButton(
                onClick = { clearContentStep = 1 },
                enabled = !contentResetInFlight.value,
                content = ComposableSingletonsFrameHomeActivity.clearContentActionLabel,
            )
        }
        // The spinner row is shown only while the reset job is running.
        if (contentResetInFlight.value) item { CircularProgressIndicator() }
    }

    // The create dialog reuses the album editor with no album; the fields dialog already blocks
    // dismissal while the create is in flight.
    if (showCreateAlbumDialog) {
        FrameEditAlbumDialog(
            album = null,
            albumMutationFailed = createAlbumFailed,
            albumMutationInFlight = createAlbumInFlight,
            onDismiss = { showCreateAlbumDialog = false },
            onSave = { name, description ->
                createAlbumFailed = false
                createAlbumInFlight = true
                scope.launch {
                    // The setters write this page's delegated flags, which the helper cannot reach
                    // directly.
                    createAlbumFromDialog(
                        repository, name, description, albumState,
                        { showCreateAlbumDialog = it }, { createAlbumFailed = it }, { createAlbumInFlight = it },
                    )
                }
            },
        )
    }

    if (showSwitchToPhone) {
        AlertDialog(
            onDismissRequest = { showSwitchToPhone = false },
            title = ComposableSingletonsFrameHomeActivity.switchToPhoneConfirmTitle,
            text = ComposableSingletonsFrameHomeActivity.switchToPhoneConfirmBody,
            confirmButton = {
                TextButton(
                    onClick = {
                        showSwitchToPhone = false
                        ProductRoleSwitchManager.switchRole(context, ProductRole.PHONE)
                    },
                    content = ComposableSingletonsFrameHomeActivity.switchConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showSwitchToPhone = false }, content = ComposableSingletonsFrameHomeActivity.switchCancelLabel) },
        )
    }

    // Two dialogs in turn, so a single accidental tap cannot erase content.
    when (clearContentStep) {
        1 -> AlertDialog(
            onDismissRequest = { clearContentStep = 0 },
            title = ComposableSingletonsFrameHomeActivity.clearContentTitle,
            confirmButton = { TextButton(onClick = { clearContentStep = 2 }, content = ComposableSingletonsFrameHomeActivity.clearContentContinueLabel) },
            dismissButton = { TextButton(onClick = { clearContentStep = 0 }, content = ComposableSingletonsFrameHomeActivity.clearContentCancelLabel) },
        )

        // The final step shows its warning text; confirming it launches the reset.
        2 -> AlertDialog(
            onDismissRequest = { clearContentStep = 0 },
            title = ComposableSingletonsFrameHomeActivity.clearContentFinalTitle,
            text = ComposableSingletonsFrameHomeActivity.clearContentFinalMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        clearContentStep = 0
                        contentResetFailed.value = false
                        contentResetInFlight.value = true
                        scope.launch {
                            // The job is built and called at once through its invoke operator; the
                            // reset manager, album state and result holders are handed to it.
                            FrameContentResetJob(
                                context, contentResetManager, albumState, contentResetResult, contentResetFailed, contentResetInFlight,
                            )()
                        }
                    },
                    content = ComposableSingletonsFrameHomeActivity.clearContentConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { clearContentStep = 0 }, content = ComposableSingletonsFrameHomeActivity.clearContentFinalCancelLabel) },
        )
    }

    // The done dialog shows while a result is present; both ways of closing it clear the result.
    if (contentResetResult.value != null) {
        AlertDialog(
            onDismissRequest = { contentResetResult.value = null },
            title = ComposableSingletonsFrameHomeActivity.clearContentDoneTitle,
            confirmButton = { TextButton(onClick = { contentResetResult.value = null }, content = ComposableSingletonsFrameHomeActivity.clearContentDoneOkLabel) },
        )
    }
    // The failure dialog is shown until the flag is cleared, and that flag is also cleared when a
    // new reset is confirmed.
    if (contentResetFailed.value) {
        AlertDialog(
            onDismissRequest = { contentResetFailed.value = false },
            title = ComposableSingletonsFrameHomeActivity.clearContentFailedTitle,
            text = ComposableSingletonsFrameHomeActivity.clearContentFailedMessage,
            confirmButton = { TextButton(onClick = { contentResetFailed.value = false }, content = ComposableSingletonsFrameHomeActivity.clearContentFailedOkLabel) },
        )
    }
}

// Space of the storage that holds the inbox, and what the received media take of it.
private fun frameStorageSummary(context: Context, items: List<InboxMediaItem>): FrameStorageSummary {
    // Measures the filesystem behind the app's external files directory, or the internal files
    // directory when getExternalFilesDir returns null.
    val stat = StatFs((context.getExternalFilesDir(null) ?: context.filesDir).path)
    // Total and available bytes come from the filesystem; the media figure is the sum of the
    // items' own sizeBytes. Example: items of 2 MB and 3 MB give 5 MB, whatever else shares the
    // disk.
    return FrameStorageSummary(stat.totalBytes, stat.availableBytes, items.sumOf { it.sizeBytes })
}

/**
 * The media manager narrows the inbox twice: the album filter picks the scope, then the management
 * filter picks what is shown. Selection, the batch album dialog and the grid all work on the shown
 * list. Album creation and batch membership changes use the shared albumState flags, so their
 * errors also show on this page's status line.
 */
@Composable
private fun FrameMediaPage(
    items: List<InboxMediaItem>,
    albumState: FrameAlbumManagementState,
    managementState: FramePhotoManagementState,
    repository: PhotoOrganizationRepository,
    reviewManager: FrameReviewManager,
    activePlaybackAlbumId: String?,
    onPlaybackAlbumChanged: (String?) -> Unit,
    onOpenPage: (FrameManagePage?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var detailMediaId by remember { mutableStateOf<String?>(null) }
    var showCreateAlbum by remember { mutableStateOf(false) }
    var showBatchAlbums by remember { mutableStateOf(false) }
    val batchAlbumIds = remember { mutableStateOf(emptySet<String>()) }
    // First filter: all media, uncategorized media or one album's media, chosen by the chips
    // below.
    val scopeItems = albumState.filtered(items)
    // Second filter, applied inside that scope; the toolbar receives both lists.
    val shownItems = managementState.filtered(scopeItems)
    // Only shown items whose entry is true count as selected. A selected item hidden by a filter
    // drops out of the batch action.
    val selectedMediaIds = shownItems.map { it.mediaId }.filter { managementState.selectedIds[it] == true }
    // Rebuilt when the shown list or the management state changes; tapping a tile opens its detail
    // dialog.
    val gridItem = remember(shownItems, managementState) {
        FrameMediaGridItem(shownItems, managementState) { detailMediaId = it.mediaId }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { onOpenPage(FrameManagePage.HOME) }, content = ComposableSingletonsFrameHomeActivity.backLabel)
            Text(stringResource(R.string.bpf_v1_6l2_manage_content), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                FilterChip(
                    selected = albumState.filterMode == FrameAlbumFilterMode.ALL,
                    onClick = selectAllAction(albumState),
                    label = { Text(stringResource(R.string.bpf_c5e3_all_photos)) },
                )
            }
            item {
                FilterChip(
                    selected = albumState.filterMode == FrameAlbumFilterMode.UNCATEGORIZED,
                    onClick = selectUncategorizedAction(albumState),
                    label = { Text(stringResource(R.string.bpf_c5e1_album_filter_uncategorized)) },
                )
            }
            // One chip per album; a chip is marked only when the filter is in album mode and its
            // id is the one selected.
            items(albumState.albums.size) { index ->
                val album = albumState.albums[index]
                FilterChip(
                    selected = albumState.filterMode == FrameAlbumFilterMode.ALBUM && albumState.selectedAlbumId == album.albumId,
                    onClick = { albumState.selectAlbum(album.albumId) },
                    label = { Text(album.name) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(
                onClick = {
                    albumState.mutationFailed = false
                    showCreateAlbum = true
                },
                content = createAlbumConfirmText,
            )
            // With an album selected, the row offers playing it (unless it already plays) and
            // opening its detail. Without one, the row offers switching back to all photos when an
            // album is playing.
            val selectedAlbum = albumState.selectedAlbum()
            if (selectedAlbum != null) {
                if (activePlaybackAlbumId != selectedAlbum.albumId) {
                    TextButton(onClick = { onPlaybackAlbumChanged(selectedAlbum.albumId) }, content = playThisAlbumText)
                }
                TextButton(onClick = { onOpenPage(FrameManagePage.ALBUM_DETAIL) }, content = ComposableSingletonsFrameHomeActivity.viewAlbumPhotosLabel)
            } else if (activePlaybackAlbumId != null) {
                TextButton(onClick = { onPlaybackAlbumChanged(null) }, content = playAllPhotosText)
            }
            // The batch action needs selection mode, at least one selected shown item and at least
            // one album to add to.
            if (managementState.selectionMode && selectedMediaIds.isNotEmpty() && albumState.albums.isNotEmpty()) {
                TextButton(
                    onClick = {
                        albumState.mutationFailed = false
                        batchAlbumIds.value = emptySet()
                        showBatchAlbums = true
                    },
                ) { batchChooseAlbumsTitleText() }
            }
        }
        // Shared with the create and batch dialogs, so their last failure also shows here.
        if (albumState.mutationFailed) Text(stringResource(R.string.bpf_c5e1_album_action_failed), style = MaterialTheme.typography.bodySmall)
        // The toolbar is given both the album scope and the shown list.
        FramePhotoManagementToolbar(managementState, scopeItems, shownItems, reviewManager)
        // The empty message sits above the grid, which still takes the remaining height.
        if (shownItems.isEmpty()) {
            Text(stringResource(R.string.bpf_c5d2_filter_empty), modifier = Modifier.padding(vertical = 24.dp))
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Tiles are keyed by media id, so selection and scroll position follow each item when
            // the list changes.
            items(
                count = shownItems.size,
                key = FrameMediaGridKeyLambda({ it.mediaId }, shownItems),
                contentType = FrameMediaGridContentTypeLambda(FrameMediaGridNullKey, shownItems),
            ) { index -> gridItem(this, index) }
        }
        // The batch bar works on the shown list, like the selection above.
        FramePhotoManagementBatchBar(managementState, shownItems, reviewManager)
    }

    // The detail item is looked up in the full inbox list, not the shown one, so the dialog stays
    // open even if a filter change hides the item. It closes on its own only when the item leaves
    // the inbox.
    items.firstOrNull { it.mediaId == detailMediaId }?.let { item ->
        Dialog(onDismissRequest = { detailMediaId = null }) {
            // The card's 4:3 preview spans its width: a bounded width keeps its buttons in the window.
            Box(Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState())) {
                // The card gets the same management state and review manager as the grid, so its
                // actions show up in the grid.
                ManagedReviewCard(item, managementState, reviewManager, repository)
            }
        }
    }

    // Unlike the home page, this dialog keeps its in-flight and failure flags in albumState.
    if (showCreateAlbum) {
        FrameAlbumFieldsDialog(
            initialName = "",
            initialDescription = "",
            failed = albumState.mutationFailed,
            inFlight = albumState.mutationInFlight,
            title = { Text(stringResource(R.string.bpf_c5e1_create_album_action)) },
            nameLabel = albumNameLabelText,
            descriptionLabel = albumNoteStoryText,
            confirmLabel = createAlbumConfirmText,
            cancelLabel = albumEditorCancelText,
            onDismiss = { showCreateAlbum = false },
            onSave = { name, description ->
                albumState.mutationFailed = false
                albumState.mutationInFlight = true
                scope.launch {
                    // The dialog closes only if albumState.mutationFailed is false once the call
                    // returns; otherwise it stays open with the error.
                    frameAlbumManagementToolbarMutation(albumState, repository, name, description)
                    if (!albumState.mutationFailed) showCreateAlbum = false
                }
            },
        )
    }

    // Lists every album as a checkbox; the chosen ids are collected in batchAlbumIds.
    if (showBatchAlbums) {
        AlertDialog(
            onDismissRequest = { showBatchAlbums = false },
            title = batchChooseAlbumsTitleText,
            text = {
                Column {
                    albumState.albums.forEach { album ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = album.albumId in batchAlbumIds.value,
                                onCheckedChange = { checked ->
                                    batchAlbumIds.value = if (checked) batchAlbumIds.value + album.albumId else batchAlbumIds.value - album.albumId
                                },
                            )
                            Text(album.name)
                        }
                    }
                    if (albumState.mutationFailed) Text(stringResource(R.string.bpf_c5e1_album_action_failed))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        albumState.mutationFailed = false
                        albumState.mutationInFlight = true
                        val mediaIds = selectedMediaIds
                        scope.launch {
                            frameBatchPhotoAlbumMutation(albumState, mediaIds, batchAlbumIds.value, repository, batchAlbumIds)
                            if (!albumState.mutationFailed) {
                                showBatchAlbums = false
                                // On success the dialog closes and the selection is cleared; on
                                // failure both stay, and the message appears in the dialog.
                                managementState.clearSelection()
                            }
                        }
                    },
                    enabled = batchAlbumIds.value.isNotEmpty() && !albumState.mutationInFlight,
                    content = batchApplyAlbumMembershipText,
                )
            },
            dismissButton = { TextButton(onClick = { showBatchAlbums = false }, content = batchChooseAlbumsCancelText) },
        )
    }
}

/**
 * Only arranges the album page: a header with back, the optional description, the play, edit and
 * delete row, and the viewer slot. Every action goes through the given callbacks.
 */
@Composable
private fun FrameAlbumDetailPageLayout(
    album: FrameAlbum,
    activePlaybackAlbumId: String?,
    viewerHost: @Composable () -> Unit,
    onPlayAlbum: () -> Unit,
    onEditAlbum: () -> Unit,
    onDeleteAlbum: () -> Unit,
    onBack: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onBack, content = ComposableSingletonsFrameHomeActivity.backLabel)
                Text(album.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
        }
        // The description row is added only when the album has one.
        album.description?.let { item { Text(stringResource(R.string.bpf_v1_2_album_note_preview, it)) } }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The album that is already playing shows a marker instead of the play button.
                if (activePlaybackAlbumId == album.albumId) {
                    Text(stringResource(R.string.bpf_c5e3_playing_now), color = MaterialTheme.colorScheme.primary)
                } else {
                    Button(onClick = onPlayAlbum, content = ComposableSingletonsFrameHomeActivity.playThisAlbumLabel)
                }
                OutlinedButton(onClick = onEditAlbum, content = ComposableSingletonsFrameHomeActivity.editAlbumLabel)
                OutlinedButton(onClick = onDeleteAlbum, content = ComposableSingletonsFrameHomeActivity.deleteAlbumLabel)
            }
        }
        // The viewer is placed as a single item, so its own LazyRow scrolls sideways inside this
        // column.
        item { viewerHost() }
    }
}

// The album's media: the chosen one large, all of them in a strip below.
@Composable
private fun FrameAlbumPhotoViewer(
    album: FrameAlbum,
    repository: PhotoOrganizationRepository,
    context: Context,
    onChanged: () -> Unit,
) {
    // Cover updates launch here and are cancelled if the viewer leaves composition.
    val scope = rememberCoroutineScope()
    // This viewer builds its own review manager from the context, remembered per context, and
    // collects its items to show the album's media.
    val reviewManager = remember(context) { FrameReviewManager(context) }
    val items by reviewManager.getItems().collectAsState()
    val generation by PhotoOrganizationRepository.generation.collectAsState()
    // The ordered ids come from the repository and are reloaded when the album or the organization
    // generation changes; the list is empty until the first load finishes.
    var albumMediaIds by remember(album.albumId) { mutableStateOf(emptyList<String>()) }
    var selectedMediaId by remember(album.albumId) { mutableStateOf<String?>(null) }
    LaunchedEffect(album.albumId, generation) {
        albumMediaIds = withContext(Dispatchers.IO) { repository.listPhotosForAlbum(album.albumId).map { it.mediaId } }
    }
    // Keeps the album's order and drops ids with no matching inbox item, such as media that are no
    // longer in the inbox.
    val photos = albumMediaIds.mapNotNull { id -> items.firstOrNull { it.mediaId == id } }
    // An unknown selection, including the initial null, gives -1, and coercion turns that into the
    // first photo.
    val currentIndex = photos.indexOfFirst { it.mediaId == selectedMediaId }.coerceAtLeast(0)
    val current = photos.getOrNull(currentIndex)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (current != null) {
            FrameManagementPreview(current, 1600, Modifier.fillMaxWidth().height(360.dp), isVideoMedia(current))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = { selectedMediaId = photos[if (currentIndex == 0) photos.lastIndex else currentIndex - 1].mediaId },
                    content = ComposableSingletonsFrameHomeActivity.previousItemLabel,
                )
                TextButton(
                    onClick = { selectedMediaId = photos[(currentIndex + 1) % photos.size].mediaId },
                    content = ComposableSingletonsFrameHomeActivity.nextItemLabel,
                )
                // The set-cover button is hidden when the shown item is already the album's cover.
                if (album.coverMediaId != current.mediaId) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                val succeeded = withContext(Dispatchers.IO) {
                                    // Copies every album field except the cover, which becomes the
                                    // shown item's id.
                                    launchMutationSucceeded {
                                        repository.updateAlbum(
                                            album.albumId, album.name, album.description, current.mediaId, album.startDateEpochMillis,
                                            album.endDateEpochMillis, album.locationText, album.slideshowEnabled, album.sortOrder,
                                        )
                                    }
                                }
                                // Only a successful update triggers the refresh; a failed one
                                // changes nothing on screen.
                                if (succeeded) onChanged()
                            }
                        },
                        content = setCoverText,
                    )
                }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown in the strip when the album has no media.
            if (photos.isEmpty()) item(content = ComposableSingletonsFrameHomeActivity.albumEmptyItem)
            // The strip is limited to the first 60 items, while the large view's previous and next
            // buttons still cycle through all of them.
            val shown = photos.take(ALBUM_VIEWER_MAX_ITEMS)
            items(shown.size, key = { shown[it].mediaId }) { index ->
                val photo = shown[index]
                FrameManagementPreview(
                    photo,
                    320,
                    Modifier.size(112.dp).clickable { selectedMediaId = photo.mediaId },
                    isVideoMedia(photo),
                )
            }
            // Added after the strip when the album holds more than the strip shows.
            if (photos.size > ALBUM_VIEWER_MAX_ITEMS) item(content = ComposableSingletonsFrameHomeActivity.albumSizeNoteItem)
        }
    }
}

// Name and description of a new album (album == null) or of an existing one.
@Composable
private fun FrameEditAlbumDialog(
    album: FrameAlbum?,
    albumMutationFailed: Boolean,
    albumMutationInFlight: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    // In edit mode the album's current name and description become the fields' starting text; an
    // absent description starts empty.
    FrameAlbumFieldsDialog(
        initialName = album?.name.orEmpty(),
        initialDescription = album?.description.orEmpty(),
        failed = albumMutationFailed,
        inFlight = albumMutationInFlight,
        title = {
            Text(stringResource(if (album == null) R.string.bpf_c5e1_create_album_action else R.string.bpf_c5e1_edit_album_action))
        },
        nameLabel = ComposableSingletonsFrameHomeActivity.albumNameLabel,
        descriptionLabel = ComposableSingletonsFrameHomeActivity.albumDescriptionLabel,
        confirmLabel = if (album == null) ComposableSingletonsFrameHomeActivity.createAlbumLabel else ComposableSingletonsFrameHomeActivity.editAlbumLabel,
        cancelLabel = ComposableSingletonsFrameHomeActivity.albumEditorCancelLabel,
        onDismiss = onDismiss,
        onSave = onSave,
    )
}

/**
 * The shared album editor with a name field and a description field. The confirm button passes the
 * raw, untrimmed text to onSave, and the caller decides what happens next. The in-flight flag
 * locks the fields, both buttons and outside dismissal.
 */
@Composable
private fun FrameAlbumFieldsDialog(
    initialName: String,
    initialDescription: String,
    failed: Boolean,
    inFlight: Boolean,
    title: @Composable () -> Unit,
    nameLabel: @Composable () -> Unit,
    descriptionLabel: @Composable () -> Unit,
    confirmLabel: @Composable RowScope.() -> Unit,
    cancelLabel: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    // Remembered without keys, so the initial values are read only when the dialog enters
    // composition; the callers remove and re-add it to reset them.
    var name by remember { mutableStateOf(initialName) }
    var description by remember { mutableStateOf(initialDescription) }
    AlertDialog(
        onDismissRequest = { if (!inFlight) onDismiss() },
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = nameLabel, singleLine = true, enabled = !inFlight)
                OutlinedTextField(value = description, onValueChange = { description = it }, label = descriptionLabel, minLines = 2, enabled = !inFlight)
                // Shown in the error colour under the fields while the caller's failure flag is
                // set.
                if (failed) Text(stringResource(R.string.bpf_c5e1_album_action_failed), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name, description) }, enabled = name.isNotBlank() && !inFlight, content = confirmLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !inFlight, content = cancelLabel) },
    )
}

/**
 * A confirmation with no fields; its message slot shows the failure text only after a failed
 * delete.
 */
@Composable
private fun FrameDeleteAlbumConfirmDialog(
    albumMutationFailed: Boolean,
    albumMutationInFlight: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!albumMutationInFlight) onDismiss() },
        title = ComposableSingletonsFrameHomeActivity.deleteAlbumTitle,
        text = if (albumMutationFailed) {
            { Text(stringResource(R.string.bpf_c5e1_album_action_failed)) }
        } else {
            // A null text slot leaves the dialog with only its title and buttons.
            null
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !albumMutationInFlight, content = ComposableSingletonsFrameHomeActivity.deleteAlbumConfirmLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !albumMutationInFlight, content = ComposableSingletonsFrameHomeActivity.deleteAlbumCancelLabel)
        },
    )
}
