/*
 * Reads a text document from a storage-access-framework folder: getFileFromUri picks a file among
 * the tree root's direct children, and readAllLines decodes its content into lines; both return
 * null on failure.
 */
package com.quavalia.feature.data_management.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.InputStreamReader
import kotlin.io.readLines
import kotlin.io.use
import timber.log.Timber

fun readAllLines(context: Context, file: DocumentFile): List<String>? {
    if (!file.isFile) {
        Timber.e("Invalid file URI or not a file")
        return null
    }
    // Returns null when the stream cannot be opened or reading fails, and an empty list for an
    // empty file.
    return try {
        context.contentResolver.openInputStream(file.uri)?.use { inputStream ->
            InputStreamReader(inputStream, "windows-1250").use { reader ->
                reader.readLines()
            }
        }
    } catch (e: Exception) {
        Timber.e(e, "Error reading file")
        e.printStackTrace()
        null
    }
}

fun getFileFromUri(context: Context, rootUri: Uri, filename: String): DocumentFile? {
    val documentFile = DocumentFile.fromTreeUri(context, rootUri)
    if (documentFile != null && documentFile.isDirectory) {
        for (file in documentFile.listFiles()) {
            // Matches by name suffix and returns the first hit in listFiles order, so "data.txt"
            // also matches "olddata.txt"; subfolders are not searched.
            if (file.isFile && file.name?.endsWith(filename) == true) {
                return file
            }
        }
    }
    return null
}
