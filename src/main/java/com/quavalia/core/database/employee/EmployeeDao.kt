package com.quavalia.core.database.employee

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * DAO for employee operations.
 */
@Dao
interface EmployeeDao {

    /**
     * Insert or update employees (upsert).
     * Uses REPLACE strategy which deletes and reinserts on conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEmployees(employees: List<EmployeeEntity>)

    /**
     * Insert or update a single employee.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEmployee(employee: EmployeeEntity)

    /**
     * Suspend count query (no Flow subscription).
     */
    @Query("SELECT COUNT(*) FROM employees")
    suspend fun getCount(): Int

    /**
     * Flow version of count.
     */
    @Query("SELECT COUNT(*) FROM employees")
    fun getCountAsFlow(): Flow<Int>

    /**
     * Watch employee count for employees with isAllowed=true.
     */
    @Query("SELECT COUNT(*) FROM employees WHERE isAllowed = 1")
    fun getAllowedCountAsFlow(): Flow<Int>

    /**
     * Get all employees as a Flow (reactive).
     */
    @Query("SELECT * FROM employees ORDER BY lastName, firstName")
    fun getAll(): Flow<List<EmployeeEntity>>

    /**
     * Get all active employees as a Flow (reactive).
     */
    @Query("SELECT * FROM employees WHERE isActive = 1 ORDER BY lastName, firstName")
    fun getActive(): Flow<List<EmployeeEntity>>

    /**
     * Get an employee by ID.
     */
    @Query("SELECT * FROM employees WHERE id = :id")
    suspend fun getById(id: String): EmployeeEntity?

    /**
     * Get an employee by timeId (RFID) as a Flow.
     */
    @Query("SELECT * FROM employees WHERE timeId = :timeId LIMIT 1")
    fun getByTimeId(timeId: String): Flow<EmployeeEntity?>

    /**
     * Find employee by timeId (RFID).
     * Returns null if not found.
     */
    @Query("SELECT * FROM employees WHERE timeId = :timeId LIMIT 1")
    suspend fun findByTimeId(timeId: String): EmployeeEntity?

    /**
     * Delete all employees.
     */
    @Query("DELETE FROM employees")
    suspend fun deleteAll()

    /**
     * Delete an employee by ID.
     */
    @Query("DELETE FROM employees WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Get all employee IDs from the database.
     */
    @Query("SELECT id FROM employees")
    suspend fun getAllIds(): List<String>

    /**
     * Get (id, employeeNumber) pairs for bulk comparison.
     * Room maps employeeNumber to Int.
     */
    @Query("SELECT id, CAST(employeeNumber AS INT) as employeeNumber FROM employees")
    suspend fun getIdNumberPairs(): List<EmployeeIdToNumberPair>

    /**
     * Get IDs of all employees with isAllowed = true.
     */
    @Query("SELECT id FROM employees WHERE isAllowed = 1")
    suspend fun getAllowedIds(): List<String>

    /**
     * Bulk-update isAllowed = 0 for the given employee IDs in a single statement.
     */
    @Query("UPDATE employees SET isAllowed = 0 WHERE id IN (:employeeIds)")
    suspend fun disallowBatch(employeeIds: List<String>)
}
