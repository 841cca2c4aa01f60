/*
 * Pulls session information from the remote data source and, on success, saves its account name
 * into local session storage.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.session.RemoteSessionDataSource
import com.quavalia.core.domain.session.SessionInformationRepository
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

class OfflineFirstSessionInformationRepository(
    private val remoteSessionDataSource: RemoteSessionDataSource,
    private val sessionStorage: SessionStorage
) : SessionInformationRepository {
    override suspend fun syncSessionInformation(): Result<Unit, DataError> {
        // A remote error is returned unchanged, so storage keeps its previous account name.
        return when (val result = remoteSessionDataSource.fetchSessionInformation()) {
            is Result.Error -> result
            is Result.Success -> {
                sessionStorage.setAccountName(result.data.accountName)
                // Only success is reported, and the fetched data is not passed back to the caller.
                Result.Success(Unit)
            }
        }
    }
}
