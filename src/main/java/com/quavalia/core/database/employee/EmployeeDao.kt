package com.quavalia.core.database.employee

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * DAO for employee operations.
 */
@Dao
interface EmployeeDao {

    /**
     * Insert or update employees (upsert): a row with the same id is updated in place.
     */
    @Upsert
    suspend fun upsertEmployees(employees: List<EmployeeEntity>)

    /**
     * Insert or update a single employee.
     */
    @Upsert
    suspend fun upsertEmployee(employee: EmployeeEntity)

    /**
     * Suspend count query (no Flow subscription).
     */
    @Query("SELECT COUNT(*) FROM employee")
    suspend fun getCount(): Int

    /**
     * Flow version of count.
     */
    @Query("SELECT COUNT(*) FROM employee")
    fun getCountAsFlow(): Flow<Int>

    /**
     * Watch employee count for employees with isAllowed=true.
     */
    @Query("SELECT COUNT(*) FROM employee WHERE isAllowed = 1")
    fun getAllowedCountAsFlow(): Flow<Int>

    /**
     * Get all employees as a Flow (reactive).
     */
    @Query("SELECT * FROM employee ORDER BY employeeNumber")
    fun getAll(): Flow<List<EmployeeEntity>>

    /**
     * Get all active employees as a Flow (reactive).
     */
    @Query("SELECT * FROM employee WHERE isActive = 1 ORDER BY employeeNumber")
    fun getActive(): Flow<List<EmployeeEntity>>

    /**
     * Get an employee by ID.
     */
    @Query("SELECT * FROM employee WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): EmployeeEntity?

    /**
     * Get an employee by timeId (RFID) as a Flow, the active one first. The Flow fails when no
     * employee has this timeId.
     */
    @Query("SELECT * FROM employee WHERE timeId = :timeId ORDER BY isActive DESC LIMIT 1")
    fun getByTimeId(timeId: String): Flow<EmployeeEntity>

    /**
     * Find employee by timeId (RFID).
     * Returns null if not found.
     */
    @Query("SELECT * FROM employee WHERE timeId = :timeId ORDER BY isActive DESC LIMIT 1")
    suspend fun findByTimeId(timeId: String): EmployeeEntity?

    /**
     * Delete all employees.
     */
    @Query("DELETE FROM employee")
    suspend fun deleteAll()

    /**
     * Delete an employee by ID.
     */
    @Query("DELETE FROM employee WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Get all employee IDs from the database.
     */
    @Query("SELECT id FROM employee")
    suspend fun getAllIds(): List<String>

    /**
     * Get (id, employeeNumber) pairs of allowed employees for bulk comparison.
     */
    @Query("SELECT id, employeeNumber FROM employee WHERE isAllowed = 1 ORDER BY employeeNumber")
    suspend fun getIdNumberPairs(): List<EmployeeIdToNumberPair>

    /**
     * Get IDs of all employees with isAllowed = true.
     */
    @Query("SELECT id FROM employee WHERE isAllowed = 1 ORDER BY employeeNumber")
    suspend fun getAllowedIds(): List<String>

    /**
     * Bulk-update isAllowed = 0 for the given employee IDs in a single statement.
     */
    @Query("UPDATE employee SET isAllowed = 0 WHERE id IN (:employeeIds)")
    suspend fun disallowBatch(employeeIds: List<String>)
}
