/*
 * Exports stored authentication templates for given employees and template types to a new text
 * file created under a document-tree URI. exportToDestination resolves the tree, creates the file,
 * opens a writable descriptor on it and passes a stream over that descriptor to performExport.
 * performExport queries the repository, writes one comma-separated line per template, then flushes
 * and closes the stream. Back in the caller, the descriptor is synced and closed, and the new
 * file's URI string is returned.
 */
package com.quavalia.feature.data_management.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.fromAuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.feature.data_management.domain.ExportBiometricTemplatesUseCase
import io.ktor.util.encodeBase64
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class ExportBiometricTemplatesUseCaseImpl(
    private val employeeAuthRepository: EmployeeAuthRepository
) : ExportBiometricTemplatesUseCase {

    /**
     * Builds one record from the employee id, the converted type code, and the Base64 template and
     * raw image bytes, ending in a newline. The Base64 alphabet has no commas, so those two fields
     * never break the comma split done on import.
     */
    private fun getExportLine(template: AuthenticationTemplate): String {
        val employeeId = template.employeeId
        val templateType = template.templateType.fromAuthenticationTemplateType()
        val templateData = template.templateData.encodeBase64()
        val rawImageData = template.rawImageData.encodeBase64()
        return "$employeeId,$templateType,$templateData,$rawImageData\n"
    }

    private suspend fun performExport(
        templateTypes: List<AuthenticationTemplateType>,
        employeeIds: List<String>,
        outputStream: FileOutputStream
    ) {

        withContext(Dispatchers.IO) {

            // All matching templates come from one repository query; if it returns none, the file
            // already exists and is simply left empty.
            val templates = employeeAuthRepository.findMultipleByEmployeeAndType(
                employeeIds, templateTypes
            )

            templates.forEach { template ->
                getExportLine(template).also { line ->
                    val lineBytes = line.toByteArray()
                    outputStream.write(lineBytes)
                }
            }

            // The stream is closed here, so the caller must not write to it after performExport
            // returns.
            outputStream.flush()
            outputStream.close()
            Timber.d("Done exporting")
        }
    }


    override suspend fun exportToDestination(
        context: Any?,
        rootUri: String,
        templateTypes: List<AuthenticationTemplateType>,
        employeeIds: List<String>
    ): String {
        return withContext(Dispatchers.IO) {

            val uri = Uri.parse(rootUri)
            Timber.d("Export location selected: $uri")

            // Create the export file
            val ctx = context as Context
            // A null tree or a failed createFile leaves templatesFile null, and then nothing is
            // written.
            val documentFile = DocumentFile.fromTreeUri(ctx, uri)
            val templatesFile = documentFile?.createFile(
                "text/plain", "RemoteClockingBiometricTemplates.dat"
            )

            if (templatesFile != null) {
                val employeeFile =
                    ctx.contentResolver.openFileDescriptor(templatesFile.uri, "w")!!
                val fos = FileOutputStream(employeeFile.fileDescriptor)
                performExport(templateTypes, employeeIds, fos)
                // Syncing forces the written bytes out to storage before the descriptor is closed.
                employeeFile.fileDescriptor.sync()
                employeeFile.close()
            }

            // Without a created file this becomes the literal string "null", because Kotlin's
            // toString on a null receiver returns "null".
            templatesFile?.uri.toString()
        }
    }
}
