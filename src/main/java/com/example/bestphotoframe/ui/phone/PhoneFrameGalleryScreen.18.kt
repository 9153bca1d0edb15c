package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum

// Content of the filter drawer: filter choices, media type choices, album choices and sort choices.
@Composable
private fun FrameGalleryFilterDrawerContent(
    filter: FrameGalleryFilter,
    onFilterChange: (FrameGalleryFilter) -> Unit,
    mediaFilter: FrameGalleryMediaFilter,
    onMediaFilterChange: (FrameGalleryMediaFilter) -> Unit,
    selectedAlbumId: String?,
    onAlbumChange: (String?) -> Unit,
    albums: List<RemoteFrameAlbum>,
    newestFirst: Boolean,
    onSortChange: (Boolean) -> Unit,
    onClear: () -> Unit,
) {
    // The scroll comes before the padding, so the padding sits inside the scrolled content and
    // moves with it. The scroll keeps a long album list reachable.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // SpaceBetween places the title at the start and the clear button at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.bpf_f21b5_filter),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            // Clearing is left entirely to the caller; this drawer changes nothing itself.
            TextButton(onClick = onClear) { Text(stringResource(R.string.bpf_f21b5_clear)) }
        }

        Text(stringResource(R.string.bpf_f21b5_status), fontWeight = FontWeight.SemiBold)
        // The drawer holds no state of its own. Each choice only reports a value through its
        // callback, and the selection shown comes from the parameters passed in.
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_all),
            selected = filter == FrameGalleryFilter.ALL,
            onClick = { onFilterChange(FrameGalleryFilter.ALL) },
        )
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_visible),
            selected = filter == FrameGalleryFilter.VISIBLE,
            onClick = { onFilterChange(FrameGalleryFilter.VISIBLE) },
        )
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_hidden),
            selected = filter == FrameGalleryFilter.HIDDEN,
            onClick = { onFilterChange(FrameGalleryFilter.HIDDEN) },
        )

        Text(stringResource(R.string.bpf_f21b5_media_type), fontWeight = FontWeight.SemiBold)
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_all_media),
            selected = mediaFilter == FrameGalleryMediaFilter.ALL,
            onClick = { onMediaFilterChange(FrameGalleryMediaFilter.ALL) },
        )
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_photos),
            selected = mediaFilter == FrameGalleryMediaFilter.PHOTOS,
            onClick = { onMediaFilterChange(FrameGalleryMediaFilter.PHOTOS) },
        )
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_videos),
            selected = mediaFilter == FrameGalleryMediaFilter.VIDEOS,
            onClick = { onMediaFilterChange(FrameGalleryMediaFilter.VIDEOS) },
        )

        Text(stringResource(R.string.bpf_f21b5_albums), fontWeight = FontWeight.SemiBold)
        // A null album id means no album filter, so this choice is selected exactly when no album
        // is chosen.
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_all_albums),
            selected = selectedAlbumId == null,
            onClick = { onAlbumChange(null) },
        )
        // Keyed on the callback and the album, so each row's click lambda is reused across
        // recompositions until either one changes. An empty album list leaves only the "all
        // albums" choice.
        albums.forEach { album ->
            FrameGalleryDrawerChoice(
                label = album.name,
                selected = selectedAlbumId == album.albumId,
                onClick = remember(onAlbumChange, album) { { onAlbumChange(album.albumId) } },
            )
        }

        Text(stringResource(R.string.bpf_f21b5_sort), fontWeight = FontWeight.SemiBold)
        // Sort order is a single Boolean, so exactly one of the two sort choices is always
        // selected.
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_newest),
            selected = newestFirst,
            onClick = { onSortChange(true) },
        )
        FrameGalleryDrawerChoice(
            label = stringResource(R.string.bpf_f21b5_oldest),
            selected = !newestFirst,
            onClick = { onSortChange(false) },
        )
        Text(stringResource(R.string.bpf_f21b5_playback_hint), style = MaterialTheme.typography.bodySmall)
    }
}
