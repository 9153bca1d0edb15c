// Stand-in for ExifInterface(FileDescriptor) of the device's framework on the Robolectric host:
// there the constructor dups the descriptor (Robolectric's libcore has no dup) and saveAttributes
// seeks it (Robolectric only records the offset) after the host JDK has closed it with a stream.
// This shadow opens the same file by its path, as ExifInterface(String) does, so the EXIF tags the
// app copies into a MediaStore file are read and saved. Tests and runs that write EXIF into media
// files add it with @Config(shadows = [ExifFdStandIn::class]).
package com.example.bestphotoframe.stubs

import android.media.ExifInterface
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(ExifInterface::class)
class ExifFdStandIn {
    @RealObject
    private lateinit var real: ExifInterface

    @Implementation
    protected fun __constructor__(fd: FileDescriptor) {
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        val path = Files.readSymbolicLink(Paths.get("/proc/self/fd/$number")).toString()
        Shadow.invokeConstructor(ExifInterface::class.java, real, ClassParameter.from(String::class.java, path))
    }
}
