/*
 * Exports employee clock records to a plain-text file and returns the file's URI as a string. Both
 * public export methods build a timestamped filename, open an output stream, and hand it to
 * writeExport, all on the IO dispatcher. The external variant creates the file in a document tree
 * chosen by URI. The internal variant writes into the app's external cache and exposes the file
 * through FileProvider. writeExport queries the repository with the given filters and writes an
 * ACK byte, one line per record built by getExportLine, and then a NACK byte.
 */
package com.quavalia.feature.data_management.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.employee_clock.EmployeeClock
import com.quavalia.core.domain.employee_clock.EmployeeClockRepository
import com.quavalia.feature.data_management.domain.ExportClockDataUseCase
import com.quavalia.feature.data_management.domain.ExportClockFilters
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class ExportClockDataUseCaseImpl(
    private val employeeClockRepository: EmployeeClockRepository,
) : ExportClockDataUseCase {
    companion object {
        /**
         * Framing bytes: ACK opens the export, NACK closes it, and CR ends each record line.
         */
        const val ACK = '\u0006'
        const val NACK = '\u0015'
        const val CR = '\r'
    }

    /**
     * The comma inside the pattern makes date and time two separate fields of the comma-separated
     * line; the timestamp's own zone is used, with no conversion.
     */
    private val dateTimeFormat =
        DateTimeFormatter.ofPattern("yyyy/MM/dd,HH.mm.ss")

    /**
     * Example: "12345" pads to "00000000012345" and comes out as "0045230100000000", always 16
     * characters. Because 14 is even, the pairs cover every character.
     */
    private fun getDonkerhoekExportNumber(exportNumber: String): String {
        // Take last 14 characters, pad left with zeros to 14, then append the pairs in reverse order after "00"
        val n = if (exportNumber.length > 14) exportNumber.takeLast(14) else exportNumber
        val padded = n.padStart(14, '0')
        val output = StringBuilder("00")
        var i = padded.length - 1
        while (i >= 1) {
            output.append("${padded[i - 1]}${padded[i]}")
            i -= 2
        }
        return output.toString()
    }

    /**
     * Only TimeAttendance maps to "3". This `when` has no else branch, so any new ClockMode needs
     * a branch here before the code compiles.
     */
    private fun getDonkerhoekMode(mode: ClockMode): String = when (mode) {
        ClockMode.TimeAttendance -> "3"
        ClockMode.JobCosting -> "1"
        ClockMode.Piecework -> "1"
        ClockMode.Weighing -> "1"
    }

    private fun getDonkerhoekDateTime(timestamp: ZonedDateTime): String =
        timestamp.format(dateTimeFormat)

    /**
     * Device is always written as 0.
     */
    private fun getExportLine(clock: EmployeeClock): String {
        val device = 0
        val lookup1 = clock.lookup1Code
        val lookup2 = clock.lookup2Code
        val mode = getDonkerhoekMode(clock.mode)
        val exportNumber = getDonkerhoekExportNumber(clock.employeeTimeId)
        val dateTime = getDonkerhoekDateTime(clock.timestamp)
        // Locale.US forces a decimal point, since a decimal comma would add a field to the line;
        // 2.5 becomes "2.5000".
        val quantity = "%.4f".format(java.util.Locale.US, clock.quantity)

        // Records end with a trailing comma and then a bare CR, with no line feed.
        return "${clock.id},$device,$lookup1,$lookup2,$mode,$exportNumber,$quantity,$dateTime,${CR}"
    }

    private suspend fun writeExport(filters: ExportClockFilters, outputStream: OutputStream) =
        withContext(Dispatchers.IO) {
            Timber.d(
                "[Export] writeExport start: from=%s, to=%s, modes=%s, employeeIds=%s, onlyUnsynchronized=%s",
                filters.from,
                filters.to,
                filters.clockModes,
                filters.employeeIds?.let { "List(size=${it.size})" } ?: "null",
                filters.onlyUnsynchronized,
            )

            val clocks = employeeClockRepository.getClocksForExport(
                from = filters.from,
                to = filters.to,
                employeeIds = filters.employeeIds,
                modes = filters.clockModes,
                onlyUnsynchronized = filters.onlyUnsynchronized,
            )

            Timber.d("[Export] writeExport received %d records from repository", clocks.size)

            var totalBytes = 0L
            // write returns Unit, so `run { 1L }` only adds one byte to the tally, which is right
            // for the single-byte ACK.
            totalBytes += outputStream.write(ACK.toString().toByteArray()).run { 1L }

            clocks.forEach { clock ->
                val line = getExportLine(clock)
                // Kotlin's toByteArray encodes as UTF-8, so lineBytes.size counts bytes, not
                // characters, when text is non-ASCII.
                val lineBytes = line.toByteArray()
                outputStream.write(lineBytes)
                totalBytes += lineBytes.size
            }

            totalBytes += outputStream.write(NACK.toString().toByteArray()).run { 1L }

            // Flushing here lets each caller's later sync push the complete content to storage.
            outputStream.flush()
            Timber.d(
                "[Export] writeExport done: %d records, %d bytes written",
                clocks.size,
                totalBytes
            )
        }

    /**
     * The name uses the device's default locale and time zone. Two exports within the same second
     * get the same name, and the internal variant's FileOutputStream truncates an existing file of
     * that name.
     */
    private fun buildExportFilename(): String {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(Date(System.currentTimeMillis()))
        return "RemoteClockingInput_$timestamp.txt"
    }

    override suspend fun exportToExternalDestination(
        context: Any,
        rootUri: String,
        filters: ExportClockFilters,
    ): String? = withContext(Dispatchers.IO) {
        // Throws ClassCastException if the caller passes anything other than an Android Context.
        val ctx = context as Context
        val parsedUri = Uri.parse(rootUri)
        val filename = buildExportFilename()

        Timber.d(
            "[Export] exportToExternalDestination: rootUri=%s, filename=%s",
            parsedUri,
            filename
        )

        // Returns null when the URI is not a usable tree URI, and then nothing is written.
        val rootDocumentFile = DocumentFile.fromTreeUri(ctx, parsedUri)
        if (rootDocumentFile == null) {
            Timber.w("[Export] DocumentFile.fromTreeUri returned null for %s", parsedUri)
            return@withContext null
        }

        val exportFile = rootDocumentFile.createFile("text/plain", filename)
        if (exportFile == null) {
            Timber.w("[Export] createFile returned null for filename=%s", filename)
            return@withContext null
        }

        ctx.contentResolver.openFileDescriptor(exportFile.uri, "w")?.use { pfd ->
            FileOutputStream(pfd.fileDescriptor).use { outputStream ->
                writeExport(filters, outputStream)
            }
            pfd.fileDescriptor.sync()
        } ?: Timber.w("[Export] openFileDescriptor returned null for %s", exportFile.uri)

        Timber.d("[Export] exportToExternalDestination complete: %s", exportFile.uri)

        exportFile.uri.toString()
    }

    override suspend fun exportToInternalDestination(
        context: Any,
        filters: ExportClockFilters,
    ): String? {
        val ctx = context as Context
        return withContext(Dispatchers.IO) {
            val filename = buildExportFilename()

            Timber.d("[Export] exportToInternalDestination: filename=%s", filename)

            val file = File(ctx.externalCacheDir, filename)
            FileOutputStream(file).use { outputStream ->
                writeExport(filters, outputStream)
                // sync runs inside use, while the descriptor is still open.
                outputStream.fd.sync()
            }

            // The authority must match a FileProvider declared as packageName plus ".provider",
            // with paths that cover the external cache. Otherwise getUriForFile throws
            // IllegalArgumentException.
            val fileUri = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.provider",
                file
            )

            Timber.d("[Export] exportToInternalDestination complete: %s", fileUri)

            fileUri.toString()
        }
    }


}
