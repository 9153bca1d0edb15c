/*
 * Shows a read-only browser of the device's MediaStore images, grouped into albums, with a
 * full-screen slideshow for the chosen album. SystemGalleryRoot keeps all screen state in
 * remembered Compose state. An effect keyed on permission and reloadToken runs loadSystemPhotos on
 * the IO dispatcher, which queries MediaStore, skips the app's own inbox and archive folders, and
 * sorts newest first. Albums are built by grouping those photos by bucket id, and tapping a row
 * sets selectedAlbumId and turns on slideshow mode. Each thumbnail or slide is decoded off the
 * main thread by sampledPhoto, downsampled toward a target pixel size.
 */
package com.example.bestphotoframe.ui.frame

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class FrameSystemGalleryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // Closing the gallery finishes this activity, so control goes back to whichever
                // screen launched it.
                SystemGalleryRoot(onClose = { finish() })
            }
        }
    }
}

@Composable
internal fun SystemGalleryRoot(onClose:()->Unit){
 val context=LocalContext.current
 // Read once at first composition, and only the permission launcher callback reassigns it
 // afterwards.
 var hasPermission by remember{mutableStateOf(allowedToReadPhotos(context))}
 // The value itself means nothing; incrementing it only restarts the load effect below.
 var reloadToken by remember{mutableIntStateOf(0)}
 var isLoading by remember{mutableStateOf(false)}
 var hasError by remember{mutableStateOf(false)}
 var photos by remember{mutableStateOf<List<SystemPhoto>>(emptyList())}
 val selectedAlbumIdState=remember{mutableStateOf<String?>(null)};var selectedAlbumId by selectedAlbumIdState
 val slideshowState=remember{mutableStateOf(false)};var slideshowMode by slideshowState
 // Can point past the end of a shorter photo list, so the slideshow clamps it before use.
 val currentIndexState=remember{mutableIntStateOf(0)};var currentIndex by currentIndexState
 val autoplayState=remember{mutableStateOf(true)};var autoplay by autoplayState
 // Permission is re-read instead of taken from the result map, so a partial grant accepted by
 // allowedToReadPhotos also counts; bumping reloadToken forces a load even when hasPermission was
 // already true.
 val launcher=rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()){hasPermission=allowedToReadPhotos(context);if(hasPermission)reloadToken++}
 // runCatching sits inside withContext, so a failing query becomes a failed Result on the main
 // side; on failure the list is cleared so stale photos are not shown next to the error.
 LaunchedEffect(hasPermission,reloadToken){if(!hasPermission)return@LaunchedEffect;isLoading=true;hasError=false;val loaded=withContext(Dispatchers.IO){loadSystemPhotosResult(context)};loaded.onSuccess{photos=it}.onFailure{hasError=true;photos=emptyList()};isLoading=false}
 BackHandler(enabled=slideshowMode){slideshowMode=false}
 // groupBy keeps first-seen order and photos arrive newest first, so items.first() is each album's
 // newest photo and supplies its name and cover; the stable sort keeps that order among albums of
 // equal size.
 val albums=remember(photos){photos.groupBy{photo->photo.albumId}.map{(albumId,items)->SystemAlbum(albumId,items.first().albumName,items)}.sortedByDescending{it.photos.size}}
 // A null selectedAlbumId means the "all photos" row was chosen.
 val visiblePhotos=remember(photos,selectedAlbumId){if(selectedAlbumId==null)photos else photos.filter{it.albumId==selectedAlbumId}}
 if(slideshowMode){
  // If a refresh empties the list mid-slideshow, the effect leaves slideshow mode, and the early
  // return avoids indexing an empty list.
  if(visiblePhotos.isEmpty()){LaunchedEffect(Unit){slideshowMode=false};return}
  // For example, currentIndex 7 with 5 visible photos becomes 4.
  val safeIndex=currentIndex.coerceIn(0,visiblePhotos.lastIndex)
  val photo=visiblePhotos[safeIndex]
  // Keyed on the photo's uri, so every change of slide, including manual next or previous,
  // restarts the 8-second timer; turning autoplay off cancels it. At index 4 of 5, the next index
  // is (4+1)%5 = 0.
  LaunchedEffect(photo.uri,autoplay,slideshowMode){ if(autoplay){delay(8_000);currentIndex=(safeIndex+1)%visiblePhotos.size}}
  Box(Modifier.fillMaxSize().background(Color.Black),contentAlignment=Alignment.TopStart){
   // With targetPx 1900, sampledPhoto halves the image until both sides are at most 3800 px.
   SystemPhotoImage(photo,targetPx=1900,modifier=Modifier.fillMaxSize())
   Row(Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color(0xA0000000)).padding(12.dp),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){
    OutlinedButton(onClick={slideshowMode=false},content=ComposableSingletonsFrameSystemGalleryActivityKt.backLambda)
    Text("${safeIndex+1} / ${visiblePhotos.size}",color=Color.White)
    OutlinedButton(onClick={autoplay=!autoplay}){Text(stringResource(if(autoplay)R.string.bpf_f21c1_pause else R.string.bpf_f21c1_resume))}
   }
   Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xA0000000)).padding(12.dp),horizontalArrangement=Arrangement.SpaceEvenly,verticalAlignment=Alignment.Top){
    // The size is added before subtracting 1 so the modulo never sees a negative number: index 0
    // of 5 gives (0+5-1)%5 = 4.
    Button(onClick={currentIndex=(safeIndex+visiblePhotos.size-1)%visiblePhotos.size},content=ComposableSingletonsFrameSystemGalleryActivityKt.previousLambda)
    Button(onClick={currentIndex=(safeIndex+1)%visiblePhotos.size},content=ComposableSingletonsFrameSystemGalleryActivityKt.nextLambda)
   }
  }
  // The return keeps the album list from composing beneath the slideshow.
  return
 }
 Column(Modifier.fillMaxSize().padding(20.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
  Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){Text(stringResource(R.string.bpf_f21c1_title),style=MaterialTheme.typography.headlineMedium,fontWeight=FontWeight.Bold);OutlinedButton(onClick=onClose,content=ComposableSingletonsFrameSystemGalleryActivityKt.secondBackLambda)}
  Text(stringResource(R.string.bpf_f21c1_readonly_notice),style=MaterialTheme.typography.bodyMedium)
  // The order of branches matters: missing permission wins over loading, and loading wins over a
  // stale error flag.
  when{
   !hasPermission->{Text(stringResource(R.string.bpf_f21c1_permission_explain));Button(onClick={launcher.launch(requiredPhotoPermissions())},content=ComposableSingletonsFrameSystemGalleryActivityKt.grantAccessLambda)}
   isLoading->Text(stringResource(R.string.bpf_f21c1_loading))
   hasError->{Text(stringResource(R.string.bpf_f21c1_failed));Button(onClick={reloadToken++},content=ComposableSingletonsFrameSystemGalleryActivityKt.retryLambda)}
   else->{
    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){Text(stringResource(R.string.bpf_f21c1_count,photos.size));OutlinedButton(onClick={reloadToken++},content=ComposableSingletonsFrameSystemGalleryActivityKt.refreshLambda)}
    // photos.first() below is only reached when the list is non-empty.
    if(photos.isEmpty())Text(stringResource(R.string.bpf_f21c1_empty))else LazyColumn(verticalArrangement=Arrangement.spacedBy(8.dp)){
     item{SystemAlbumRow(stringResource(R.string.bpf_f21c1_all_photos),photos.size,photos.first()){selectedAlbumId=null;currentIndex=0;autoplay=true;slideshowMode=true}}
     // Keys are unique because groupBy yields one album per id.
     items(albums.size,key={albums[it].id?:"unknown"}){index->SystemAlbumItem(index,albums,selectedAlbumIdState,currentIndexState,autoplayState,slideshowState)}
    }
   }
  }
 }
}

/**
 * date is in milliseconds, taken from the date taken when positive and otherwise from the date
 * added.
 */
internal data class SystemPhoto(val id:Long,val uri:Uri,val albumId:String?,val albumName:String,val date:Long)
internal data class SystemAlbum(val id:String?,val name:String,val photos:List<SystemPhoto>)

@Composable
internal fun SystemAlbumRow(albumName:String,count:Int,cover:SystemPhoto,onClick:()->Unit){
 /**
  * The whole card is the tap target, and the cover is decoded with a 240 px target.
  */
 Card(Modifier.fillMaxWidth().clickable(onClick=onClick),shape=RoundedCornerShape(14.dp)){
  Row(Modifier.fillMaxWidth().padding(10.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(16.dp)){
   SystemPhotoImage(cover,targetPx=240,modifier=Modifier.size(90.dp))
   Column(Modifier.weight(1f)){
    Text(albumName,fontWeight=FontWeight.Bold,maxLines=2,overflow=TextOverflow.Ellipsis)
    Text(stringResource(R.string.bpf_f21c1_count,count),style=MaterialTheme.typography.bodyMedium)
   }
   Text("▶",style=MaterialTheme.typography.titleLarge)
  }
 }
}

@Composable
private fun SystemPhotoImage(photo:SystemPhoto,targetPx:Int,modifier:Modifier){
 val context=LocalContext.current
 // Restarts when the uri or target size changes; the "unavailable" text shows both while decoding
 // runs and when sampledPhoto returns null.
 val image by produceState<ImageBitmap?>(initialValue=null,photo.uri,targetPx){value=withContext(Dispatchers.IO){sampledPhotoBitmap(context,photo,targetPx)}}
 if(image!=null)Image(bitmap=image!!,contentDescription=null,modifier=modifier,contentScale=ContentScale.Fit)
 else Box(modifier,contentAlignment=Alignment.Center){Text(stringResource(R.string.bpf_f21c1_photo_unavailable),color=Color.Gray)}
}

internal fun loadSystemPhotos(context:Context):List<SystemPhoto>{
 // The path column is RELATIVE_PATH from Android 10 on and the file path DATA before that; it is
 // used only for the inbox and archive filter.
 val projection=buildList{add(MediaStore.Images.Media._ID);add(MediaStore.Images.Media.BUCKET_ID);add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);add(MediaStore.Images.Media.DATE_TAKEN);add(MediaStore.Images.Media.DATE_ADDED);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)add(MediaStore.Images.Media.RELATIVE_PATH)else @Suppress("DEPRECATION") add(MediaStore.Images.Media.DATA)}.toTypedArray()
 val result=mutableListOf<SystemPhoto>()
 context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection,null,null,"${MediaStore.Images.Media.DATE_ADDED} DESC")?.use{cursor->
  val idColumn=cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);val bucketIdColumn=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);val bucketColumn=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);val dateTakenColumn=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);val dateAddedColumn=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
  // getColumnIndex returns -1 instead of throwing when the column is absent, and the filter below
  // is then skipped.
  val pathColumn=cursor.getColumnIndex(if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)MediaStore.Images.Media.RELATIVE_PATH else @Suppress("DEPRECATION") MediaStore.Images.Media.DATA)
  while(cursor.moveToNext()){
   if(pathColumn>=0&&!cursor.isNull(pathColumn)&&isAppInboxOrArchive(cursor.getString(pathColumn)?:""))continue
   // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so the added value is scaled to
   // match: 1_000 s becomes 1_000_000 ms.
   val id=cursor.getLong(idColumn);val uri=ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,id);val takenAt=if(cursor.isNull(dateTakenColumn))0L else cursor.getLong(dateTakenColumn);val addedAt=if(cursor.isNull(dateAddedColumn))0L else cursor.getLong(dateAddedColumn)*1_000
   val bucketName:String?=if(cursor.isNull(bucketColumn))"" else cursor.getString(bucketColumn)
   // A taken date of 0 or a missing one falls back to the added date; blank or missing bucket
   // names become the localized unknown-album label.
   result+=SystemPhoto(id=id,uri=uri,albumId=(if(cursor.isNull(bucketIdColumn))"unknown"else cursor.getString(bucketIdColumn))?:"unknown",albumName=if(bucketName.isNullOrBlank())context.getString(R.string.bpf_f21c1_unknown_album)else bucketName,date=takenAt.takeIf{it>0}?:addedAt)
 }}
 // The query orders rows by date added, but date may come from the date taken, so the list is
 // sorted again, with ties broken by the higher id first.
 return result.sortedWith(compareByDescending<SystemPhoto>{it.date}.thenByDescending{it.id})
}

private fun allowedToReadPhotos(context:Context):Boolean{
 // Full access is READ_MEDIA_IMAGES on Android 13 and later, and READ_EXTERNAL_STORAGE before
 // that.
 if(context.checkSelfPermission(if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)return true
 // On Android 14 and later, access to user-selected photos also counts, and the query then returns
 // only the images that MediaStore exposes.
 return Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE&&context.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)==PackageManager.PERMISSION_GRANTED
}

/**
 * On Android 14 and later both permissions are requested, so the system dialog can offer the
 * selected-photos choice.
 */
private fun requiredPhotoPermissions():Array<String> = when{
 Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
 Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
 else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}

// Filter out photos owned by the app's own Inbox or legacy archive bucket.
private fun isAppInboxOrArchive(path:String):Boolean{
 // Backslashes and case are normalized so both the relative-path and full-path forms match;
 // endsWith covers a path with no trailing slash.
 val normalized=path.replace('\\','/').lowercase(Locale.ROOT)
 return normalized.contains("/bestphotoframe/inbox/") ||
        normalized.endsWith("/bestphotoframe/inbox") ||
        normalized.contains("/bestphotoframe/f21_legacy_archive_")
}

/**
 * Decodes in two passes, first reading the bounds only and then decoding a sampled bitmap; the
 * stream is opened twice because the first decode consumes it.
 */
internal fun sampledPhoto(context:Context,uri:Uri,targetPx:Int):ImageBitmap?{
 // Any exception, such as a uri that can no longer be opened, turns into null, and the caller then
 // shows its placeholder.
 return runCatching{
  val bounds=BitmapFactory.Options().apply{inJustDecodeBounds=true};context.contentResolver.openInputStream(uri)?.use{BitmapFactory.decodeStream(it,null,bounds)}
  // This return leaves sampledPhoto itself with null when the bounds could not be read.
  if(bounds.outWidth<=0||bounds.outHeight<=0)return null
  // Doubles until both sides fit within twice the target: 4000×3000 with target 240 reaches sample
  // size 16, which gives 250×187.
  var sampleSize=1;while(bounds.outWidth/sampleSize>targetPx*2||bounds.outHeight/sampleSize>targetPx*2)sampleSize*=2
  // RGB_565 uses half the memory of ARGB_8888 per pixel and drops alpha.
  val options=BitmapFactory.Options().apply{inSampleSize=sampleSize;inPreferredConfig=Bitmap.Config.RGB_565}
  context.contentResolver.openInputStream(uri)?.use{BitmapFactory.decodeStream(it,null,options)}?.asImageBitmap()
 }.getOrNull()
}

@Composable
private fun LazyItemScope.SystemAlbumItem(
    index: Int,
    items: List<SystemAlbum>,
    currentAlbumIdDelegate: MutableState<String?>,
    currentIndexDelegate: MutableIntState,
    autoPlayDelegate: MutableState<Boolean>,
    slideshowDelegate: MutableState<Boolean>
) {
    // Albums shown here need at least one photo, since first() throws on an empty list.
    val album = items[index]
    SystemAlbumRow(
        album.name,
        album.photos.size,
        album.photos.first(),
        {
            // Open the album as an auto-playing slideshow from its first photo.
            currentAlbumIdDelegate.value = album.id
            // Restart at 0 so a position kept from another album is not reused.
            currentIndexDelegate.intValue = 0
            autoPlayDelegate.value = true
            slideshowDelegate.value = true
        }
    )
}

/**
 * runCatching catches every Throwable, so a cancelled coroutine also ends up as a failed Result
 * here.
 */
internal suspend fun loadSystemPhotosResult(
    context: Context
): Result<List<SystemPhoto>> = runCatching { loadSystemPhotos(context) }

/**
 * Only the photo's URI is used; any null result from sampledPhoto is passed straight through.
 */
private suspend fun sampledPhotoBitmap(
    context: Context,
    photo: SystemPhoto,
    targetPx: Int
): ImageBitmap? = sampledPhoto(context, photo.uri, targetPx)
