/*
 * Defines the employee operations the rest of the app uses: observable lists and counts as flows,
 * one-shot lookups, and syncing of allowed employees.
 */
package com.quavalia.core.domain.employee

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import kotlinx.coroutines.flow.Flow

interface EmployeeRepository {
    fun getAll(): Flow<List<Employee>>
    fun getAllSearched(searchTerm: String?): Flow<List<Employee>>
    fun getCountAsFlow(): Flow<Loadable<Int>>
    fun getAllowedCountAsFlow(): Flow<Loadable<Int>>
    suspend fun getAllowedIds(): List<String>
    suspend fun getByTimeId(timeId: String): Employee?
    suspend fun getById(id: String): Employee?

    fun getActive(): Flow<List<Employee>>
    /**
     * Unlike the other methods here that return a Result, this one uses the general DataError as
     * its error type.
     */
    suspend fun syncAllowed(): Result<Unit, DataError>

    suspend fun disallowNotInBatch(employeeIds: List<String>): Result<Unit, DataError.Local>

    suspend fun getEmployeeIdToNumberMap(): Map<String, Int>
}
