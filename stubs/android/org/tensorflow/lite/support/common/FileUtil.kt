// Stand-in for TensorFlow Lite Support's org.tensorflow.lite.support.common.FileUtil (the served
// TFLite build loads native code made for Android devices, which cannot load here).
package org.tensorflow.lite.support.common

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object FileUtil {
    /** Maps the asset [filePath] read-only, as the real one does from the APK. */
    @JvmStatic
    fun loadMappedFile(context: Context, filePath: String): MappedByteBuffer {
        val bytes = context.assets.open(filePath).use { it.readBytes() }
        // Maps a temporary cache copy, where the library maps the APK's asset directly.
        val file = File.createTempFile("model", ".tflite", context.cacheDir).apply { writeBytes(bytes); deleteOnExit() }
        return RandomAccessFile(file, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, bytes.size.toLong()) }
    }
}
