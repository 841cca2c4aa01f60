/*
 * Serves employee reads from the local data source and refreshes the allowed employees from the
 * remote source. Every query method, including the ones that return a Flow, delegates straight to
 * the local source, so callers only ever see what has been stored locally. syncAllowed is the only
 * method that pulls remote data. It checks the local count, asks the remote source, and writes the
 * records it receives into local storage, where the local Flows then pick them up.
 */
package com.quavalia.core.data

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

class OfflineFirstEmployeeRepository(
    private val localDataSource: LocalEmployeeDataSource,
    private val remoteDataSource: RemoteEmployeeDataSource
) : EmployeeRepository {
    override suspend fun getById(id: String): Employee? {
        return localDataSource.getById(id)
    }

    override fun getActive(): Flow<List<Employee>> {
        return localDataSource.getActive()
    }

    override fun getAll(): Flow<List<Employee>> {
        return localDataSource.getAll()
    }

    override fun getAllSearched(searchTerm: String): Flow<List<Employee>> {
        return localDataSource.getAllSearched(searchTerm)
    }

    override fun getCountAsFlow(): Flow<Int> {
        return localDataSource.getCountAsFlow()
    }

    override fun getAllowedCountAsFlow(): Flow<Int> {
        return localDataSource.getAllowedCountAsFlow()
    }

    /**
     * Looks up by time id through the local source's findByTimeId, not by employee id.
     */
    override suspend fun getByTimeId(timeId: String): Employee? {
        return localDataSource.findByTimeId(timeId)
    }

    override suspend fun syncAllowed(): Result<Unit, DataError> {
        // The count query, network call and upsert all run on the IO dispatcher, so callers can
        // start this from the main thread.
        return withContext(Dispatchers.IO) {
            // Example: with 0 employees stored, getAllowed receives true; with 25 stored, it
            // receives false.
            val count = localDataSource.getCount()
            // A full fetch is requested when nothing is stored locally yet
            val response = remoteDataSource.getAllowed(count == 0)

            // An Error result is logged and returned unchanged, and local data is left untouched.
            // On Success the DTOs are stored and only Result.Success(Unit) is returned, so the
            // fetched list never reaches the caller.
            when (response) {
                is Result.Error -> {
                    Timber.w("Failed to fetch allowed employees: ${response.error.name}")
                    response
                }
                is Result.Success -> {
                    val employeeDtos = response.data
                    Timber.d("Fetched allowed employees: ${employeeDtos.size}")
                    localDataSource.upsertEmployees(employeeDtos)
                    Result.Success(Unit)
                }
            }
        }
    }

    /**
     * Only the local source is involved here, which is why the error type is narrowed to
     * DataError.Local.
     */
    override suspend fun disallowNotInBatch(employeeIds: List<String>): Result<Unit, DataError.Local> {
        return localDataSource.disallowNotInBatch(employeeIds)
    }

    override suspend fun getAllowedIds(): List<String> {
        return localDataSource.getAllowedIds()
    }

    override suspend fun getEmployeeIdToNumberMap(): Map<String, Int> {
        return localDataSource.getEmployeeIdToNumberMap()
    }
}
