/*
 * Picks between a first-run role chooser, a phone media-discovery screen and a photo-frame screen,
 * based on a device role stored by AppSettingsRepository. BestPhotoFrameApp collects that role as
 * lifecycle-aware state, and each screen's callbacks write or clear it in a coroutine, which
 * recomposes into the matching screen. The phone screen checks media permissions, loads a snapshot
 * of recent media through MediaRepository and shows a summary plus a thumbnail grid. The frame
 * screen shows a clock, the date and free storage, and has maintenance buttons that a tap anywhere
 * shows or hides. formatBytes is shared by both screens to turn byte counts into one-decimal KB,
 * MB or GB text.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.example.bestphotoframe.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.StatFs
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.bestphotoframe.data.AppSettingsRepository
import com.example.bestphotoframe.data.DeviceRole
import com.example.bestphotoframe.data.LocalMediaItem
import com.example.bestphotoframe.data.LocalMediaSnapshot
import com.example.bestphotoframe.data.MediaRepository
import com.example.bestphotoframe.ui.designsystem.BpfSpacing
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable: there is no navigation stack, so the role value alone decides which screen is
 * shown, and changing it swaps the whole screen.
 */
@Composable
fun BestPhotoFrameApp() {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val repository = remember { AppSettingsRepository(appContext) }
    // The null initial value means the chooser is shown both when no role is stored and before the
    // flow's first emission arrives.
    val role by repository.role.collectAsStateWithLifecycle(initialValue = null)
    val scope = rememberCoroutineScope()

    // Every branch writes through the repository rather than local state, so the choice is
    // persisted and the next emission of repository.role drives the screen switch.
    when (role) {
        null -> RoleChooser(
            onPhone = { scope.launch { repository.setRole(DeviceRole.PHONE) } },
            onFrame = { scope.launch { repository.setRole(DeviceRole.FRAME) } },
        )
        DeviceRole.PHONE -> PhoneHome(onResetRole = { scope.launch { repository.clearRole() } })
        DeviceRole.FRAME -> FrameHome(onResetRole = { scope.launch { repository.clearRole() } })
    }
}

/** 角色选择页：第一次必须答这道题。 */
@Composable
private fun RoleChooser(onPhone: () -> Unit, onFrame: () -> Unit) {
    // Windows at least 840dp wide put the two role cards side by side. Narrower windows stack them
    // in a full-width column, so both branches must be kept in sync when card text changes.
    val canUseTwoColumns = currentWindowAdaptiveInfo(true).windowSizeClass
        .isWidthAtLeastBreakpoint(840)
    Scaffold(topBar = { TopAppBar(title = { Text("BestPhotoFrame") }) }) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(BpfSpacing.lg),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 1040.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(BpfSpacing.lg),
            ) {
                Text("这台设备要做什么？", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    text = "首次选择后会记住。以后可在页面右上角切换设备角色。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )

                if (canUseTwoColumns) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(BpfSpacing.md),
                    ) {
                        RoleCard(
                            modifier = Modifier.weight(1f),
                            title = "手机",
                            body = "发现手机最近的照片和视频，后续主动转存到家庭 Pad。",
                            actionText = "使用手机模式",
                            action = onPhone,
                        )
                        RoleCard(
                            modifier = Modifier.weight(1f),
                            title = "家庭相框 Pad",
                            body = "接收、保存、整理家庭照片，并作为相框持续展示。",
                            actionText = "使用相框模式",
                            action = onFrame,
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(BpfSpacing.md),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        RoleCard(
                            modifier = Modifier.fillMaxWidth(),
                            title = "手机",
                            body = "发现手机最近的照片和视频，后续主动转存到家庭 Pad。",
                            actionText = "使用手机模式",
                            action = onPhone,
                        )
                        RoleCard(
                            modifier = Modifier.fillMaxWidth(),
                            title = "家庭相框 Pad",
                            body = "接收、保存、整理家庭照片，并作为相框持续展示。",
                            actionText = "使用相框模式",
                            action = onFrame,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The card fills whatever modifier the caller passes: a weight of 1 in the two-column row, or full
 * width in the stacked column.
 */
@Composable
private fun RoleCard(
    modifier: Modifier,
    title: String,
    body: String,
    actionText: String,
    action: () -> Unit,
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier = Modifier.padding(BpfSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(BpfSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = action, modifier = Modifier.fillMaxWidth()) { Text(actionText) }
        }
    }
}

/** 手机角色首页：默认是发现页，先看最近 100 项，不默认上传。 */
@Composable
private fun PhoneHome(onResetRole: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { MediaRepository(context.applicationContext) }
    // 授权结果返回或点刷新时递增，触发重新检查权限并重新读取媒体
    var permissionVersion by rememberSaveable { mutableStateOf(0) }
    var snapshot by remember { mutableStateOf<LocalMediaSnapshot?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // The list matches what hasMediaAccess checks. API 33 and later asks for image and video
    // access, API 34 and later also asks for user-selected visual access, and older releases ask
    // for READ_EXTERNAL_STORAGE. It is computed once per composition lifetime.
    val requiredPermissions = remember {
        buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_MEDIA_IMAGES)
                add(Manifest.permission.READ_MEDIA_VIDEO)
                if (Build.VERSION.SDK_INT >= 34) add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            } else {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }.toTypedArray()
    }
    // The grant results are ignored; bumping permissionVersion is enough, because it makes granted
    // re-query the system below.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissionVersion++ }

    // Re-checked only when permissionVersion changes, so a grant made outside the app shows up
    // after the next launcher result or refresh tap.
    val granted = remember(permissionVersion) { hasMediaAccess(context) }
    // Keyed on permissionVersion too, so a refresh tap restarts the effect and reloads even when
    // granted stays true. At most 100 recent items are loaded, and isLoading brackets the suspend
    // call.
    LaunchedEffect(granted, permissionVersion) {
        if (granted) {
            isLoading = true
            snapshot = repository.loadRecentMedia(100)
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("手机发现页") },
                actions = { TextButton(onClick = onResetRole) { Text("换角色") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(BpfSpacing.md)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(BpfSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // With no media access, only the permission card is shown; the summary, grid and
            // transfer card all sit behind a grant.
            if (!granted) {
                PermissionCard(onRequest = { permissionLauncher.launch(requiredPermissions) })
            } else {
                MediaSummaryCard(
                    snapshot = snapshot,
                    isLoading = isLoading,
                    onRefresh = { permissionVersion++ },
                )
                // The state delegate is copied into a local so the null check smart-casts for the
                // grid call below.
                val current = snapshot
                if (current != null && current.items.isNotEmpty()) {
                    // Only the first 12 of up to 100 loaded items get thumbnails, while the
                    // summary card reports totals for the whole snapshot.
                    RecentMediaGrid(repository = repository, items = current.items.take(12))
                } else if (!isLoading) {
                    Card {
                        Text(
                            text = "相册暂时没有可发现的照片或视频。",
                            modifier = Modifier.padding(BpfSpacing.lg),
                        )
                    }
                }
                TransferPlaceholderCard()
            }
        }
    }
}

/**
 * Explains that granting access only scans locally, then hands the request back to PhoneHome's
 * launcher through onRequest.
 */
@Composable
private fun PermissionCard(onRequest: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(BpfSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(BpfSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("允许访问照片和视频", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(
                "BestPhotoFrame 只在本机扫描媒体。不会因为授权就自动上传；后续仍需你主动点击转存。",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Button(onClick = onRequest, modifier = Modifier.fillMaxWidth()) { Text("授权读取媒体") }
        }
    }
}

/**
 * A null snapshot is treated like loading, so the progress bar shows until the first load
 * finishes. Size text goes through formatBytes, for example 1,572,864 total bytes renders as "1.5
 * MB".
 */
@Composable
private fun MediaSummaryCard(snapshot: LocalMediaSnapshot?, isLoading: Boolean, onRefresh: () -> Unit) {
    Card {
        Column(
            modifier = Modifier.fillMaxWidth().padding(BpfSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(BpfSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("最近媒体", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = onRefresh) { Text("刷新") }
            }
            // Once a snapshot exists, a refresh sets isLoading and swaps the figures back to the
            // progress bar until the reload completes.
            if (isLoading || snapshot == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text("正在读取系统相册…")
            } else {
                Text(
                    text = "${snapshot.totalCount} 项 · ${formatBytes(snapshot.totalBytes)}",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = "${snapshot.photoCount} 张照片 · ${snapshot.videoCount} 个视频（最多显示最近 100 项）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Shows each item as a fixed 104 by 140dp tile, with its thumbnail if one is available and a PHOTO
 * or VIDEO label if not.
 */
@Composable
private fun RecentMediaGrid(repository: MediaRepository, items: List<LocalMediaItem>) {
    // Thumbnails are cached by item id for as long as this grid stays composed, and a
    // snapshot-state map makes each new entry recompose only the tiles that read it.
    val thumbnails = remember { mutableStateMapOf<Long, ImageBitmap?>() }
    Column(verticalArrangement = Arrangement.spacedBy(BpfSpacing.sm), horizontalAlignment = Alignment.Start) {
        Text("最近照片和视频", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
        // The grid sits inside a vertically scrolling Column, and a lazy grid cannot take
        // unbounded height there, so it gets a fixed 340dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 104.dp),
            modifier = Modifier.height(340.dp),
            verticalArrangement = Arrangement.spacedBy(BpfSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(BpfSpacing.sm),
        ) {
            // Keying by id keeps each tile's effect and slot tied to its media item when the list
            // order changes after a refresh.
            items(items, key = { it.id }) { item ->
                Box(
                    modifier = Modifier
                        .size(width = 104.dp, height = 140.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // Keyed on item.id, so a tile that stays composed starts its load once, and
                    // the effect is cancelled when the tile leaves composition.
                    LaunchedEffect(item.id) {
                        loadThumbnailInto(thumbnails, item, repository)
                    }
                    // Whatever loadThumbnailInto leaves under this id is drawn cropped to fill the
                    // tile; a missing or null entry falls back to the text label.
                    val image = thumbnails[item.id]
                    if (image != null) {
                        Image(bitmap = image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    } else {
                        Text(if (item.isVideo) "VIDEO" else "PHOTO", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}

/**
 * Reserves space for the transfer flow; its button is disabled, so the card has no action.
 */
@Composable
private fun TransferPlaceholderCard() {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(BpfSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(BpfSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("转存到家庭 Pad", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text("配对流程在下一里程碑接入。当前版本只做媒体发现和权限边界。")
            Button(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth()) { Text("开始配对（即将开放）") }
        }
    }
}

/** 相框角色首页：点按任意处显示或隐藏维护按钮。 */
@Composable
private fun FrameHome(onResetRole: () -> Unit) {
    val context = LocalContext.current
    // Free space is read once when FrameHome enters composition and is not refreshed while it
    // stays on screen.
    val storage = remember { readStorage(context) }
    // Starts visible and survives configuration changes through rememberSaveable; the clickable
    // background flips it on every tap.
    var showMaintenance by rememberSaveable { mutableStateOf(true) }
    var now by remember { mutableStateOf(LocalDateTime.now()) }
    // Runs for as long as FrameHome is composed. Updating now every 30 seconds keeps the HH:mm
    // clock at most about 30 seconds behind a minute change.
    LaunchedEffect(Unit) {
        while (true) {
            now = LocalDateTime.now()
            delay(30_000)
        }
    }
    // Both strings are recomputed only when now changes, so the formatters run at most once per
    // 30-second tick.
    val clock = remember(now) { now.format(DateTimeFormatter.ofPattern("HH:mm")) }
    // Pattern letters give month and day numbers followed by the full weekday name, which comes
    // from the default locale.
    val dateText = remember(now) { now.format(DateTimeFormatter.ofPattern("M月d日 EEEE")) }
    // The vertical gradient background fills the screen and also takes every tap, so a tap
    // anywhere outside the buttons toggles the maintenance bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.inverseSurface)))
            .clickable { showMaintenance = !showMaintenance },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(BpfSpacing.sm)) {
            Text("家庭相框", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.inverseOnSurface)
            Text("等待家庭照片", color = MaterialTheme.colorScheme.inverseOnSurface)
            Text("可用 ${formatBytes(storage.freeBytes)}", color = MaterialTheme.colorScheme.inverseOnSurface.copy(alpha = 0.75f))
        }
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(BpfSpacing.xl), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(clock, style = MaterialTheme.typography.displayMedium, color = MaterialTheme.colorScheme.inverseOnSurface)
            Text(dateText, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.inverseOnSurface)
        }
        // Only the change-role button has an action here; it routes to onResetRole, which clears
        // the stored role and returns to the chooser.
        if (showMaintenance) {
            Surface(modifier = Modifier.align(Alignment.BottomEnd).padding(BpfSpacing.lg), shape = MaterialTheme.shapes.extraLarge) {
                Row(modifier = Modifier.padding(BpfSpacing.sm), horizontalArrangement = Arrangement.spacedBy(BpfSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    FilledTonalButton(onClick = {}) { Text("首次配对") }
                    OutlinedButton(onClick = onResetRole) { Text("换角色") }
                }
            }
        }
    }
}

/**
 * Both sizes are in bytes from StatFs; the frame screen shows only freeBytes.
 */
private data class StorageSnapshot(val totalBytes: Long, val freeBytes: Long)

/**
 * On API 33 and later, any one of image, video or, from API 34, user-selected access counts as
 * access, so partial grants still unlock the phone screen.
 */
private fun hasMediaAccess(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED ||
        (Build.VERSION.SDK_INT >= 34 && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED)
} else {
    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}

/**
 * StatFs on the app's files directory reports the volume holding app data; availableBytes counts
 * only space usable by the app, not blocks reserved for the system.
 */
private fun readStorage(context: Context): StorageSnapshot {
    val stat = StatFs(context.filesDir.absolutePath)
    return StorageSnapshot(stat.totalBytes, stat.availableBytes)
}

/**
 * Uses 1024-based units and rounds to one decimal by scaling by 10, rounding to an Int and
 * dividing by 10.0. For example 1536 becomes 1.5 KB and 1,073,741,824 becomes 1.0 GB.
 */
private fun formatBytes(bytes: Long): String {
    // Zero and negative counts both render as "0 B" rather than passing a negative value through
    // the unit branches.
    if (bytes <= 0L) return "0 B"
    val value = bytes.toDouble()
    return when {
        // Thresholds are checked from largest to smallest so each value takes the biggest unit it
        // reaches. Values under 1024 print as whole bytes, for example "500 B".
        value >= 1024.0 * 1024 * 1024 -> "${(value / (1024.0 * 1024 * 1024) * 10).roundToInt() / 10.0} GB"
        value >= 1024.0 * 1024 -> "${(value / (1024.0 * 1024) * 10).roundToInt() / 10.0} MB"
        value >= 1024.0 -> "${(value / 1024.0 * 10).roundToInt() / 10.0} KB"
        else -> "$bytes B"
    }
}
