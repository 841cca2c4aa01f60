package com.quavalia.core.data

import com.quavalia.core.data.face.FaceModels
import com.quavalia.core.data.face.KeptFace
import com.quavalia.core.data.face.buildEnrolledPack
import com.quavalia.core.data.face.encodeChosen
import com.quavalia.core.data.face.liveObservation
import com.quavalia.core.data.face.selectFrontalIndex
import com.quavalia.core.data.face.selectRegionIndex
import com.quavalia.core.domain.utcZonedDateTimeFromLocal
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.FaceRegion
import com.quavalia.core.domain.face.REQUIRED_REGIONS
import com.quavalia.core.domain.face.encodePack
import com.quavalia.core.domain.face.isDeep
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.CancellationException
import timber.log.Timber

class FaceRegistrationServiceImpl(
    private val employeeAuthRepository: EmployeeAuthRepository,
) : FaceRegistrationService {

    /**
     * Checks a completed capture, builds its template pack and stores it for the employee,
     * publishing either a failure reason or success.
     */
    private suspend fun storeReady(
        models: FaceModels,
        employee: Employee,
        kept: List<KeptFace>,
        faceTemplateIndex: Int,
        run: RegistrationRun,
    ) {
        val faceTemplateKick = kept.getOrNull(faceTemplateIndex)
        val boundingBox = faceTemplateKick?.measurement?.faceBox
        if (faceTemplateKick == null || boundingBox == null) {
            // No portrait with a face box in the kept set: nothing to store.
            publishFailure(run, FaceRegistrationCaptureFailureReason.NoForwardPortrait)
            return
        }

        // Encode the portrait, the most frontal face and one face per region where present.
        val chosenIndexes = linkedSetOf(faceTemplateIndex)
        // With no frontal face found, the portrait stands in, so portraitIndex always points into
        // kept.
        val portraitIndex = selectFrontalIndex(kept) ?: faceTemplateIndex
        chosenIndexes += portraitIndex
        for (region in FaceRegion.entries) {
            selectRegionIndex(kept, region)?.let { chosenIndexes += it }
        }
        val encodedTemplates = try {
            encodeChosen(models, kept, chosenIndexes)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Enrolment encode failed")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }

        // maxBy would throw on an empty list, but kept holds at least faceTemplateIndex here.
        // Depth is judged on the face that moved most.
        val depthVerified = kept.maxBy { it.measurement.motion }.measurement.let {
            isDeep(it.motion, it.planarResidual, it.rigidResidual)
        }
        val portraitWholeFace = models.encodeWholeFace(kept[faceTemplateIndex].measurement)
        // The portrait's whole-face encoding is reused when it is also the frontal pick, avoiding
        // a second encode.
        val portraitOrFrontalWholeFace = if (portraitIndex == faceTemplateIndex) {
            portraitWholeFace
        } else {
            models.encodeWholeFace(kept[portraitIndex].measurement)
        }

        val pack = buildEnrolledPack(
            kept, encodedTemplates, faceTemplateIndex, depthVerified, portraitWholeFace,
        )
        // The pack must cover every required region; a pack that is partial or null is rejected.
        if (pack == null || !pack.regions.keys.containsAll(REQUIRED_REGIONS)) {
            publishFailure(run, FaceRegistrationCaptureFailureReason.EyesOrMouthMissing)
            return
        }

        val live = liveObservation(
            kept, encodedTemplates, portraitIndex, portraitOrFrontalWholeFace,
        )
        if (live == null) {
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }

        // A face already enrolled under another employee is reported before anything is stored.
        findOtherEmployee(models, employee.id, employee.employeeNumber, live)?.let { reason ->
            publishFailure(run, reason)
            return
        }

        val templateBlob = try {
            encodePack(pack)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Enrolment pack was not encoded")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }
        val avatarJpeg = try {
            // boundingBox is non-null here because of the check at the top.
            models.encodeAvatar(faceTemplateKick.bitmap, boundingBox)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Enrolment avatar was not encoded")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }

        // Insert the new row first, then delete the employee's older face rows; a failed
        // delete leaves them in place and the enrolment still succeeds.
        var storedId: Long
        // Listed before the insert so the new row is not in the set; deleting these afterwards
        // leaves exactly one live face row per employee when all deletes succeed.
        val existingIds: List<Long>
        try {
            existingIds = employeeAuthRepository.listFaceTemplates()
                .filter { it.employeeId == employee.id && !it.isDeleted }
                .map { it.id }
            val now = utcZonedDateTimeFromLocal(LocalDate.now(), LocalTime.now())
            storedId = employeeAuthRepository.upsertTemplate(
                AuthenticationTemplate(
                    0L,
                    employee.id,
                    AuthenticationTemplateType.Face,
                    templateBlob,
                    avatarJpeg,
                    null,
                    true,
                    now,
                    false,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Enrolment was not stored")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }

        try {
            for (id in existingIds) {
                // The stored id is skipped in case the upsert returned an id that was already
                // listed, so the new enrolment is never removed.
                if (id != storedId) employeeAuthRepository.deleteTemplateById(id)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Older face rows were left in place")
        }

        // Success is published only after the row is stored, even if older rows remain.
        publishSuccess(run, storedId)
    }
}
