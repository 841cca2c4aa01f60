/*
 * Describes the on-device employee store. It offers flows for lists and counts, suspending
 * lookups, single and bulk upserts, and deletion. Write failures are reported as DataError.Local.
 */
package com.quavalia.core.domain.employee

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import kotlinx.coroutines.flow.Flow

interface LocalEmployeeDataSource {
    suspend fun getAllowedIds(): List<String>
    /**
     * A suspending single lookup, whereas getByTimeId below exposes the result as a Flow.
     */
    suspend fun findByTimeId(timeId: String): Employee?
    suspend fun getById(id: String): Employee?
    fun getByTimeId(timeId: String): Flow<Employee?>
    fun getActive(): Flow<List<Employee>>
    fun getAll(): Flow<List<Employee>>
    fun getAllSearched(searchTerm: String?): Flow<List<Employee>>
    fun getCountAsFlow(): Flow<Loadable<Int>>
    fun getAllowedCountAsFlow(): Flow<Loadable<Int>>
    /**
     * A plain suspending count, unlike getCountAsFlow, which wraps values in Loadable.
     */
    suspend fun getCount(): Int
    suspend fun upsertEmployee(employee: Employee): Result<String, DataError.Local>
    suspend fun upsertEmployees(employees: List<Employee>): Result<List<String>, DataError.Local>
    suspend fun deleteAll()
    suspend fun disallowNotInBatch(employeeIds: List<String>): Result<Unit, DataError.Local>
    suspend fun getEmployeeIdToNumberMap(): Map<String, Int>
}
