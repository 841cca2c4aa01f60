/*
 * Serves employee reads and batch updates from the local data source, and pulls the allowed
 * employee list from the remote source into it. Every read is a direct forward to the local
 * source. Only syncAllowed uses both sources: on the IO dispatcher it counts local rows to decide
 * whether this is an initial fetch, asks the remote source, and upserts a successful result
 * locally.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.employee.RemoteEmployeeDataSource
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import timber.log.Timber

class EmployeeRepositoryImpl(
    private val localDataSource: LocalEmployeeDataSource,
    private val remoteDataSource: RemoteEmployeeDataSource,
) : EmployeeRepository {

    override suspend fun getById(id: String): Employee? = localDataSource.getById(id)

    override fun getActive(): Flow<List<Employee>> = localDataSource.getActive()

    override fun getAll(): Flow<List<Employee>> = localDataSource.getAll()

    override fun getAllSearched(searchTerm: String?): Flow<List<Employee>> =
            localDataSource.getAllSearched(searchTerm)

    override fun getCountAsFlow(): Flow<Loadable<Int>> = localDataSource.getCountAsFlow()

    override fun getAllowedCountAsFlow(): Flow<Loadable<Int>> = localDataSource.getAllowedCountAsFlow()

    override suspend fun getByTimeId(timeId: String): Employee? =
            localDataSource.findByTimeId(timeId)

    /**
     * The whole sync runs on Dispatchers.IO, so callers may invoke it from the main thread. A
     * remote error is logged by name and returned as is, and nothing is written locally in that
     * case.
     */
    override suspend fun syncAllowed(): Result<Unit, DataError> =
            withContext(Dispatchers.IO) {
                // An empty local table means this is the initial sync
                val existingCount = localDataSource.getCount()
                // Example: 0 local rows gives isInitialSync true, and any positive count gives
                // false. The flag only changes what is asked of the remote source.
                val isInitialSync = existingCount == 0

                when (val result = remoteDataSource.getAllowed(isInitialSync)) {
                    is Result.Error -> {
                        Timber.w("Failed to fetch allowed employees: ${result.error.name}")
                        result
                    }
                    is Result.Success -> {
                        Timber.d("Fetched allowed employees: ${result.data.size}")

                        // Upsert employees
                        localDataSource.upsertEmployees(result.data)
                        Result.Success(Unit)
                    }
                }
            }

    /**
     * Returns a local-only error type, unlike syncAllowed, whose error can also come from the
     * remote fetch.
     */
    override suspend fun disallowNotInBatch(employeeIds: List<String>): Result<Unit, DataError.Local> =
            localDataSource.disallowNotInBatch(employeeIds)

    override suspend fun getAllowedIds(): List<String> =
            localDataSource.getAllowedIds()

    override suspend fun getEmployeeIdToNumberMap(): Map<String, Int> =
            localDataSource.getEmployeeIdToNumberMap()
}
