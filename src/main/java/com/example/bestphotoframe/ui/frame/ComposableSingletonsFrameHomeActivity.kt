/*
 * Holds reusable composable lambdas as values on a single object, so callers can pass the same
 * instance into a slot instead of building a new lambda each time. Most entries resolve one string
 * resource with stringResource when they are composed, so the text follows the current locale and
 * configuration. The receiver type on each lambda decides where it fits: RowScope for button
 * content, LazyItemScope for lazy list items, no receiver for dialog title, dialog text and text
 * field label slots, and AnimatedContentScope for AnimatedContent. Nothing here holds mutable
 * state, so the order in which callers use these values does not matter.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import com.example.bestphotoframe.ui.commercial.PadFamilyAdFreeCard

// Stateless composable lambdas shared by the frame home screen.
object ComposableSingletonsFrameHomeActivity {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this value can be
     * passed there directly.
     */
    val closeButtonLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_close)) }

    /**
     * Has no receiver, which matches the optional title and text slots of a Material3 AlertDialog.
     */
    val switchToPhoneConfirmTitle: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_9h5_switch_to_phone_confirm_title))
            }

    val switchToPhoneConfirmBody: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_9h5_switch_to_phone_confirm_body))
            }

    val switchConfirmLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_9h5_switch_confirm)) }

    val switchCancelLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_9h5_switch_cancel)) }

    /**
     * The clear-content lambdas come in sets, each with its own title and labels: initial, final,
     * done and failed. A caller can show a separate dialog for each stage without mixing up their
     * texts.
     */
    val clearContentTitle: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_title))
            }

    val clearContentContinueLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_continue)) }

    /**
     * Uses the platform's android.R.string.cancel rather than an app string, so the wording and
     * its translation come from the system.
     */
    val clearContentCancelLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(android.R.string.cancel)) }

    val clearContentFinalTitle: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_final_title))
            }

    val clearContentFinalMessage: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_final_message))
            }

    /**
     * Confirm label for the final clear-content dialog. The first dialog uses
     * clearContentContinueLabel instead.
     */
    val clearContentConfirmLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_confirm)) }

    val clearContentFinalCancelLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(android.R.string.cancel)) }

    val clearContentDoneTitle: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_done_title))
            }

    /**
     * Uses the platform's android.R.string.ok, the same as clearContentFailedOkLabel.
     */
    val clearContentDoneOkLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(android.R.string.ok)) }

    val clearContentFailedTitle: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_failed_title))
            }

    val clearContentFailedMessage: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_failed_message))
            }

    val clearContentFailedOkLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(android.R.string.ok)) }

    val createAlbumLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5e1_create_album_action)) }

    /**
     * The LazyItemScope receiver lets this be passed straight into a LazyListScope item call.
     * bodySmall keeps the notice smaller than the list rows around it.
     */
    val albumActionFailedItem: (@Composable LazyItemScope.() -> Unit) = {
                Text(
                    text = stringResource(R.string.bpf_c5e1_album_action_failed),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

    val noCustomAlbumsItem: (@Composable LazyItemScope.() -> Unit) = {
                Text(
                    text = stringResource(R.string.bpf_v1_6l2_r3_no_custom_albums),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

    /**
     * Callers choose whether to emit the item at all.
     */
    val padFamilyAdFreeCardItem: (@Composable LazyItemScope.() -> Unit) = {
                PadFamilyAdFreeCard(
                    modifier = Modifier.fillMaxWidth(),
                )
            }

    val familyAndDeviceLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_r2_family_and_device)) }

    val connectionWarningItem: (@Composable LazyItemScope.() -> Unit) = {
                Text(
                    text = stringResource(R.string.bpf_frame_connection_warning),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

    val switchToPhoneLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_9h5_switch_to_phone)) }

    val checkUpdateLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_7d_check_update)) }

    val feedbackLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_7d_feedback_action)) }

    val clearContentActionLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_r4_clear_content_action)) }

    /**
     * Renders a fixed local-album card: a colored cover area on top and three lines of text below.
     * It takes no album data, so every place that uses it shows identical content. It sets up its
     * own Column, so it does not rely on how the enclosing ColumnScope arranges children.
     */
    val localAlbumCardContent: (@Composable ColumnScope.() -> Unit) = {
                Column {
                    // fillMaxWidth comes before aspectRatio so the height is derived from the
                    // width. For example, a 320dp wide card gets a 320 / 1.6 = 200dp tall cover.
                    // Without a width constraint, the aspect ratio would have no base to work
                    // from.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1.6f)
                            .background(MaterialTheme.colorScheme.secondaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        // contentAlignment.Center on the Box centers this placeholder text in the
                        // cover. Using onSecondaryContainer keeps it in contrast with the
                        // secondaryContainer background.
                        Text(
                            text = stringResource(R.string.bpf_f21c2_cover),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineLarge,
                        )
                    }
                    // Three texts separated by 4dp give two gaps, 8dp in total, inside 14dp of
                    // padding on every side.
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.bpf_f21c2_local_album),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = stringResource(R.string.bpf_f21c2_local_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Last line of the card. It uses the same bodySmall style as the hint
                        // above it, so only the title stands out.
                        Text(
                            text = stringResource(R.string.bpf_f21c2_local_readonly),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

    /**
     * Dialog title with no receiver. The matching confirm and cancel labels follow.
     */
    val deleteAlbumTitle: (@Composable () -> Unit) = { Text(stringResource(R.string.bpf_c5e1_delete_album_title)) }

    /**
     * Uses the same string resource as deleteAlbumLabel, so the menu action and the confirm button
     * read the same.
     */
    val deleteAlbumConfirmLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5e1_delete_album_action)) }

    /**
     * Uses the app's own bpf_c5d_cancel string, not the platform cancel used by the clear-content
     * dialogs. The two cancel buttons can therefore read differently.
     */
    val deleteAlbumCancelLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d_cancel)) }

    val playThisAlbumLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_r2_play_this_album)) }

    val editAlbumLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5e1_edit_album_action)) }

    val deleteAlbumLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5e1_delete_album_action)) }

    val manageContentsLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_r2_manage_contents)) }

    /**
     * Sets no style, so it takes the surrounding LocalTextStyle, unlike the bodySmall items around
     * it.
     */
    val albumEmptyItem: (@Composable LazyItemScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_r2_album_empty)) }

    val albumSizeNoteItem: (@Composable LazyItemScope.() -> Unit) = {
                Text(
                    stringResource(R.string.bpf_v1_6l2_r2_album_size_note),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

    /**
     * Has no receiver, which matches a Material3 TextField label slot.
     */
    val albumNameLabel: (@Composable () -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_r3_album_name)) }

    val albumDescriptionLabel: (@Composable () -> Unit) = {
                Text(stringResource(R.string.bpf_v1_6l2_r3_album_description))
            }

    /**
     * Shares the bpf_c5d_cancel resource with deleteAlbumCancelLabel.
     */
    val albumEditorCancelLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d_cancel)) }

    val backLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_back)) }

    val backToSlideshowLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_frame_back_to_slideshow)) }

    val showAllLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_show_all)) }

    /**
     * Uses bodyMedium rather than bodySmall, so this hint shows larger than the other list notes.
     */
    val playbackAlbumHintItem: (@Composable LazyItemScope.() -> Unit) = {
                Text(
                    stringResource(R.string.bpf_v1_6l2_playback_album_hint),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

    val viewAlbumPhotosLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_view_album_photos)) }

    val frameModeLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_transfer_frame_mode)) }

    val phoneModeLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_transfer_phone_mode)) }

    val chooseSendPhotoLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_transfer_choose_send_photo)) }

    val pairConnectLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_pair_connect)) }

    val pairSameCodeLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_pair_same_code)) }

    val pairRejectLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_pair_reject)) }

    val frameManageLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_frame_manage)) }

    /**
     * The color is fixed to white rather than taken from the theme, so it stays white under any
     * color scheme. The padding is part of this lambda, so callers should not add the same inset
     * again.
     */
    val videoUnsupportedBody: (@Composable () -> Unit) = {
                Text(
                    text = stringResource(R.string.bpf_v1_5e3_video_unsupported_body),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                    color = Color.White,
                )
            }

    /**
     * The AnimatedContentScope receiver plus the item parameter match the content signature of
     * AnimatedContent. Each target state is handed to MediaPreview with a fixed requested size of
     * 2048, filling the available space, with overlays always visible and drawn in white.
     */
    val mediaPreviewContent: (@Composable AnimatedContentScope.(InboxMediaItem) -> Unit) = { targetItem ->
                MediaPreview(
                    item = targetItem,
                    requestedSize = 2048,
                    modifier = Modifier.fillMaxSize(),
                    overlayColor = Color.White,
                    overlaysVisible = true,
                )
            }

    /**
     * A literal string rather than a resource, so it is not translated. It is drawn white, the
     * same as forwardLabel.
     */
    val rewindLabel: (@Composable RowScope.() -> Unit) = { Text("\u221210", color = Color.White) }

    /**
     * Pairs with rewindLabel. Both labels use fixed text and a fixed white color.
     */
    val forwardLabel: (@Composable RowScope.() -> Unit) = { Text("+10", color = Color.White) }

    val previousItemLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_previous_item)) }

    val nextItemLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_next_item)) }

    val manageContentLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_6l2_manage_content)) }

    /**
     * Both note labels have no receiver, so they fit text field label or placeholder slots.
     */
    val photoNoteLabel: (@Composable () -> Unit) = { Text(stringResource(R.string.bpf_v1_2_photo_note)) }

    val photoNoteOptionalLabel: (@Composable () -> Unit) = { Text(stringResource(R.string.bpf_v1_2_photo_note_optional)) }

    /**
     * Button content for the speech input action on the note editor, alongside saveNoteLabel and
     * noteCancelLabel.
     */
    val speechInputLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_2_speech_input)) }

    val saveNoteLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_2_save_note)) }

    /**
     * Uses the platform cancel string, like the clear-content dialogs.
     */
    val noteCancelLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(android.R.string.cancel)) }
}
