/*
 * Maps EmployeeEntity objects to and from rows of the SQLite `employee` table through Room's
 * connection API. Writes go through one upsert adapter that binds the eleven entity fields in a
 * fixed column order. Reads prepare a statement, look up column positions, step through the rows
 * and rebuild each entity field by field. Methods returning Flow re-run their query whenever Room
 * records a change to `employee`, while suspend methods run their query once. Every statement is
 * closed in a finally block, so each query holds its statement only for the length of one block
 * call.
 */
package com.quavalia.core.database.employee

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements EmployeeDao against one RoomDatabase and holds no mutable state of its own: only the
 * database handle and the upsert adapter, both fixed at construction.
 */
@Suppress("ktlint:standard:max-line-length")
class EmployeeDao_Impl(
    private val __db: RoomDatabase,
) : EmployeeDao {
    /**
     * Room's upsert first runs the insert below and, when that fails on a primary-key or unique
     * conflict, runs the update instead. One call therefore either creates the row or overwrites
     * every column of the existing row with the same id. Both halves must bind their columns in
     * the order their SQL lists them.
     */
    private val __upsertAdapterOfEmployeeEntity = EntityUpsertAdapter<EmployeeEntity>(
        entityInsertAdapter =
            object : EntityInsertAdapter<EmployeeEntity>() {
                // Eleven placeholders, numbered 1 to 11 from left to right; bind must fill them in
                // exactly this column order, so adding or moving a column means changing this SQL,
                // the update SQL and both bind methods together.
                override fun createQuery(): String =
                    "INSERT INTO `employee` (`isActive`,`isAllowed`,`employeeNumber`,`firstName`,`lastName`,`timeId`,`employeeGroupId`,`timeGroupId`,`jobDescriptionId`,`id`,`rev`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

                override fun bind(
                    statement: SQLiteStatement,
                    entity: EmployeeEntity,
                ) {
                    // SQLite has no boolean type, so flags are stored as integers, true as 1 and
                    // false as 0. The `isActive = 1` and `isAllowed = 1` filters in the queries
                    // below rely on this encoding.
                    val _tmp: Int = if (entity.isActive) 1 else 0
                    statement.bindLong(1, _tmp.toLong())
                    val _tmp_1: Int = if (entity.isAllowed) 1 else 0
                    statement.bindLong(2, _tmp_1.toLong())
                    // The Int widens to Long without loss, so an employee number of 42 binds as
                    // 42L.
                    statement.bindLong(3, entity.employeeNumber.toLong())
                    statement.bindText(4, entity.firstName)
                    statement.bindText(5, entity.lastName)
                    statement.bindText(6, entity.timeId)
                    statement.bindText(7, entity.employeeGroupId)
                    statement.bindText(8, entity.timeGroupId)
                    statement.bindText(9, entity.jobDescriptionId)
                    // Here id fills slot 10; the update adapter binds it a second time at slot 12
                    // for its WHERE clause.
                    statement.bindText(10, entity.id)
                    statement.bindText(11, entity.rev)
                }
            },
        updateAdapter =
            object : EntityDeleteOrUpdateAdapter<EmployeeEntity>() {
                // The WHERE placeholder is the twelfth, after the eleven SET values, and selects
                // the row by the entity's id; `id` is also set to that same value, so the key does
                // not change.
                override fun createQuery(): String =
                    "UPDATE `employee` SET `isActive` = ?,`isAllowed` = ?,`employeeNumber` = ?,`firstName` = ?,`lastName` = ?,`timeId` = ?,`employeeGroupId` = ?,`timeGroupId` = ?,`jobDescriptionId` = ?,`id` = ?,`rev` = ? WHERE `id` = ?"

                // Uses the same 1/0 flag encoding and the same slot order as the insert bind; only
                // the extra slot 12 differs.
                override fun bind(
                    statement: SQLiteStatement,
                    entity: EmployeeEntity,
                ) {
                    val _tmp: Int = if (entity.isActive) 1 else 0
                    statement.bindLong(1, _tmp.toLong())
                    val _tmp_1: Int = if (entity.isAllowed) 1 else 0
                    statement.bindLong(2, _tmp_1.toLong())
                    statement.bindLong(3, entity.employeeNumber.toLong())
                    statement.bindText(4, entity.firstName)
                    statement.bindText(5, entity.lastName)
                    statement.bindText(6, entity.timeId)
                    statement.bindText(7, entity.employeeGroupId)
                    statement.bindText(8, entity.timeGroupId)
                    statement.bindText(9, entity.jobDescriptionId)
                    statement.bindText(10, entity.id)
                    statement.bindText(11, entity.rev)
                    // Slot 12 feeds WHERE `id` = ?, so the updated row is the one whose id equals
                    // the entity's id; if no such row exists, the update touches nothing.
                    statement.bindText(12, entity.id)
                }
            },
    )

    /**
     * Runs with read-only false and inside a transaction, so the insert attempt and any fallback
     * update commit together.
     */
    override suspend fun upsertEmployee(employee: EmployeeEntity) {
        performSuspending(__db, false, true) { _connection ->
            __upsertAdapterOfEmployeeEntity.upsert(_connection, employee)
        }
    }

    /**
     * Upserts the entities in list order within one transaction. If any row throws, the exception
     * leaves the block and the transaction is not committed, so none of the list is kept. When two
     * entities share an id, the later one wins because its update overwrites the earlier insert.
     * An empty list writes nothing.
     */
    override suspend fun upsertEmployees(employees: List<EmployeeEntity>) {
        performSuspending(__db, false, true) { _connection ->
            __upsertAdapterOfEmployeeEntity.upsert(_connection, employees)
        }
    }

    /**
     * Emits the active employees in ascending employeeNumber order and re-runs the query after
     * each change Room records on `employee`.
     */
    override fun getActive(): Flow<List<EmployeeEntity>> {
        val _sql: String = "SELECT * FROM employee WHERE isActive = 1 ORDER BY employeeNumber"
        // The false argument means the query block is not wrapped in a transaction; the array
        // names the table whose invalidation triggers a re-query.
        return createFlow(__db, false, arrayOf("employee")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // SELECT * returns columns in table order, so each position is looked up by name
                // once before the loop. A name missing from the result makes getColumnIndexOrThrow
                // throw rather than read the wrong column.
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfIsAllowed: Int = getColumnIndexOrThrow(_stmt, "isAllowed")
                val _columnIndexOfEmployeeNumber: Int = getColumnIndexOrThrow(_stmt, "employeeNumber")
                val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
                val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
                val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
                val _columnIndexOfEmployeeGroupId: Int = getColumnIndexOrThrow(_stmt, "employeeGroupId")
                val _columnIndexOfTimeGroupId: Int = getColumnIndexOrThrow(_stmt, "timeGroupId")
                val _columnIndexOfJobDescriptionId: Int = getColumnIndexOrThrow(_stmt, "jobDescriptionId")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
                // Starts empty, so a query with no matching rows yields an empty list, not null.
                val _result: MutableList<EmployeeEntity> = mutableListOf()
                // step returns true while a row is available and false after the last one, so each
                // pass reads exactly one row.
                while (_stmt.step()) {
                    val _item: EmployeeEntity
                    val _tmp: Boolean
                    // Any nonzero integer reads back as true: 1 and 2 both give true, and only 0
                    // gives false.
                    val _tmp_1: Int = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmp = _tmp_1 != 0
                    val _tmp_2: Boolean
                    val _tmp_3: Int = _stmt.getLong(_columnIndexOfIsAllowed).toInt()
                    _tmp_2 = _tmp_3 != 0
                    val _tmp_4: Int
                    // Read as a 64-bit integer and narrowed with toInt(); values written by the
                    // binds above came from an Int, so they fit.
                    _tmp_4 = _stmt.getLong(_columnIndexOfEmployeeNumber).toInt()
                    val _tmp_5: String
                    _tmp_5 = _stmt.getText(_columnIndexOfFirstName)
                    val _tmp_6: String
                    _tmp_6 = _stmt.getText(_columnIndexOfLastName)
                    val _tmp_7: String
                    _tmp_7 = _stmt.getText(_columnIndexOfTimeId)
                    val _tmp_8: String
                    _tmp_8 = _stmt.getText(_columnIndexOfEmployeeGroupId)
                    val _tmp_9: String
                    _tmp_9 = _stmt.getText(_columnIndexOfTimeGroupId)
                    val _tmp_10: String
                    _tmp_10 = _stmt.getText(_columnIndexOfJobDescriptionId)
                    val _tmp_11: String
                    _tmp_11 = _stmt.getText(_columnIndexOfId)
                    val _tmp_12: String
                    _tmp_12 = _stmt.getText(_columnIndexOfRev)
                    _item =
                        EmployeeEntity(
                            isActive = _tmp,
                            isAllowed = _tmp_2,
                            employeeNumber = _tmp_4,
                            firstName = _tmp_5,
                            lastName = _tmp_6,
                            timeId = _tmp_7,
                            employeeGroupId = _tmp_8,
                            timeGroupId = _tmp_9,
                            jobDescriptionId = _tmp_10,
                            id = _tmp_11,
                            rev = _tmp_12,
                        )
                    _result.add(_item)
                }
                // The list is the value of the block, which createFlow emits to its collectors.
                _result
            } finally {
                // Closing in finally releases the prepared statement even when a column lookup or
                // a read throws.
                _stmt.close()
            }
        }
    }

    /**
     * Same row mapping as getActive but with no filter, so inactive and disallowed employees are
     * included, ordered by employeeNumber ascending.
     */
    override fun getAll(): Flow<List<EmployeeEntity>> {
        val _sql: String = "SELECT * FROM employee ORDER BY employeeNumber"
        return createFlow(__db, false, arrayOf("employee")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfIsAllowed: Int = getColumnIndexOrThrow(_stmt, "isAllowed")
                val _columnIndexOfEmployeeNumber: Int = getColumnIndexOrThrow(_stmt, "employeeNumber")
                val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
                val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
                val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
                val _columnIndexOfEmployeeGroupId: Int = getColumnIndexOrThrow(_stmt, "employeeGroupId")
                val _columnIndexOfTimeGroupId: Int = getColumnIndexOrThrow(_stmt, "timeGroupId")
                val _columnIndexOfJobDescriptionId: Int = getColumnIndexOrThrow(_stmt, "jobDescriptionId")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
                val _result: MutableList<EmployeeEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: EmployeeEntity
                    val _tmp: Boolean
                    val _tmp_1: Int = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmp = _tmp_1 != 0
                    val _tmp_2: Boolean
                    val _tmp_3: Int = _stmt.getLong(_columnIndexOfIsAllowed).toInt()
                    _tmp_2 = _tmp_3 != 0
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfEmployeeNumber).toInt()
                    val _tmp_5: String
                    _tmp_5 = _stmt.getText(_columnIndexOfFirstName)
                    val _tmp_6: String
                    _tmp_6 = _stmt.getText(_columnIndexOfLastName)
                    val _tmp_7: String
                    _tmp_7 = _stmt.getText(_columnIndexOfTimeId)
                    val _tmp_8: String
                    _tmp_8 = _stmt.getText(_columnIndexOfEmployeeGroupId)
                    val _tmp_9: String
                    _tmp_9 = _stmt.getText(_columnIndexOfTimeGroupId)
                    val _tmp_10: String
                    _tmp_10 = _stmt.getText(_columnIndexOfJobDescriptionId)
                    val _tmp_11: String
                    _tmp_11 = _stmt.getText(_columnIndexOfId)
                    val _tmp_12: String
                    _tmp_12 = _stmt.getText(_columnIndexOfRev)
                    _item =
                        EmployeeEntity(
                            isActive = _tmp,
                            isAllowed = _tmp_2,
                            employeeNumber = _tmp_4,
                            firstName = _tmp_5,
                            lastName = _tmp_6,
                            timeId = _tmp_7,
                            employeeGroupId = _tmp_8,
                            timeGroupId = _tmp_9,
                            jobDescriptionId = _tmp_10,
                            id = _tmp_11,
                            rev = _tmp_12,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits one entity and never null. When several rows share the timeId, ORDER BY isActive DESC
     * puts an active row (1) before inactive ones (0), and LIMIT 1 keeps only that row. For row A
     * (isActive 0) and row B (isActive 1), both with timeId "T", the flow emits B. Among several
     * active rows, the query does not fix which one comes first.
     */
    override fun getByTimeId(timeId: String): Flow<EmployeeEntity> {
        val _sql: String = "SELECT * FROM employee WHERE timeId = ? ORDER BY isActive DESC LIMIT 1"
        return createFlow(__db, false, arrayOf("employee")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Parameters are 1-based, so _argIndex 1 fills the single ? in the WHERE clause.
                _stmt.bindText(_argIndex, timeId)
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfIsAllowed: Int = getColumnIndexOrThrow(_stmt, "isAllowed")
                val _columnIndexOfEmployeeNumber: Int = getColumnIndexOrThrow(_stmt, "employeeNumber")
                val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
                val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
                val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
                val _columnIndexOfEmployeeGroupId: Int = getColumnIndexOrThrow(_stmt, "employeeGroupId")
                val _columnIndexOfTimeGroupId: Int = getColumnIndexOrThrow(_stmt, "timeGroupId")
                val _columnIndexOfJobDescriptionId: Int = getColumnIndexOrThrow(_stmt, "jobDescriptionId")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
                val _result: EmployeeEntity
                // LIMIT 1 allows at most one row, so a single step decides between a found row and
                // an empty result.
                if (_stmt.step()) {
                    val _tmp: Boolean
                    val _tmp_1: Int = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmp = _tmp_1 != 0
                    val _tmp_2: Boolean
                    val _tmp_3: Int = _stmt.getLong(_columnIndexOfIsAllowed).toInt()
                    _tmp_2 = _tmp_3 != 0
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfEmployeeNumber).toInt()
                    val _tmp_5: String
                    _tmp_5 = _stmt.getText(_columnIndexOfFirstName)
                    val _tmp_6: String
                    _tmp_6 = _stmt.getText(_columnIndexOfLastName)
                    val _tmp_7: String
                    _tmp_7 = _stmt.getText(_columnIndexOfTimeId)
                    val _tmp_8: String
                    _tmp_8 = _stmt.getText(_columnIndexOfEmployeeGroupId)
                    val _tmp_9: String
                    _tmp_9 = _stmt.getText(_columnIndexOfTimeGroupId)
                    val _tmp_10: String
                    _tmp_10 = _stmt.getText(_columnIndexOfJobDescriptionId)
                    val _tmp_11: String
                    _tmp_11 = _stmt.getText(_columnIndexOfId)
                    val _tmp_12: String
                    _tmp_12 = _stmt.getText(_columnIndexOfRev)
                    _result =
                        EmployeeEntity(
                            isActive = _tmp,
                            isAllowed = _tmp_2,
                            employeeNumber = _tmp_4,
                            firstName = _tmp_5,
                            lastName = _tmp_6,
                            timeId = _tmp_7,
                            employeeGroupId = _tmp_8,
                            timeGroupId = _tmp_9,
                            jobDescriptionId = _tmp_10,
                            id = _tmp_11,
                            rev = _tmp_12,
                        )
                } else {
                    // With no row for this timeId there is nothing non-null to emit, so error
                    // throws IllegalStateException inside the flow and the collector receives it
                    // as a failure. findByTimeId runs the same query but returns null instead.
                    error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.quavalia.core.database.employee.EmployeeEntity'.")
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one employee by id and returns null when no row matches.
     */
    override suspend fun getById(id: String): EmployeeEntity? {
        val _sql: String = "SELECT * FROM employee WHERE id = ? LIMIT 1"
        // The arguments true, false mean read-only and no transaction, the pattern every one-shot
        // read in this class follows.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfIsAllowed: Int = getColumnIndexOrThrow(_stmt, "isAllowed")
                val _columnIndexOfEmployeeNumber: Int = getColumnIndexOrThrow(_stmt, "employeeNumber")
                val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
                val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
                val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
                val _columnIndexOfEmployeeGroupId: Int = getColumnIndexOrThrow(_stmt, "employeeGroupId")
                val _columnIndexOfTimeGroupId: Int = getColumnIndexOrThrow(_stmt, "timeGroupId")
                val _columnIndexOfJobDescriptionId: Int = getColumnIndexOrThrow(_stmt, "jobDescriptionId")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
                val _result: EmployeeEntity?
                if (_stmt.step()) {
                    val _tmp: Boolean
                    val _tmp_1: Int = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmp = _tmp_1 != 0
                    val _tmp_2: Boolean
                    val _tmp_3: Int = _stmt.getLong(_columnIndexOfIsAllowed).toInt()
                    _tmp_2 = _tmp_3 != 0
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfEmployeeNumber).toInt()
                    val _tmp_5: String
                    _tmp_5 = _stmt.getText(_columnIndexOfFirstName)
                    val _tmp_6: String
                    _tmp_6 = _stmt.getText(_columnIndexOfLastName)
                    val _tmp_7: String
                    _tmp_7 = _stmt.getText(_columnIndexOfTimeId)
                    val _tmp_8: String
                    _tmp_8 = _stmt.getText(_columnIndexOfEmployeeGroupId)
                    val _tmp_9: String
                    _tmp_9 = _stmt.getText(_columnIndexOfTimeGroupId)
                    val _tmp_10: String
                    _tmp_10 = _stmt.getText(_columnIndexOfJobDescriptionId)
                    val _tmp_11: String
                    _tmp_11 = _stmt.getText(_columnIndexOfId)
                    val _tmp_12: String
                    _tmp_12 = _stmt.getText(_columnIndexOfRev)
                    _result =
                        EmployeeEntity(
                            isActive = _tmp,
                            isAllowed = _tmp_2,
                            employeeNumber = _tmp_4,
                            firstName = _tmp_5,
                            lastName = _tmp_6,
                            timeId = _tmp_7,
                            employeeGroupId = _tmp_8,
                            timeGroupId = _tmp_9,
                            jobDescriptionId = _tmp_10,
                            id = _tmp_11,
                            rev = _tmp_12,
                        )
                } else {
                    // An unknown id yields null rather than an exception, unlike the Flow-based
                    // getByTimeId.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts the whole table and re-queries after each change to `employee`. The else branch
     * returning 0 is a fallback, because an aggregate without GROUP BY always produces one row.
     */
    override fun getCountAsFlow(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM employee"
        return createFlow(__db, false, arrayOf("employee")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    // Column 0 is the only column of the result; the count is narrowed to Int.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts only rows stored with isAllowed = 1, the same set that getAllowedIds and
     * getIdNumberPairs return.
     */
    override fun getAllowedCountAsFlow(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM employee WHERE isAllowed = 1"
        return createFlow(__db, false, arrayOf("employee")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot version of getCountAsFlow that returns the total row count at the moment of the
     * call.
     */
    override suspend fun getCount(): Int {
        val _sql: String = "SELECT COUNT(*) FROM employee"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs the same query as getByTimeId, with the same preference for an active row, but only
     * once; it returns null when no row has this timeId.
     */
    override suspend fun findByTimeId(timeId: String): EmployeeEntity? {
        val _sql: String = "SELECT * FROM employee WHERE timeId = ? ORDER BY isActive DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, timeId)
                val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
                val _columnIndexOfIsAllowed: Int = getColumnIndexOrThrow(_stmt, "isAllowed")
                val _columnIndexOfEmployeeNumber: Int = getColumnIndexOrThrow(_stmt, "employeeNumber")
                val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
                val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
                val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
                val _columnIndexOfEmployeeGroupId: Int = getColumnIndexOrThrow(_stmt, "employeeGroupId")
                val _columnIndexOfTimeGroupId: Int = getColumnIndexOrThrow(_stmt, "timeGroupId")
                val _columnIndexOfJobDescriptionId: Int = getColumnIndexOrThrow(_stmt, "jobDescriptionId")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
                val _result: EmployeeEntity?
                if (_stmt.step()) {
                    val _tmp: Boolean
                    val _tmp_1: Int = _stmt.getLong(_columnIndexOfIsActive).toInt()
                    _tmp = _tmp_1 != 0
                    val _tmp_2: Boolean
                    val _tmp_3: Int = _stmt.getLong(_columnIndexOfIsAllowed).toInt()
                    _tmp_2 = _tmp_3 != 0
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfEmployeeNumber).toInt()
                    val _tmp_5: String
                    _tmp_5 = _stmt.getText(_columnIndexOfFirstName)
                    val _tmp_6: String
                    _tmp_6 = _stmt.getText(_columnIndexOfLastName)
                    val _tmp_7: String
                    _tmp_7 = _stmt.getText(_columnIndexOfTimeId)
                    val _tmp_8: String
                    _tmp_8 = _stmt.getText(_columnIndexOfEmployeeGroupId)
                    val _tmp_9: String
                    _tmp_9 = _stmt.getText(_columnIndexOfTimeGroupId)
                    val _tmp_10: String
                    _tmp_10 = _stmt.getText(_columnIndexOfJobDescriptionId)
                    val _tmp_11: String
                    _tmp_11 = _stmt.getText(_columnIndexOfId)
                    val _tmp_12: String
                    _tmp_12 = _stmt.getText(_columnIndexOfRev)
                    _result =
                        EmployeeEntity(
                            isActive = _tmp,
                            isAllowed = _tmp_2,
                            employeeNumber = _tmp_4,
                            firstName = _tmp_5,
                            lastName = _tmp_6,
                            timeId = _tmp_7,
                            employeeGroupId = _tmp_8,
                            timeGroupId = _tmp_9,
                            jobDescriptionId = _tmp_10,
                            id = _tmp_11,
                            rev = _tmp_12,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reads only the id column, so each value is at position 0; the query has no ORDER BY, so the
     * order is whatever SQLite returns.
     */
    override suspend fun getAllIds(): List<String> {
        val _sql: String = "SELECT id FROM employee"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the ids of allowed employees in ascending employeeNumber order, the same order
     * getIdNumberPairs uses.
     */
    override suspend fun getAllowedIds(): List<String> {
        val _sql: String = "SELECT id FROM employee WHERE isAllowed = 1 ORDER BY employeeNumber"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the id and employeeNumber of each allowed employee in ascending employeeNumber
     * order. For rows (id "a", 7) and (id "b", 3), the list is [("b", 3), ("a", 7)].
     */
    override suspend fun getIdNumberPairs(): List<EmployeeIdToNumberPair> {
        val _sql: String = "SELECT id, employeeNumber FROM employee WHERE isAllowed = 1 ORDER BY employeeNumber"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Positions are fixed rather than looked up because the SELECT lists id first and
                // employeeNumber second; reordering the SELECT means changing these two values.
                val _columnIndexOfId: Int = 0
                val _columnIndexOfEmployeeNumber: Int = 1
                val _result: MutableList<EmployeeIdToNumberPair> = mutableListOf()
                while (_stmt.step()) {
                    val _item: EmployeeIdToNumberPair
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfEmployeeNumber).toInt()
                    _item =
                        EmployeeIdToNumberPair(
                            id = _tmp,
                            employeeNumber = _tmp_1,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets isAllowed to 0 for every listed id in one statement inside a write transaction. Ids
     * with no row are skipped by the WHERE, and a repeated id simply binds twice. The rows stay in
     * the table, so they drop out of the allowed counts and id lists but still appear in getAll.
     */
    override suspend fun disallowBatch(employeeIds: List<String>) {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("UPDATE employee SET isAllowed = 0 WHERE id IN (")
        val _inputSize: Int = employeeIds.size
        // Adds one ? per id, separated by commas, so three ids give "IN (?,?,?)"; the count must
        // match the number of binds in the loop below.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Binds the ids in list order to slots 1 through n, one for each placeholder built
                // above.
                for (_item: String in employeeIds) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                // A single step executes the UPDATE, and its row flag is not needed.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every employee row in one statement inside a write transaction; flows over
     * `employee` then re-query, so getCountAsFlow, for example, emits 0.
     */
    override suspend fun deleteAll() {
        val _sql: String = "DELETE FROM employee"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the row whose id matches inside a write transaction; an unknown id changes nothing
     * and raises no error.
     */
    override suspend fun deleteById(id: String) {
        val _sql: String = "DELETE FROM employee WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    companion object {
        /**
         * Empty because every column maps to a Boolean, Int or String that the statement binds and
         * reads directly, so no type converters are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
