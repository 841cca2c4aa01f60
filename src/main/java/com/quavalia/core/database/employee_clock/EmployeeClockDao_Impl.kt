/*
 * Reads clock records joined with their employee and two lookup descriptions, and maps each result
 * row to an EmployeeClockEntity by fixed column position. getClocksInRange and
 * getFilteredClocksAsFlow return Flows built with createFlow. These re-run the query whenever the
 * clock, employee or lookup table changes. getFilteredClocks, getClocksForExport and
 * getFilteredClocksForExport run once inside performSuspending. The filtered and export methods
 * build their SQL per call, because each IN list gets one placeholder per list element, so every
 * later bind index shifts by the list sizes. Each statement is prepared inside the connection
 * block and closed in a finally block.
 */
package com.quavalia.core.database.employee_clock

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class EmployeeClockDao_Impl(
  __db: RoomDatabase,
) : EmployeeClockDao {
  /**
   * Database that every query in this class runs against; createFlow and performSuspending obtain
   * their connections from it.
   */
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  /**
   * Both bounds are inclusive: with from=1000 and to=2000, clocks stamped exactly 1000 or 2000 are
   * included. Nothing runs until the Flow is collected, and each emission lists clocks newest
   * first.
   */
  public override fun getClocksInRange(from: Long, to: Long): Flow<List<EmployeeClockEntity>> {
    // The INNER JOIN drops any clock whose employeeId has no employee row. The two LEFT JOINs keep
    // a clock even when its lookup code has no entry in category 1 or 2, and COALESCE then gives
    // 'Unknown'. If lookup holds more than one row for the same code and category, the clock
    // appears once per matching row.
    val _sql: String = "SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1 LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2 WHERE c.timestamp >= ? AND c.timestamp <= ? ORDER BY c.timestamp DESC"
    // false means the block runs outside a transaction. The table names are the ones watched for
    // invalidation, so a write to any of the three re-runs this block and emits a fresh list.
    return createFlow(__db, false, arrayOf("clock", "employee", "lookup")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // finally closes the statement even when binding, stepping or reading a column throws.
      try {
        // SQLite placeholders are numbered from 1, so from fills the first ? and to fills the
        // second.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        // These indexes follow the order of the SELECT list (employeeId is column 0, quantity is
        // column 17). Reordering or inserting a selected column means renumbering them.
        val _columnIndexOfEmployeeId: Int = 0
        val _columnIndexOfEmployeeNumber: Int = 1
        val _columnIndexOfEmployeeTimeId: Int = 2
        val _columnIndexOfEmployeeFirstName: Int = 3
        val _columnIndexOfEmployeeLastName: Int = 4
        val _columnIndexOfId: Int = 5
        val _columnIndexOfIsLocal: Int = 6
        val _columnIndexOfIsSynced: Int = 7
        val _columnIndexOfTimestamp: Int = 8
        val _columnIndexOfMode: Int = 9
        val _columnIndexOfDirection: Int = 10
        val _columnIndexOfOriginalDirection: Int = 11
        val _columnIndexOfEditRefusalReason: Int = 12
        val _columnIndexOfLookup1Code: Int = 13
        val _columnIndexOfLookup1Description: Int = 14
        val _columnIndexOfLookup2Code: Int = 15
        val _columnIndexOfLookup2Description: Int = 16
        val _columnIndexOfQuantity: Int = 17
        // If no row matches, this stays empty and an empty list is returned, never null.
        val _result: MutableList<EmployeeClockEntity> = mutableListOf()
        // step() advances one row per call and returns false after the last one, so the loop ends
        // when the result set is exhausted.
        while (_stmt.step()) {
          val _item: EmployeeClockEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpEmployeeNumber: String
          _tmpEmployeeNumber = _stmt.getText(_columnIndexOfEmployeeNumber)
          val _tmpEmployeeTimeId: String
          _tmpEmployeeTimeId = _stmt.getText(_columnIndexOfEmployeeTimeId)
          val _tmpEmployeeFirstName: String
          _tmpEmployeeFirstName = _stmt.getText(_columnIndexOfEmployeeFirstName)
          val _tmpEmployeeLastName: String
          _tmpEmployeeLastName = _stmt.getText(_columnIndexOfEmployeeLastName)
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          // isLocal is stored as an integer: 0 reads as false and any other value as true, so 2
          // also becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpIsSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp_1 != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          // direction may be SQL NULL. isNull is checked first so that NULL becomes a Kotlin null
          // rather than being read as text.
          val _tmpDirection: String?
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          val _tmpLookup1Code: String
          _tmpLookup1Code = _stmt.getText(_columnIndexOfLookup1Code)
          val _tmpLookup1Description: String
          // The description columns come through COALESCE, so they hold 'Unknown' instead of NULL
          // when no lookup row matched.
          _tmpLookup1Description = _stmt.getText(_columnIndexOfLookup1Description)
          val _tmpLookup2Code: String
          _tmpLookup2Code = _stmt.getText(_columnIndexOfLookup2Code)
          val _tmpLookup2Description: String
          _tmpLookup2Description = _stmt.getText(_columnIndexOfLookup2Description)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          // The constructor order differs from the column order: originalDirection and
          // editRefusalReason are passed last, after quantity. Keep this order if the entity's
          // parameters change.
          _item = EmployeeClockEntity(_tmpEmployeeId,_tmpEmployeeNumber,_tmpEmployeeTimeId,_tmpEmployeeFirstName,_tmpEmployeeLastName,_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1Code,_tmpLookup1Description,_tmpLookup2Code,_tmpLookup2Description,_tmpQuantity,_tmpOriginalDirection,_tmpEditRefusalReason)
          _result.add(_item)
        }
        // As the last expression of the try block, this list is the block's value, which the Flow
        // emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same columns and joins as getClocksInRange, but also restricted to the given employee ids and
   * modes, still newest first. In SQLite an empty IN () list matches nothing, so an empty
   * employeeIds or modes list gives an empty result.
   */
  public override fun getFilteredClocksAsFlow(
    from: Long,
    to: Long,
    employeeIds: List<String>,
    modes: List<Int>,
  ): Flow<List<EmployeeClockEntity>> {
    // The SQL is built when the method is called, not on each re-run, so the number of
    // placeholders is fixed by the list sizes at that moment.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1 LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2 WHERE e.id IN (")
    val _inputSize: Int = employeeIds.size
    // appendPlaceholders writes one ? per element, comma-separated: three ids produce "?,?,?".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND c.timestamp >= ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND c.timestamp <= ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND c.mode IN (")
    val _inputSize_1: Int = modes.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    // No space is needed before ORDER BY because SQL tokenizing ends at the closing parenthesis.
    _stringBuilder.append(")ORDER BY c.timestamp DESC")
    val _sql: String = _stringBuilder.toString()
    // The same tables are watched as in getClocksInRange. Each invalidation re-prepares the
    // statement and binds the same argument values again.
    return createFlow(__db, false, arrayOf("clock", "employee", "lookup")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind layout with n ids and m modes: ids at 1..n, from at n+1, to at n+2, modes at
        // n+3..n+m+2. For example, ids [a,b] and modes [1,4] give a→1, b→2, from→3, to→4, 1→5,
        // 4→6.
        var _argIndex: Int = 1
        for (_item: String in employeeIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The index is set from the id count instead of relying on the loop counter. This keeps
        // the from and to positions tied to the placeholders written into the SQL.
        _argIndex = _inputSize + 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = _inputSize + 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = _inputSize + 3
        // Modes are bound as longs because SQLite integers are bound through bindLong.
        for (_item_1: Int in modes) {
          _stmt.bindLong(_argIndex, _item_1.toLong())
          _argIndex++
        }
        val _columnIndexOfEmployeeId: Int = 0
        val _columnIndexOfEmployeeNumber: Int = 1
        val _columnIndexOfEmployeeTimeId: Int = 2
        val _columnIndexOfEmployeeFirstName: Int = 3
        val _columnIndexOfEmployeeLastName: Int = 4
        val _columnIndexOfId: Int = 5
        val _columnIndexOfIsLocal: Int = 6
        val _columnIndexOfIsSynced: Int = 7
        val _columnIndexOfTimestamp: Int = 8
        val _columnIndexOfMode: Int = 9
        val _columnIndexOfDirection: Int = 10
        val _columnIndexOfOriginalDirection: Int = 11
        val _columnIndexOfEditRefusalReason: Int = 12
        val _columnIndexOfLookup1Code: Int = 13
        val _columnIndexOfLookup1Description: Int = 14
        val _columnIndexOfLookup2Code: Int = 15
        val _columnIndexOfLookup2Description: Int = 16
        val _columnIndexOfQuantity: Int = 17
        // Rows are mapped exactly as in getClocksInRange. Only the local name of the entity
        // differs, because _item and _item_1 are already taken by the bind loops.
        val _result: MutableList<EmployeeClockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: EmployeeClockEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpEmployeeNumber: String
          _tmpEmployeeNumber = _stmt.getText(_columnIndexOfEmployeeNumber)
          val _tmpEmployeeTimeId: String
          _tmpEmployeeTimeId = _stmt.getText(_columnIndexOfEmployeeTimeId)
          val _tmpEmployeeFirstName: String
          _tmpEmployeeFirstName = _stmt.getText(_columnIndexOfEmployeeFirstName)
          val _tmpEmployeeLastName: String
          _tmpEmployeeLastName = _stmt.getText(_columnIndexOfEmployeeLastName)
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpIsSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp_1 != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String?
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          val _tmpLookup1Code: String
          _tmpLookup1Code = _stmt.getText(_columnIndexOfLookup1Code)
          val _tmpLookup1Description: String
          _tmpLookup1Description = _stmt.getText(_columnIndexOfLookup1Description)
          val _tmpLookup2Code: String
          _tmpLookup2Code = _stmt.getText(_columnIndexOfLookup2Code)
          val _tmpLookup2Description: String
          _tmpLookup2Description = _stmt.getText(_columnIndexOfLookup2Description)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          // Same argument order as the other methods: the two nullable direction-related strings
          // come after quantity.
          _item_2 = EmployeeClockEntity(_tmpEmployeeId,_tmpEmployeeNumber,_tmpEmployeeTimeId,_tmpEmployeeFirstName,_tmpEmployeeLastName,_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1Code,_tmpLookup1Description,_tmpLookup2Code,_tmpLookup2Description,_tmpQuantity,_tmpOriginalDirection,_tmpEditRefusalReason)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getFilteredClocksAsFlow: same SQL, same bind layout and same newest-first
   * order, returning a single list instead of a stream.
   */
  public override suspend fun getFilteredClocks(
    from: Long,
    to: Long,
    employeeIds: List<String>,
    modes: List<Int>,
  ): List<EmployeeClockEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1 LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2 WHERE e.id IN (")
    val _inputSize: Int = employeeIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND c.timestamp >= ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND c.timestamp <= ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND c.mode IN (")
    val _inputSize_1: Int = modes.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")ORDER BY c.timestamp DESC")
    val _sql: String = _stringBuilder.toString()
    // The first argument true marks the work as read-only, and false keeps it out of a
    // transaction. The block's result list is returned to the suspended caller.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // ids fill positions 1..n. from and to follow at n+1 and n+2, and modes start at n+3.
        var _argIndex: Int = 1
        for (_item: String in employeeIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = _inputSize + 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = _inputSize + 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = _inputSize + 3
        for (_item_1: Int in modes) {
          _stmt.bindLong(_argIndex, _item_1.toLong())
          _argIndex++
        }
        val _columnIndexOfEmployeeId: Int = 0
        val _columnIndexOfEmployeeNumber: Int = 1
        val _columnIndexOfEmployeeTimeId: Int = 2
        val _columnIndexOfEmployeeFirstName: Int = 3
        val _columnIndexOfEmployeeLastName: Int = 4
        val _columnIndexOfId: Int = 5
        val _columnIndexOfIsLocal: Int = 6
        val _columnIndexOfIsSynced: Int = 7
        val _columnIndexOfTimestamp: Int = 8
        val _columnIndexOfMode: Int = 9
        val _columnIndexOfDirection: Int = 10
        val _columnIndexOfOriginalDirection: Int = 11
        val _columnIndexOfEditRefusalReason: Int = 12
        val _columnIndexOfLookup1Code: Int = 13
        val _columnIndexOfLookup1Description: Int = 14
        val _columnIndexOfLookup2Code: Int = 15
        val _columnIndexOfLookup2Description: Int = 16
        val _columnIndexOfQuantity: Int = 17
        // Empty when nothing matches; the caller never receives null.
        val _result: MutableList<EmployeeClockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: EmployeeClockEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpEmployeeNumber: String
          _tmpEmployeeNumber = _stmt.getText(_columnIndexOfEmployeeNumber)
          val _tmpEmployeeTimeId: String
          _tmpEmployeeTimeId = _stmt.getText(_columnIndexOfEmployeeTimeId)
          val _tmpEmployeeFirstName: String
          _tmpEmployeeFirstName = _stmt.getText(_columnIndexOfEmployeeFirstName)
          val _tmpEmployeeLastName: String
          _tmpEmployeeLastName = _stmt.getText(_columnIndexOfEmployeeLastName)
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpIsSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp_1 != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String?
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          val _tmpLookup1Code: String
          _tmpLookup1Code = _stmt.getText(_columnIndexOfLookup1Code)
          val _tmpLookup1Description: String
          _tmpLookup1Description = _stmt.getText(_columnIndexOfLookup1Description)
          val _tmpLookup2Code: String
          _tmpLookup2Code = _stmt.getText(_columnIndexOfLookup2Code)
          val _tmpLookup2Description: String
          _tmpLookup2Description = _stmt.getText(_columnIndexOfLookup2Description)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item_2 = EmployeeClockEntity(_tmpEmployeeId,_tmpEmployeeNumber,_tmpEmployeeTimeId,_tmpEmployeeFirstName,_tmpEmployeeLastName,_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1Code,_tmpLookup1Description,_tmpLookup2Code,_tmpLookup2Description,_tmpQuantity,_tmpOriginalDirection,_tmpEditRefusalReason)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Export query over all employees: only the time range, the modes and the onlyUnsynced flag
   * filter rows, and rows come oldest first (ASC). onlyUnsynced = 0 returns every matching clock,
   * and any other value keeps only clocks whose isSynced is 0.
   */
  public override suspend fun getClocksForExport(
    from: Long,
    to: Long,
    modes: List<Int>,
    onlyUnsynced: Int,
  ): List<EmployeeClockEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // Unlike the filtered methods, the WHERE clause opens with the time range, so from and to take
    // the first two positions.
    _stringBuilder.append("SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1 LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2 WHERE c.timestamp >= ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND c.timestamp <= ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND c.mode IN (")
    val _inputSize: Int = modes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The flag is compared inside SQL. When it is 0 the OR is always true; otherwise only the
    // c.isSynced = 0 branch can admit a row. For example, with onlyUnsynced=1 a clock whose
    // isSynced is 1 is left out.
    _stringBuilder.append(") AND (")
    _stringBuilder.append("?")
    // ASC ordering returns the oldest clocks first, whereas the view methods return the newest
    // first.
    _stringBuilder.append(" = 0 OR c.isSynced = 0) ORDER BY c.timestamp ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind layout with m modes: from at 1, to at 2, modes at 3..m+2, flag at m+3. For example,
        // modes [1,2,5] take 3, 4 and 5, and the flag goes to 6.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = 3
        for (_item: Int in modes) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // Computed from the mode count so the flag lands on the final ?, even when modes is empty
        // (the flag then sits at 3).
        _argIndex = 3 + _inputSize
        // The Int flag is widened to a long for binding. Only whether it equals 0 matters to the
        // query.
        _stmt.bindLong(_argIndex, onlyUnsynced.toLong())
        val _columnIndexOfEmployeeId: Int = 0
        val _columnIndexOfEmployeeNumber: Int = 1
        val _columnIndexOfEmployeeTimeId: Int = 2
        val _columnIndexOfEmployeeFirstName: Int = 3
        val _columnIndexOfEmployeeLastName: Int = 4
        val _columnIndexOfId: Int = 5
        val _columnIndexOfIsLocal: Int = 6
        val _columnIndexOfIsSynced: Int = 7
        val _columnIndexOfTimestamp: Int = 8
        val _columnIndexOfMode: Int = 9
        val _columnIndexOfDirection: Int = 10
        val _columnIndexOfOriginalDirection: Int = 11
        val _columnIndexOfEditRefusalReason: Int = 12
        val _columnIndexOfLookup1Code: Int = 13
        val _columnIndexOfLookup1Description: Int = 14
        val _columnIndexOfLookup2Code: Int = 15
        val _columnIndexOfLookup2Description: Int = 16
        val _columnIndexOfQuantity: Int = 17
        // Rows are mapped as in the other methods; an empty list means nothing in the range passed
        // the filters.
        val _result: MutableList<EmployeeClockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: EmployeeClockEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpEmployeeNumber: String
          _tmpEmployeeNumber = _stmt.getText(_columnIndexOfEmployeeNumber)
          val _tmpEmployeeTimeId: String
          _tmpEmployeeTimeId = _stmt.getText(_columnIndexOfEmployeeTimeId)
          val _tmpEmployeeFirstName: String
          _tmpEmployeeFirstName = _stmt.getText(_columnIndexOfEmployeeFirstName)
          val _tmpEmployeeLastName: String
          _tmpEmployeeLastName = _stmt.getText(_columnIndexOfEmployeeLastName)
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpIsSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp_1 != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String?
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          val _tmpLookup1Code: String
          _tmpLookup1Code = _stmt.getText(_columnIndexOfLookup1Code)
          val _tmpLookup1Description: String
          _tmpLookup1Description = _stmt.getText(_columnIndexOfLookup1Description)
          val _tmpLookup2Code: String
          _tmpLookup2Code = _stmt.getText(_columnIndexOfLookup2Code)
          val _tmpLookup2Description: String
          _tmpLookup2Description = _stmt.getText(_columnIndexOfLookup2Description)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item_1 = EmployeeClockEntity(_tmpEmployeeId,_tmpEmployeeNumber,_tmpEmployeeTimeId,_tmpEmployeeFirstName,_tmpEmployeeLastName,_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1Code,_tmpLookup1Description,_tmpLookup2Code,_tmpLookup2Description,_tmpQuantity,_tmpOriginalDirection,_tmpEditRefusalReason)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Combines the employee filter of getFilteredClocks with the export rules of getClocksForExport:
   * inclusive time range, mode list, onlyUnsynced flag and oldest-first order. An empty
   * employeeIds or modes list yields no rows.
   */
  public override suspend fun getFilteredClocksForExport(
    from: Long,
    to: Long,
    employeeIds: List<String>,
    modes: List<Int>,
    onlyUnsynced: Int,
  ): List<EmployeeClockEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1 LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2 WHERE e.id IN (")
    val _inputSize: Int = employeeIds.size
    // The employee-id placeholders come first in this WHERE clause, ahead of the time range.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND c.timestamp >= ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND c.timestamp <= ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND c.mode IN (")
    val _inputSize_1: Int = modes.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    // The flag placeholder is written after the mode list, so it is always the last ? in the
    // statement.
    _stringBuilder.append(") AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" = 0 OR c.isSynced = 0) ORDER BY c.timestamp ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind layout with n ids and m modes: ids at 1..n, from at n+1, to at n+2, modes at
        // n+3..n+m+2, flag at n+m+3. For example, ids [a] and modes [2,3] give a→1, from→2, to→3,
        // 2→4, 3→5, flag→6.
        var _argIndex: Int = 1
        for (_item: String in employeeIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = _inputSize + 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = _inputSize + 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = _inputSize + 3
        for (_item_1: Int in modes) {
          _stmt.bindLong(_argIndex, _item_1.toLong())
          _argIndex++
        }
        // 3 + n + m is the last placeholder: with one id and two modes it is 6, matching the
        // example above.
        _argIndex = 3 + _inputSize + _inputSize_1
        _stmt.bindLong(_argIndex, onlyUnsynced.toLong())
        val _columnIndexOfEmployeeId: Int = 0
        val _columnIndexOfEmployeeNumber: Int = 1
        val _columnIndexOfEmployeeTimeId: Int = 2
        val _columnIndexOfEmployeeFirstName: Int = 3
        val _columnIndexOfEmployeeLastName: Int = 4
        val _columnIndexOfId: Int = 5
        val _columnIndexOfIsLocal: Int = 6
        val _columnIndexOfIsSynced: Int = 7
        val _columnIndexOfTimestamp: Int = 8
        val _columnIndexOfMode: Int = 9
        val _columnIndexOfDirection: Int = 10
        val _columnIndexOfOriginalDirection: Int = 11
        val _columnIndexOfEditRefusalReason: Int = 12
        val _columnIndexOfLookup1Code: Int = 13
        val _columnIndexOfLookup1Description: Int = 14
        val _columnIndexOfLookup2Code: Int = 15
        val _columnIndexOfLookup2Description: Int = 16
        val _columnIndexOfQuantity: Int = 17
        // Each row still needs an employee and is mapped in the same column order as in every
        // other query here.
        val _result: MutableList<EmployeeClockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: EmployeeClockEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpEmployeeNumber: String
          _tmpEmployeeNumber = _stmt.getText(_columnIndexOfEmployeeNumber)
          val _tmpEmployeeTimeId: String
          _tmpEmployeeTimeId = _stmt.getText(_columnIndexOfEmployeeTimeId)
          val _tmpEmployeeFirstName: String
          _tmpEmployeeFirstName = _stmt.getText(_columnIndexOfEmployeeFirstName)
          val _tmpEmployeeLastName: String
          _tmpEmployeeLastName = _stmt.getText(_columnIndexOfEmployeeLastName)
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpIsSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _tmpIsSynced = _tmp_1 != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String?
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          val _tmpLookup1Code: String
          _tmpLookup1Code = _stmt.getText(_columnIndexOfLookup1Code)
          val _tmpLookup1Description: String
          _tmpLookup1Description = _stmt.getText(_columnIndexOfLookup1Description)
          val _tmpLookup2Code: String
          _tmpLookup2Code = _stmt.getText(_columnIndexOfLookup2Code)
          val _tmpLookup2Description: String
          _tmpLookup2Description = _stmt.getText(_columnIndexOfLookup2Description)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          // Same argument order as the other methods, with originalDirection and editRefusalReason
          // after quantity.
          _item_2 = EmployeeClockEntity(_tmpEmployeeId,_tmpEmployeeNumber,_tmpEmployeeTimeId,_tmpEmployeeFirstName,_tmpEmployeeLastName,_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1Code,_tmpLookup1Description,_tmpLookup2Code,_tmpLookup2Description,_tmpQuantity,_tmpOriginalDirection,_tmpEditRefusalReason)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: every column is read straight as text, long or double, so no type
     * converter class has to be registered for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
