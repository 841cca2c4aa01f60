/*
 * Keeps employee authentication templates in a local store and reconciles them with a remote
 * service. Most reads and writes pass straight to the local data source, while deletes pick soft
 * or hard removal depending on whether the template already has a server id. Two sync paths exist:
 * a fire-and-forget upload of one template on a private IO scope, and a per-employee two-way sync.
 * The two-way sync applies server deletions, marks uploads as synced, stores server-sent templates
 * and only then saves the returned cursor. That cursor is kept per employee and bounds what the
 * server sends on the next run.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.DdSyncCursorStorage
import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.fromISOString
import com.quavalia.core.domain.toZonedDateTime
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.employee_auth.LocalAuthenticationTemplateDataSource
import com.quavalia.core.domain.employee_auth.RemoteAuthenticationTemplateDataSource
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Implementation of EmployeeAuthRepository
 *
 * Delegates to LocalAuthenticationTemplateDataSource and RemoteAuthenticationTemplateDataSource.
 */
class EmployeeAuthRepositoryImpl(
    private val localAuthenticationTemplateDataSource: LocalAuthenticationTemplateDataSource,
    private val remoteAuthenticationTemplateDataSource: RemoteAuthenticationTemplateDataSource,
    private val cursorStorage: DdSyncCursorStorage
) : EmployeeAuthRepository {

    /**
     * The SupervisorJob keeps one failed background launch from cancelling the scope and every
     * later launch. Nothing here ever cancels this scope, so launched work outlives the caller
     * that started it.
     */
    private val applicationScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override suspend fun upsertTemplate(template: AuthenticationTemplate): Long =
        localAuthenticationTemplateDataSource.upsertTemplate(template)

    override suspend fun upsertTemplates(templates: List<AuthenticationTemplate>) {
        // Templates are written one call at a time, so if a call throws partway through, the
        // templates before it stay written.
        templates.forEach { localAuthenticationTemplateDataSource.upsertTemplate(it) }
    }

    override suspend fun deleteTemplateById(id: Long) {
        // An unknown id returns without doing anything.
        val template = localAuthenticationTemplateDataSource.getTemplateById(id) ?: return
        if (template.serverId != null) {
            // Has been synced — soft delete so the delete can be pushed
            localAuthenticationTemplateDataSource.softDeleteTemplateById(id)
        } else {
            // Never synced — just remove from the local database
            localAuthenticationTemplateDataSource.hardDeleteTemplateById(id)
        }
    }

    override suspend fun softDeleteTemplateById(id: Long) {
        localAuthenticationTemplateDataSource.softDeleteTemplateById(id)
    }

    /**
     * Passes through the data source's including-deleted listing, so the result also holds
     * soft-deleted Face rows.
     */
    override suspend fun listFaceTemplates(): List<AuthenticationTemplate> =
        localAuthenticationTemplateDataSource.listByTypeIncludingDeleted(AuthenticationTemplateType.Face)

    /**
     * A hard delete of every row also drops soft-deleted rows, so their deletions are never sent
     * by syncEmployeeTemplates.
     */
    override suspend fun deleteAll() {
        localAuthenticationTemplateDataSource.hardDeleteAll()
    }

    override suspend fun getRawFaceTemplates(): Sequence<Pair<String, ByteArray>> =
        localAuthenticationTemplateDataSource.getRawFaceTemplates()

    override fun getAllFaceImageData(): Flow<List<Pair<String, ByteArray>>> =
        localAuthenticationTemplateDataSource.getAllFaceImageData()

    override suspend fun findMultipleByEmployeeAndType(
        employeeIds: List<String>,
        templateTypes: List<AuthenticationTemplateType>
    ): List<AuthenticationTemplate> =
        localAuthenticationTemplateDataSource.findMultipleByEmployeeAndType(employeeIds, templateTypes)

    override fun getEmployeeTemplatesByType(
        employeeId: String,
        templateType: AuthenticationTemplateType
    ): Flow<List<AuthenticationTemplate>> =
        localAuthenticationTemplateDataSource.getEmployeeTemplatesByType(employeeId, templateType)

    override fun getFaceTemplateCount(): Flow<Loadable<Int>> =
        localAuthenticationTemplateDataSource.getFaceTemplateCount()

    override fun getUnsynchronizedTemplateCount(): Flow<Loadable<Int>> =
        localAuthenticationTemplateDataSource.getUnsynchronizedTemplateCount()

    /**
     * Returns at once; the outcome is only logged, and the caller never sees an error.
     */
    override fun syncTemplateInBackground(id: Long) {
        applicationScope.launch {
            val template = localAuthenticationTemplateDataSource.getTemplateById(id) ?: return@launch
            when (val result = remoteAuthenticationTemplateDataSource.createSingleTemplate(template)) {
                is Result.Error -> {
                    Timber.e("Failed to sync template in background: $id")
                }
                is Result.Success -> {
                    Timber.d("Successfully synced template in background: $id")
                    // The data returned by the remote create call is handed to markSynced for this
                    // local id.
                    localAuthenticationTemplateDataSource.markSynced(id, result.data)
                }
            }
        }
    }

    override suspend fun syncEmployeeTemplates(
        employeeId: String
    ): Result<Unit, DataError> {
        val employeeTemplates =
            localAuthenticationTemplateDataSource.getAllEmployeeTemplatesIncludingDeleted(employeeId)

        // For example, employee id "e42" gives the key "biometric_e42".
        val cursorKey = biometricCursorKey(employeeId)
        // With no stored cursor, sync starts from the newest template that came from the server;
        // templates made on this device don't count. With none, it starts at epoch 0, so the
        // server sends everything.
        val latestModified = employeeTemplates
            .filter { !it.isLocal }
            .maxOfOrNull { it.lastModified }
            ?: 0L.toZonedDateTime()
        // A stored cursor always wins. If none is stored and this employee's newest server-sent
        // template has lastModified T, then since is T. If none is stored and there are no such
        // templates, since is epoch 0.
        val since = cursorStorage.getSyncCursor(cursorKey)
            ?.fromISOString()
            ?: latestModified

        // Templates without a server id are uploaded as new, whatever their other flags.
        val unsynchronized = employeeTemplates.filter { it.serverId == null }
        // Only deletions the server can know about are sent; local-only deleted rows have no
        // server id, so mapNotNull drops them.
        val deletedServerIds = employeeTemplates
            .filter { it.isDeleted }
            .mapNotNull { it.serverId }

        val bidiResult = remoteAuthenticationTemplateDataSource.syncEmployeeTemplates(
            employeeId = employeeId,
            since = since,
            unsynchronized = unsynchronized,
            deletedIds = deletedServerIds
        )
        if (bidiResult is Result.Error) {
            Timber.w("Failed to sync employee templates: ${bidiResult.error.name}")
            return bidiResult
        }
        // The Error branch above returns early, so only a Success reaches this cast.
        val data = (bidiResult as Result.Success).data

        // Remove server-deleted templates locally
        data.deletedIds.forEach { serverId ->
            localAuthenticationTemplateDataSource.hardDeleteTemplateByServerId(serverId)
            // This runs before the batch mark and the upserts below, so these deletions stay
            // applied even if a later step returns an error.
            Timber.d("Hard deleted server-deleted template: $serverId")
        }

        // Mark successfully uploaded templates as synced
        when (val markResult = localAuthenticationTemplateDataSource.markSyncedBatch(
            ids = unsynchronized.map { it.id },
            serverIds = data.serverIds
        )) {
            is Result.Error -> {
                Timber.e("Failed to mark synced templates: ${markResult.error.name}")
                // Returning here skips the upserts and the cursor write, so the next sync still
                // starts from the previous cursor.
                return markResult
            }
            is Result.Success -> { /* continue */ }
        }

        // Upsert new templates from the server
        data.newTemplates.forEach { template ->
            localAuthenticationTemplateDataSource.upsertTemplate(template)
            // upsertTemplate is used, so a server template that matches an existing row updates it
            // rather than adding a duplicate, as far as the data source's upsert provides.
            Timber.d("Inserted new server-sent template: ${template.serverId}")
        }

        // Store the returned cursor
        data.syncedAt?.let { cursorStorage.setSyncCursor(cursorKey, it) }

        // The cursor is written after all local changes, and only when syncedAt is non-null;
        // otherwise the next run starts from the old cursor or from latestModified.
        return Result.Success(Unit)
    }

    /** Shared cursor key namespace for all biometric templates of an employee. */
    private fun biometricCursorKey(employeeId: String) = "biometric_$employeeId"
}
