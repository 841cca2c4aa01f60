/*
 * A network source of allowed employees, where callers state whether this is the initial sync.
 */
package com.quavalia.core.domain.employee

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

interface RemoteEmployeeDataSource {
    suspend fun getAllowed(initialSync: Boolean): Result<List<Employee>, DataError.Network>
}
