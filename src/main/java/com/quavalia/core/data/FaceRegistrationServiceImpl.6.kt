package com.quavalia.core.data

import com.quavalia.core.data.face.FaceModels
import com.quavalia.core.data.face.LiveObservation
import com.quavalia.core.data.face.findDuplicateEmployee
import com.quavalia.core.data.face.otherEmployeePacks
import com.quavalia.core.data.face.packsWithReferenceFaces
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.StoredFaceRow
import com.quavalia.core.domain.face.selectActivePacks
import com.quavalia.core.domain.toEpochMillisTimestamp
import java.util.concurrent.CancellationException
import timber.log.Timber

class FaceRegistrationServiceImpl(
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
) : FaceRegistrationService {

    /**
     * Has another employee's face already been registered?
     *
     * Reads the whole gallery once and checks the live observation against every other
     * employee's active packs and newest reference face. Gallery-load / match exceptions are
     * logged and reported as [FaceRegistrationCaptureFailureReason.GeneralFailure].
     *
     * Returns null when the face is unknown, or
     * `AlreadyRegisteredToAnotherEmployee` when another employee's enrolled reference matches.
     */
    private suspend fun findOtherEmployee(
        models: FaceModels,
        employeeId: String,
        employeeNumber: Int,
        live: LiveObservation,
    ): FaceRegistrationCaptureFailureReason? {
        val gallery = try {
            employeeAuthRepository.listFaceTemplates()
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as
            // GeneralFailure; the two later catches do the same.
            throw ce
        } catch (e: Exception) {
            Timber.e(e, "Enrolment gallery was not loaded")
            return FaceRegistrationCaptureFailureReason.GeneralFailure
        }
        // Rows are built from the whole gallery, deleted entries included, with isDeleted carried
        // through.
        val rows = gallery.map {
            StoredFaceRow(
                identifier = it.employeeId,
                lastModified = it.lastModified.toEpochMillisTimestamp(),
                templateData = it.templateData,
                isDeleted = it.isDeleted,
            )
        }
        // Newest avatar per employee by modification time; on equal timestamps the later entry wins.
        val avatars = LinkedHashMap<String, Pair<Long, ByteArray>>()
        gallery.forEach {
            // Deleted entries and entries with no image bytes never supply an avatar, so an
            // employee may end up with no reference face.
            if (!it.isDeleted && it.rawImageData.isNotEmpty()) {
                val stamp = it.lastModified.toEpochMillisTimestamp()
                val current = avatars[it.employeeId]
                // Only a strictly older stamp is skipped: stamps 100 then 100 keep the second
                // image, while 100 then 90 keep the first.
                if (current != null && stamp < current.first) return@forEach
                avatars[it.employeeId] = stamp to it.rawImageData
            }
        }
        // Excluding the current employee keeps a re-enrolment of their own face from matching
        // themselves.
        val others = otherEmployeePacks(
            packs = selectActivePacks(rows),
            excludeEmployeeId = employeeId,
        ).packsWithReferenceFaces(avatarReferences = avatars.mapValues { it.value.second }, models = models)

        val duplicate = try {
            findDuplicateEmployee(live = live, others = others)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Timber.e(e, "Enrolment duplicate check failed")
            return FaceRegistrationCaptureFailureReason.GeneralFailure
        }
        // Logged before the null check so a no-match outcome is recorded too.
        logEnrolDuplicate(employeeId, employeeNumber, live, others, duplicate)
        if (duplicate == null) return null

        // A matched id whose employee no longer loads falls through to GeneralFailure below.
        val other = try {
            employeeRepository.getById(duplicate)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Timber.e(e, "Matched employee was not loaded")
            return FaceRegistrationCaptureFailureReason.GeneralFailure
        }
        return if (other != null) {
            FaceRegistrationCaptureFailureReason.AlreadyRegisteredToAnotherEmployee(
                otherEmployeeId = other.id,
                otherEmployeeNumber = other.employeeNumber,
            )
        } else {
            // The matched employee could not be found.
            FaceRegistrationCaptureFailureReason.GeneralFailure
        }
    }

}
