/*
 * Syncs session details by fetching them from the remote source and storing only the account name
 * in session storage. An error result is passed back unchanged and leaves storage untouched.
 * Success is reduced to Unit, so the fetched data itself is not returned.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.session.RemoteSessionDataSource
import com.quavalia.core.domain.session.SessionInformationRepository
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

class SessionInformationRepositoryImpl(
    private val remoteSessionDataSource: RemoteSessionDataSource,
    private val sessionStorage: SessionStorage
) : SessionInformationRepository {
    override suspend fun syncSessionInformation(): Result<Unit, DataError> {
        return when (val result = remoteSessionDataSource.fetchSessionInformation()) {
            is Result.Error     -> result
            is Result.Success -> {
                sessionStorage.setAccountName(result.data.accountName)
                Result.Success(Unit)
            }
        }
    }
}
