/*
 * Stores employees in Room behind the domain data source, mapping each entity to a domain Employee
 * on reads and back on writes. Reads wrap the DAO queries and Flows, and the two counts go through
 * observedCount to become Loadable values. Each single upsert runs in one transaction: it settles
 * which timeId to keep, then merges away any other row holding that timeId by moving its unsynced
 * clocks and authentication templates to the incoming id. The batch upsert calls the single upsert
 * once per employee, and disallowNotInBatch clears isAllowed for stored ids missing from a given
 * list; SQLiteFullException on writes becomes DataError.Local.DISK_FULL.
 */
package com.quavalia.core.database.employee

import android.database.sqlite.SQLiteFullException
import androidx.room.withTransaction
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.observedCount
import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomLocalEmployeeDataSource(
    private val database: RemoteClockingDatabase,
    private val dao: EmployeeDao
) : LocalEmployeeDataSource {

    override fun getActive(): Flow<List<Employee>> {
        return dao.getActive().map { emps -> emps.map(EmployeeEntity::toEmployee) }
    }

    override fun getAll(): Flow<List<Employee>> {
        return dao.getAll().map { emps -> emps.map(EmployeeEntity::toEmployee) }
    }

    /**
     * Expects an already lowercased term and matches substrings of the lowercased names or the
     * decimal employee number, so "12" matches number 312; an empty term matches every employee.
     */
    private fun employeeMatchesTerm(employee: EmployeeEntity, term: String): Boolean {
        return employee.firstName.lowercase().contains(term) ||
                employee.lastName.lowercase().contains(term) ||
                employee.employeeNumber.toString().contains(term)
    }

    override fun getAllSearched(searchTerm: String?): Flow<List<Employee>> {
        // A null term becomes empty and returns everyone; filtering runs in memory on each
        // emission of getAll, not in SQL.
        val term = searchTerm.orEmpty().lowercase()
        return dao.getAll().map { employees ->
            employees
                .filter { employeeMatchesTerm(it, term) }
                .map(EmployeeEntity::toEmployee)
        }
    }

    override suspend fun getById(id: String): Employee? {
        return dao.getById(id)?.toEmployee()
    }

    override fun getByTimeId(timeId: String): Flow<Employee> {
        return dao.getByTimeId(timeId).map { it.toEmployee() }
    }

    override suspend fun findByTimeId(timeId: String): Employee? {
        return dao.findByTimeId(timeId)?.toEmployee()
    }

    override fun getCountAsFlow(): Flow<Loadable<Int>> {
        return database.observedCount(dao.getCountAsFlow(), "employee")
    }

    override fun getAllowedCountAsFlow(): Flow<Loadable<Int>> {
        return database.observedCount(dao.getAllowedCountAsFlow(), "employee")
    }

    override suspend fun getAllowedIds(): List<String> {
        return dao.getAllowedIds()
    }

    /**
     * Only allowed employees are included, and since id is the primary key, associate never drops
     * a duplicate.
     */
    override suspend fun getEmployeeIdToNumberMap(): Map<String, Int> {
        return dao.getIdNumberPairs().associate { it.id to it.employeeNumber }
    }

    override suspend fun getCount(): Int {
        return dao.getCount()
    }

    override suspend fun upsertEmployee(employee: Employee): com.quavalia.core.domain.util.Result<String, DataError.Local> {
        return try {
            // The lookups, reassignment, delete and upsert share one transaction, so they are
            // applied together or not at all.
            database.withTransaction {
                val existingById = dao.getById(employee.id)
                // For example, a stored timeId "R1" with incoming id "E1" and incoming timeId "E1"
                // keeps "R1".
                val retainedTimeId = retainedEmployeeTimeId(existingById?.timeId, employee)
                val normalizedEmployee = if (retainedTimeId == employee.timeId) {
                    employee
                } else {
                    employee.copy(timeId = retainedTimeId)
                }

                // Another record holds this time id: move its unsynced data over and replace it
                val existingByTimeId = dao.findByTimeId(normalizedEmployee.timeId)
                if (existingByTimeId != null && existingByTimeId.id != normalizedEmployee.id) {
                    // An inactive incoming record never displaces an active holder of the timeId;
                    // nothing is written and the holder's id is returned as success.
                    if (existingByTimeId.isActive && !normalizedEmployee.isActive) {
                        return@withTransaction com.quavalia.core.domain.util.Result.Success(existingByTimeId.id)
                    }

                    // Unsynced rows are moved before the delete so they are not left referring to
                    // the removed id.
                    database.clockDao.reassignUnsyncedEmployeeId(existingByTimeId.id, normalizedEmployee.id)
                    database.authenticationTemplateDao.reassignUnsyncedEmployeeId(existingByTimeId.id, normalizedEmployee.id)
                    dao.deleteById(existingByTimeId.id)
                }

                val entity = normalizedEmployee.toEmployeeEntity()
                dao.upsertEmployee(entity)
                com.quavalia.core.domain.util.Result.Success(entity.id)
            }
        } catch (e: SQLiteFullException) {
            com.quavalia.core.domain.util.Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun upsertEmployees(employees: List<Employee>): com.quavalia.core.domain.util.Result<List<String>, DataError.Local> {
        // Each call commits separately, so when one fails the earlier employees stay written and
        // the non-local return yields that error.
        return try {
            // Each employee is upserted in its own transaction; the first error is returned.
            val ids = employees.map { employee ->
                when (val result = upsertEmployee(employee)) {
                    is com.quavalia.core.domain.util.Result.Success -> result.data
                    is com.quavalia.core.domain.util.Result.Error -> return result
                }
            }
            com.quavalia.core.domain.util.Result.Success(ids)
        } catch (e: SQLiteFullException) {
            com.quavalia.core.domain.util.Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun disallowNotInBatch(employeeIds: List<String>): com.quavalia.core.domain.util.Result<Unit, DataError.Local> {
        return try {
            // Every stored id not in the list is disallowed; an empty list disallows all
            // employees.
            val idsToDisallow = dao.getAllIds() - employeeIds.toSet()
            if (idsToDisallow.isEmpty()) return com.quavalia.core.domain.util.Result.Success(Unit)
            // Chunks of 500 bound the IN list per statement; the chunks share no transaction, so a
            // failure can leave earlier chunks applied.
            idsToDisallow.chunked(500).forEach { chunk -> dao.disallowBatch(chunk) }
            com.quavalia.core.domain.util.Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            com.quavalia.core.domain.util.Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun deleteAll() {
        dao.deleteAll()
    }
}

/**
 * Chooses the timeId to store for [incoming]. The stored [existingTimeId] is kept only
 * when the incoming timeId merely echoes the employee id and the stored value differs
 * from that id; otherwise the incoming timeId wins.
 */
internal fun retainedEmployeeTimeId(existingTimeId: String?, incoming: Employee): String = when {
    existingTimeId.isNullOrEmpty() -> incoming.timeId
    // A real timeId that differs from the id always replaces the stored one, as does any value
    // when nothing is stored.
    incoming.timeId != incoming.id -> incoming.timeId
    existingTimeId == incoming.id -> incoming.timeId
    else -> existingTimeId
}
