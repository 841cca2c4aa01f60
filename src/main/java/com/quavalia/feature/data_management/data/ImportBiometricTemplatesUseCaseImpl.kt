/*
 * Imports templates from the fixed-name file that the export writes and replaces every locally
 * stored template with them. importData finds that file under the given tree URI and returns false
 * if it is absent. Otherwise importTemplates reads all lines and parses each into an
 * AuthenticationTemplate stamped with the import time. It then calls deleteAll followed by
 * upsertTemplates.
 */
package com.quavalia.feature.data_management.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.employee_auth.toAuthenticationTemplateType
import com.quavalia.core.domain.utcZonedDateTimeFromLocal
import com.quavalia.feature.data_management.domain.ImportBiometricTemplatesUseCase
import io.ktor.util.decodeBase64Bytes
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class ImportBiometricTemplatesUseCaseImpl(
    val employeeAuthRepository: EmployeeAuthRepository
) : ImportBiometricTemplatesUseCase {


    private suspend fun importTemplates(ctx: Context, file: DocumentFile) {
        Timber.d("Importing biometric templates from $file")

        // The date and time are read once, so every template imported in this run carries the same
        // timestamp.
        val todayDate = LocalDate.now()
        val nowTime = LocalTime.now()
        val nowZoned = utcZonedDateTimeFromLocal(todayDate, nowTime)

        withContext(Dispatchers.IO) {
            val csvLines = readAllLines(ctx, file)
            // Returning here leaves the existing local templates untouched, because deletion
            // happens only after parsing.
            if (csvLines == null) {
                Timber.w("Could not read biometric templates from $file")
                return@withContext
            }
            val templates = mutableListOf<AuthenticationTemplate>()
            // Field order mirrors the export line, and the type column must parse as an Int. A
            // line with fewer than four fields throws at destructuring, and extra fields are
            // ignored. Every line is parsed before deleteAll, so a parse failure leaves local data
            // unchanged.
            csvLines.forEach { line ->
                val (
                    employeeId,
                    templateType,
                    templateData,
                    rawImageData
                ) = line.split(",").map { it.trim() }
                val authTemplate = AuthenticationTemplate(
                    0L,
                    employeeId,
                    templateType.toInt().toAuthenticationTemplateType(),
                    templateData.decodeBase64Bytes(),
                    rawImageData.decodeBase64Bytes(),
                    null,
                    true,
                    nowZoned,
                    false,
                )
                templates.add(authTemplate)
            }

            // Now delete all local templates
            employeeAuthRepository.deleteAll()

            // And insert the new ones
            employeeAuthRepository.upsertTemplates(templates)
        }
    }


    override suspend fun importData(
        context: Any?,
        uri: String
    ): Boolean {
        // Import templates
        val ctx = context as Context
        val dir = Uri.parse(uri)
        // The file is looked up by the same fixed name the export creates.
        val templatesCSV = getFileFromUri(ctx, dir, "RemoteClockingBiometricTemplates.dat")

        if (templatesCSV == null) {
            Timber.w("No data files found in $uri")
            return false
        }

        // True is returned once this completes, even when importTemplates stopped early because
        // the file could not be read.
        importTemplates(ctx, templatesCSV)
        return true
    }
}
