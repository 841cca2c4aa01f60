/*
 * Reads and writes rows of the `clock` table for ClockDao by running prepared SQLite statements
 * over connections borrowed from a RoomDatabase. Entity writes go through adapters built once in
 * init: an insert-or-ignore adapter, and an upsert adapter that pairs a plain insert with an
 * update by id. One-shot methods run inside performSuspending, read-only for queries and in a
 * write transaction for changes. The three Flow-returning queries use createFlow instead, so they
 * run again whenever the `clock` table changes. The isSynced flag (0 or 1) links the methods: the
 * sync methods set it, and the unsynced queries, server updates and deletes filter on it.
 */
package com.quavalia.core.database.clock

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Binding and reading both follow one fixed column order, from id through editRefusalReason. The
 * insert, upsert and update statements and every ClockEntity constructor call below depend on that
 * order, so adding or moving a column means changing all of them together.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:ternary", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site", "KotlinRedundantDiagnosticSuppress", "LocalVariableName")
public class ClockDao_Impl(
  __db: RoomDatabase,
) : ClockDao {
  /**
   * Supplies connections to every method; both performSuspending and createFlow take it.
   */
  private val __db: RoomDatabase

  /**
   * Used by bareInsertOnConflictIgnore and bareInsertBatch; a row that clashes with a uniqueness
   * constraint is dropped without an error.
   */
  private val __insertAdapterOfClockEntity: EntityInsertAdapter<ClockEntity>

  /**
   * Used by upsertClock: it tries the plain insert first and, when that hits a uniqueness
   * conflict, runs the update-by-id statement instead.
   */
  private val __upsertAdapterOfClockEntity: EntityUpsertAdapter<ClockEntity>
  /**
   * All three adapters are created once here and reused for every call, so their SQL text is fixed
   * for the life of the object.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfClockEntity = object : EntityInsertAdapter<ClockEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity that has not been saved yet (id 0)
      // lets SQLite choose the key when id is the integer primary key, while a nonzero id is
      // stored as given. OR IGNORE skips a conflicting row and leaves the existing row untouched.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `clock` (`id`,`isLocal`,`isSynced`,`serverId`,`employeeId`,`timeId`,`timestamp`,`mode`,`direction`,`lookup1`,`lookup2`,`lookup3`,`quantity`,`clockRawInboxId`,`localDate`,`coordinates`,`originalDirection`,`stateChangedAt`,`editRefusalReason`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list in the query: 1 is id and 19 is
      // editRefusalReason. If two bind calls of the same type were swapped, values would land in
      // the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: ClockEntity) {
        statement.bindLong(1, entity.id)
        // Booleans are stored as integers, true as 1 and false as 0; the readers below treat a
        // nonzero stored value as true.
        val _tmp: Int = if (entity.isLocal) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSynced) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        // Each nullable field is copied to a local first so the null check and the bind see the
        // same value; null is bound as SQL NULL.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpServerId)
        }
        // employeeId, timeId, direction and the three lookup fields are non-null in the entity and
        // are bound as text without a null check.
        statement.bindText(5, entity.employeeId)
        statement.bindText(6, entity.timeId)
        statement.bindLong(7, entity.timestamp)
        // mode is an Int widened to Long for binding; the readers narrow it back with toInt.
        statement.bindLong(8, entity.mode.toLong())
        statement.bindText(9, entity.direction)
        statement.bindText(10, entity.lookup1)
        statement.bindText(11, entity.lookup2)
        statement.bindText(12, entity.lookup3)
        statement.bindDouble(13, entity.quantity)
        val _tmpClockRawInboxId: String? = entity.clockRawInboxId
        if (_tmpClockRawInboxId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpClockRawInboxId)
        }
        // localDate and coordinates are bound as nullable text with no format check here.
        val _tmpLocalDate: String? = entity.localDate
        if (_tmpLocalDate == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLocalDate)
        }
        val _tmpCoordinates: String? = entity.coordinates
        if (_tmpCoordinates == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpCoordinates)
        }
        val _tmpOriginalDirection: String? = entity.originalDirection
        if (_tmpOriginalDirection == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpOriginalDirection)
        }
        // stateChangedAt is a nullable Long, bound with bindLong only when it is present.
        val _tmpStateChangedAt: Long? = entity.stateChangedAt
        if (_tmpStateChangedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpStateChangedAt)
        }
        val _tmpEditRefusalReason: String? = entity.editRefusalReason
        if (_tmpEditRefusalReason == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpEditRefusalReason)
        }
      }
    }
    // The insert half of the upsert uses plain INSERT rather than OR IGNORE, because the upsert
    // adapter needs the conflict raised so it can switch to the update statement.
    this.__upsertAdapterOfClockEntity = EntityUpsertAdapter<ClockEntity>(object : EntityInsertAdapter<ClockEntity>() {
      // Same nullif rule as the ignore-insert: an id of 0 becomes NULL and receives a new key, so
      // an unsaved entity does not collide on id.
      protected override fun createQuery(): String = "INSERT INTO `clock` (`id`,`isLocal`,`isSynced`,`serverId`,`employeeId`,`timeId`,`timestamp`,`mode`,`direction`,`lookup1`,`lookup2`,`lookup3`,`quantity`,`clockRawInboxId`,`localDate`,`coordinates`,`originalDirection`,`stateChangedAt`,`editRefusalReason`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClockEntity) {
        // Binding here must match the insert-or-ignore adapter exactly, so that both paths write
        // the same values to the same columns.
        statement.bindLong(1, entity.id)
        val _tmp: Int = if (entity.isLocal) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSynced) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpServerId)
        }
        statement.bindText(5, entity.employeeId)
        statement.bindText(6, entity.timeId)
        statement.bindLong(7, entity.timestamp)
        statement.bindLong(8, entity.mode.toLong())
        statement.bindText(9, entity.direction)
        statement.bindText(10, entity.lookup1)
        statement.bindText(11, entity.lookup2)
        statement.bindText(12, entity.lookup3)
        statement.bindDouble(13, entity.quantity)
        val _tmpClockRawInboxId: String? = entity.clockRawInboxId
        if (_tmpClockRawInboxId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpClockRawInboxId)
        }
        val _tmpLocalDate: String? = entity.localDate
        if (_tmpLocalDate == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLocalDate)
        }
        val _tmpCoordinates: String? = entity.coordinates
        if (_tmpCoordinates == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpCoordinates)
        }
        val _tmpOriginalDirection: String? = entity.originalDirection
        if (_tmpOriginalDirection == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpOriginalDirection)
        }
        val _tmpStateChangedAt: Long? = entity.stateChangedAt
        if (_tmpStateChangedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpStateChangedAt)
        }
        val _tmpEditRefusalReason: String? = entity.editRefusalReason
        if (_tmpEditRefusalReason == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpEditRefusalReason)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ClockEntity>() {
      // Every column, id included, is rewritten from the entity. The WHERE clause takes the same
      // id again as placeholder 20, so the id value stays the same and only the row with that id
      // is changed.
      protected override fun createQuery(): String = "UPDATE `clock` SET `id` = ?,`isLocal` = ?,`isSynced` = ?,`serverId` = ?,`employeeId` = ?,`timeId` = ?,`timestamp` = ?,`mode` = ?,`direction` = ?,`lookup1` = ?,`lookup2` = ?,`lookup3` = ?,`quantity` = ?,`clockRawInboxId` = ?,`localDate` = ?,`coordinates` = ?,`originalDirection` = ?,`stateChangedAt` = ?,`editRefusalReason` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ClockEntity) {
        // Placeholders 1 to 19 set the columns in the same order as the inserts, with id first.
        statement.bindLong(1, entity.id)
        val _tmp: Int = if (entity.isLocal) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSynced) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpServerId)
        }
        statement.bindText(5, entity.employeeId)
        statement.bindText(6, entity.timeId)
        statement.bindLong(7, entity.timestamp)
        statement.bindLong(8, entity.mode.toLong())
        statement.bindText(9, entity.direction)
        statement.bindText(10, entity.lookup1)
        statement.bindText(11, entity.lookup2)
        statement.bindText(12, entity.lookup3)
        statement.bindDouble(13, entity.quantity)
        val _tmpClockRawInboxId: String? = entity.clockRawInboxId
        if (_tmpClockRawInboxId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpClockRawInboxId)
        }
        val _tmpLocalDate: String? = entity.localDate
        if (_tmpLocalDate == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLocalDate)
        }
        val _tmpCoordinates: String? = entity.coordinates
        if (_tmpCoordinates == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpCoordinates)
        }
        val _tmpOriginalDirection: String? = entity.originalDirection
        if (_tmpOriginalDirection == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpOriginalDirection)
        }
        val _tmpStateChangedAt: Long? = entity.stateChangedAt
        if (_tmpStateChangedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpStateChangedAt)
        }
        val _tmpEditRefusalReason: String? = entity.editRefusalReason
        if (_tmpEditRefusalReason == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpEditRefusalReason)
        }
        // Placeholder 20 is the WHERE id. It reuses entity.id, so the update reaches only a stored
        // row whose id equals the entity's.
        statement.bindLong(20, entity.id)
      }
    })
  }

  /**
   * The write runs with isReadOnly false inside a transaction; a duplicate row is ignored instead
   * of raising an error.
   */
  public override suspend fun bareInsertOnConflictIgnore(clock: ClockEntity) {
    performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      __insertAdapterOfClockEntity.insert(_connection, clock)
    }
  }

  /**
   * The whole list is inserted within one transaction, so a failure other than an ignored conflict
   * rolls back the batch. An empty list writes nothing.
   */
  public override suspend fun bareInsertBatch(clocks: List<ClockEntity>) {
    performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      __insertAdapterOfClockEntity.insert(_connection, clocks)
    }
  }

  /**
   * Runs the insert-then-update upsert in a write transaction and returns the Long that
   * upsertAndReturnId reports for the row.
   */
  public override suspend fun upsertClock(clock: ClockEntity): Long = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    val _result: Long = __upsertAdapterOfClockEntity.upsertAndReturnId(_connection, clock)
    _result
  }

  /**
   * Returns at most limit rows for the employee that still have isSynced = 0, oldest timestamp
   * first, so callers handle them in the order they were recorded. SQLite treats a negative LIMIT
   * as no limit, so limit = -1 returns every unsynced row, and limit = 0 returns an empty list.
   */
  public override suspend fun getUnsynchronizedClocks(employeeId: String, limit: Int): List<ClockEntity> {
    val _sql: String = "SELECT * FROM clock WHERE employeeId = ? AND isSynced = 0 ORDER BY timestamp ASC LIMIT ?"
    // The arguments true, false mean a read-only connection and no transaction.
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so it is released even when binding or a column lookup
      // throws.
      try {
        // _argIndex only names the placeholder being bound; SQLite numbers placeholders from 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, employeeId)
        _argIndex = 2
        // The limit is bound as placeholder 2, after the employee id, rather than being written
        // into the SQL.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name because SELECT * does not fix them in this code.
        // getColumnIndexOrThrow fails at once if any of the nineteen columns is missing from the
        // result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfLookup1: Int = getColumnIndexOrThrow(_stmt, "lookup1")
        val _columnIndexOfLookup2: Int = getColumnIndexOrThrow(_stmt, "lookup2")
        val _columnIndexOfLookup3: Int = getColumnIndexOrThrow(_stmt, "lookup3")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfClockRawInboxId: Int = getColumnIndexOrThrow(_stmt, "clockRawInboxId")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
        val _columnIndexOfOriginalDirection: Int = getColumnIndexOrThrow(_stmt, "originalDirection")
        val _columnIndexOfStateChangedAt: Int = getColumnIndexOrThrow(_stmt, "stateChangedAt")
        val _columnIndexOfEditRefusalReason: Int = getColumnIndexOrThrow(_stmt, "editRefusalReason")
        // Rows are collected in the order the query returns them, which here is oldest first.
        val _result: MutableList<ClockEntity> = mutableListOf<ClockEntity>()
        // step() returns false when the rows run out, so a query with no matches gives an empty
        // list, not null.
        while (_stmt.step()) {
          val _item: ClockEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          // A stored 1 reads as true and a stored 0 reads as false, matching how the adapters
          // write booleans.
          _tmpIsLocal = _stmt.getLong(_columnIndexOfIsLocal).toInt() != 0
          val _tmpIsSynced: Boolean
          _tmpIsSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          // Each nullable column is tested with isNull before it is read, so SQL NULL becomes
          // Kotlin null. Non-null columns are read directly.
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTimeId: String
          _tmpTimeId = _stmt.getText(_columnIndexOfTimeId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          // toInt keeps only the low 32 bits of the stored Long. A mode written through the
          // adapters, which started as an Int, therefore reads back unchanged.
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpLookup1: String
          _tmpLookup1 = _stmt.getText(_columnIndexOfLookup1)
          val _tmpLookup2: String
          _tmpLookup2 = _stmt.getText(_columnIndexOfLookup2)
          val _tmpLookup3: String
          _tmpLookup3 = _stmt.getText(_columnIndexOfLookup3)
          val _tmpQuantity: Double
          // quantity is read as a Double, matching bindDouble on write.
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpClockRawInboxId: String?
          if (_stmt.isNull(_columnIndexOfClockRawInboxId)) {
            _tmpClockRawInboxId = null
          } else {
            _tmpClockRawInboxId = _stmt.getText(_columnIndexOfClockRawInboxId)
          }
          val _tmpLocalDate: String?
          if (_stmt.isNull(_columnIndexOfLocalDate)) {
            _tmpLocalDate = null
          } else {
            _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          }
          val _tmpCoordinates: String?
          if (_stmt.isNull(_columnIndexOfCoordinates)) {
            _tmpCoordinates = null
          } else {
            _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpStateChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStateChangedAt)) {
            _tmpStateChangedAt = null
          } else {
            _tmpStateChangedAt = _stmt.getLong(_columnIndexOfStateChangedAt)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          // Arguments are positional and follow ClockEntity's constructor order, which is the same
          // as the table's column order.
          _item = ClockEntity(_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpServerId,_tmpEmployeeId,_tmpTimeId,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1,_tmpLookup2,_tmpLookup3,_tmpQuantity,_tmpClockRawInboxId,_tmpLocalDate,_tmpCoordinates,_tmpOriginalDirection,_tmpStateChangedAt,_tmpEditRefusalReason)
          _result.add(_item)
        }
        // The list becomes the block's value, which performSuspending returns to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields one row, so the else branch that returns 0 is only a fallback. The
   * count is narrowed from Long to Int.
   */
  public override suspend fun getEmployeeUnsynchronizedClockCount(employeeId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM clock WHERE employeeId = ? AND isSynced = 0"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, employeeId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the COUNT(*) value.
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
   * DISTINCT reduces each employee to one entry, however many unsynced rows they have. The query
   * sets no order.
   */
  public override suspend fun getEmployeeIdsWithUnsyncedClocks(): List<String> {
    val _sql: String = "SELECT DISTINCT employeeId FROM clock WHERE isSynced = 0"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is employeeId, the only column selected.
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
   * The SQL is built on each call because the IN list needs one placeholder per entry of
   * isLocalValues. With isLocalValues = [true, false], the text ends `mode = ? AND isLocal IN
   * (?,?) AND timestamp >= ?`, which has four placeholders.
   */
  public override fun getTeamTotalSince(
    mode: Int,
    since: Long,
    isLocalValues: List<Boolean>,
  ): Flow<Double> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT SUM(quantity) FROM clock WHERE mode = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND isLocal IN (")
    val _inputSize: Int = isLocalValues.size
    // appendPlaceholders writes one comma-separated question mark per element. An empty list
    // writes none, which gives `IN ()`; SQLite accepts that and it matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND timestamp >= ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // The flow watches only the clock table; any write to that table makes createFlow run the
    // query again and emit the new total.
    val _tables: Array<String> = arrayOf<String>("clock")
    // false here means the query block does not run inside a transaction.
    return createFlow(__db, false, _tables) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Placeholder 1 is mode; the booleans then fill placeholders 2 through 1 + size.
        _stmt.bindLong(_argIndex, mode.toLong())
        _argIndex = 2
        // Each boolean is bound as 1 or 0, the way isLocal is stored. [true] limits the sum to
        // isLocal = 1 rows, and [true, false] includes both.
        for (_item: Boolean in isLocalValues) {
          val _tmp: Int = if (_item) 1 else 0
          _stmt.bindLong(_argIndex, _tmp.toLong())
          _argIndex++
        }
        // The since bound comes after the list. With two booleans, it is placeholder 2 + 2 = 4,
        // the last one in the SQL.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, since)
        val _result: Double
        // SUM over no matching rows is NULL. getDouble is called without an isNull check, and
        // SQLite converts NULL to 0.0, so the flow emits 0.0 rather than null.
        if (_stmt.step()) {
          val _tmp_1: Double
          _tmp_1 = _stmt.getDouble(0)
          _result = _tmp_1
        } else {
          _result = 0.0
        }
        // This is the value the flow emits for the current contents of the table.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same placeholder scheme as getTeamTotalSince but with employeeId first. mode is
   * placeholder 2, the booleans start at 3, and since lands at 3 + size; with one boolean, since
   * is placeholder 4.
   */
  public override suspend fun getPickerTotalSince(
    mode: Int,
    employeeId: String,
    since: Long,
    isLocalValues: List<Boolean>,
  ): Double? {
    // As in the team query, the text is rebuilt on each call so the IN list has the right number
    // of placeholders.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT SUM(quantity) FROM clock WHERE employeeId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND mode = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND isLocal IN (")
    val _inputSize: Int = isLocalValues.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND timestamp >= ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // Unlike the team flow, this is a one-shot read that keeps SQL NULL as null, so no matching
    // rows give null instead of 0.0.
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, employeeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, mode.toLong())
        _argIndex = 3
        for (_item: Boolean in isLocalValues) {
          val _tmp: Int = if (_item) 1 else 0
          _stmt.bindLong(_argIndex, _tmp.toLong())
          _argIndex++
        }
        _argIndex = 3 + _inputSize
        _stmt.bindLong(_argIndex, since)
        val _result: Double?
        if (_stmt.step()) {
          // The aggregate row is always present, so a null here means SUM found no rows to add.
          val _tmp_1: Double?
          if (_stmt.isNull(0)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getDouble(0)
          }
          _result = _tmp_1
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
   * Only rows whose direction is the literal 'in' or 'out' count. The row with the latest
   * timestamp is returned; when two rows share that timestamp, the query does not fix which one
   * comes back.
   */
  public override suspend fun getLastAttendanceRecord(employeeId: String): ClockEntity? {
    val _sql: String = "SELECT * FROM clock WHERE employeeId = ? AND direction IN ('in', 'out') ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _argIndex: Int = 1
      try {
        // Placeholder 1 is the employee id; the two direction values are literals in the SQL, not
        // parameters.
        _stmt.bindText(_argIndex, employeeId)
        // The same name-based lookup of all nineteen columns as in the other SELECT * readers.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfLookup1: Int = getColumnIndexOrThrow(_stmt, "lookup1")
        val _columnIndexOfLookup2: Int = getColumnIndexOrThrow(_stmt, "lookup2")
        val _columnIndexOfLookup3: Int = getColumnIndexOrThrow(_stmt, "lookup3")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfClockRawInboxId: Int = getColumnIndexOrThrow(_stmt, "clockRawInboxId")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
        val _columnIndexOfOriginalDirection: Int = getColumnIndexOrThrow(_stmt, "originalDirection")
        val _columnIndexOfStateChangedAt: Int = getColumnIndexOrThrow(_stmt, "stateChangedAt")
        val _columnIndexOfEditRefusalReason: Int = getColumnIndexOrThrow(_stmt, "editRefusalReason")
        // LIMIT 1 means at most one row comes back; an employee with no in/out rows gives null.
        val _result: ClockEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          _tmpIsLocal = _stmt.getLong(_columnIndexOfIsLocal).toInt() != 0
          val _tmpIsSynced: Boolean
          _tmpIsSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTimeId: String
          _tmpTimeId = _stmt.getText(_columnIndexOfTimeId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpLookup1: String
          _tmpLookup1 = _stmt.getText(_columnIndexOfLookup1)
          val _tmpLookup2: String
          _tmpLookup2 = _stmt.getText(_columnIndexOfLookup2)
          val _tmpLookup3: String
          _tmpLookup3 = _stmt.getText(_columnIndexOfLookup3)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpClockRawInboxId: String?
          if (_stmt.isNull(_columnIndexOfClockRawInboxId)) {
            _tmpClockRawInboxId = null
          } else {
            _tmpClockRawInboxId = _stmt.getText(_columnIndexOfClockRawInboxId)
          }
          val _tmpLocalDate: String?
          if (_stmt.isNull(_columnIndexOfLocalDate)) {
            _tmpLocalDate = null
          } else {
            _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          }
          val _tmpCoordinates: String?
          if (_stmt.isNull(_columnIndexOfCoordinates)) {
            _tmpCoordinates = null
          } else {
            _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpStateChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStateChangedAt)) {
            _tmpStateChangedAt = null
          } else {
            _tmpStateChangedAt = _stmt.getLong(_columnIndexOfStateChangedAt)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          // Built from the single row; the nullable columns were checked for NULL above.
          _result = ClockEntity(_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpServerId,_tmpEmployeeId,_tmpTimeId,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1,_tmpLookup2,_tmpLookup3,_tmpQuantity,_tmpClockRawInboxId,_tmpLocalDate,_tmpCoordinates,_tmpOriginalDirection,_tmpStateChangedAt,_tmpEditRefusalReason)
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
   * Works like getLastAttendanceRecord except that any direction qualifies. It returns the
   * employee's newest row by timestamp, or null when the employee has none.
   */
  public override suspend fun getLastClockRecord(employeeId: String): ClockEntity? {
    val _sql: String = "SELECT * FROM clock WHERE employeeId = ? ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, employeeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfLookup1: Int = getColumnIndexOrThrow(_stmt, "lookup1")
        val _columnIndexOfLookup2: Int = getColumnIndexOrThrow(_stmt, "lookup2")
        val _columnIndexOfLookup3: Int = getColumnIndexOrThrow(_stmt, "lookup3")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfClockRawInboxId: Int = getColumnIndexOrThrow(_stmt, "clockRawInboxId")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
        val _columnIndexOfOriginalDirection: Int = getColumnIndexOrThrow(_stmt, "originalDirection")
        val _columnIndexOfStateChangedAt: Int = getColumnIndexOrThrow(_stmt, "stateChangedAt")
        val _columnIndexOfEditRefusalReason: Int = getColumnIndexOrThrow(_stmt, "editRefusalReason")
        val _result: ClockEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          _tmpIsLocal = _stmt.getLong(_columnIndexOfIsLocal).toInt() != 0
          val _tmpIsSynced: Boolean
          _tmpIsSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTimeId: String
          _tmpTimeId = _stmt.getText(_columnIndexOfTimeId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpLookup1: String
          _tmpLookup1 = _stmt.getText(_columnIndexOfLookup1)
          val _tmpLookup2: String
          _tmpLookup2 = _stmt.getText(_columnIndexOfLookup2)
          val _tmpLookup3: String
          _tmpLookup3 = _stmt.getText(_columnIndexOfLookup3)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpClockRawInboxId: String?
          if (_stmt.isNull(_columnIndexOfClockRawInboxId)) {
            _tmpClockRawInboxId = null
          } else {
            _tmpClockRawInboxId = _stmt.getText(_columnIndexOfClockRawInboxId)
          }
          val _tmpLocalDate: String?
          if (_stmt.isNull(_columnIndexOfLocalDate)) {
            _tmpLocalDate = null
          } else {
            _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          }
          val _tmpCoordinates: String?
          if (_stmt.isNull(_columnIndexOfCoordinates)) {
            _tmpCoordinates = null
          } else {
            _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpStateChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStateChangedAt)) {
            _tmpStateChangedAt = null
          } else {
            _tmpStateChangedAt = _stmt.getLong(_columnIndexOfStateChangedAt)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          _result = ClockEntity(_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpServerId,_tmpEmployeeId,_tmpTimeId,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1,_tmpLookup2,_tmpLookup3,_tmpQuantity,_tmpClockRawInboxId,_tmpLocalDate,_tmpCoordinates,_tmpOriginalDirection,_tmpStateChangedAt,_tmpEditRefusalReason)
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
   * Looks up a row by its local id; LIMIT 1 stops after the first match, and an id that is not
   * found gives null.
   */
  public override suspend fun getById(clockId: Long): ClockEntity? {
    val _sql: String = "SELECT * FROM clock WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, clockId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfLookup1: Int = getColumnIndexOrThrow(_stmt, "lookup1")
        val _columnIndexOfLookup2: Int = getColumnIndexOrThrow(_stmt, "lookup2")
        val _columnIndexOfLookup3: Int = getColumnIndexOrThrow(_stmt, "lookup3")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfClockRawInboxId: Int = getColumnIndexOrThrow(_stmt, "clockRawInboxId")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
        val _columnIndexOfOriginalDirection: Int = getColumnIndexOrThrow(_stmt, "originalDirection")
        val _columnIndexOfStateChangedAt: Int = getColumnIndexOrThrow(_stmt, "stateChangedAt")
        val _columnIndexOfEditRefusalReason: Int = getColumnIndexOrThrow(_stmt, "editRefusalReason")
        val _result: ClockEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          _tmpIsLocal = _stmt.getLong(_columnIndexOfIsLocal).toInt() != 0
          val _tmpIsSynced: Boolean
          _tmpIsSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTimeId: String
          _tmpTimeId = _stmt.getText(_columnIndexOfTimeId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpLookup1: String
          _tmpLookup1 = _stmt.getText(_columnIndexOfLookup1)
          val _tmpLookup2: String
          _tmpLookup2 = _stmt.getText(_columnIndexOfLookup2)
          val _tmpLookup3: String
          _tmpLookup3 = _stmt.getText(_columnIndexOfLookup3)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpClockRawInboxId: String?
          if (_stmt.isNull(_columnIndexOfClockRawInboxId)) {
            _tmpClockRawInboxId = null
          } else {
            _tmpClockRawInboxId = _stmt.getText(_columnIndexOfClockRawInboxId)
          }
          val _tmpLocalDate: String?
          if (_stmt.isNull(_columnIndexOfLocalDate)) {
            _tmpLocalDate = null
          } else {
            _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          }
          val _tmpCoordinates: String?
          if (_stmt.isNull(_columnIndexOfCoordinates)) {
            _tmpCoordinates = null
          } else {
            _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpStateChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStateChangedAt)) {
            _tmpStateChangedAt = null
          } else {
            _tmpStateChangedAt = _stmt.getLong(_columnIndexOfStateChangedAt)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          _result = ClockEntity(_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpServerId,_tmpEmployeeId,_tmpTimeId,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1,_tmpLookup2,_tmpLookup3,_tmpQuantity,_tmpClockRawInboxId,_tmpLocalDate,_tmpCoordinates,_tmpOriginalDirection,_tmpStateChangedAt,_tmpEditRefusalReason)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getServerIdsInRange(from: Long, to: Long): List<String> {
    // Both bounds are inclusive. Rows without a serverId are excluded, but there is no ordering
    // here, unlike getEmployeeServerIdsInRange.
    val _sql: String = "SELECT serverId FROM clock WHERE serverId NOT NULL AND timestamp >= ? AND timestamp <= ?"
    // from and to bind to placeholders 1 and 2; when from is greater than to, the result is an
    // empty list.
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          // The NOT NULL filter in the query is what allows the nullable serverId to be read with
          // getText as a non-null String.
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
   * Limited to one employee and sorted by ascending timestamp, with both bounds inclusive. Rows
   * whose serverId is NULL are left out.
   */
  public override suspend fun getEmployeeServerIdsInRange(
    employeeId: String,
    from: Long,
    to: Long,
  ): List<String> {
    val _sql: String = "SELECT serverId FROM clock WHERE serverId NOT NULL AND employeeId = ? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, employeeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, from)
        _argIndex = 3
        _stmt.bindLong(_argIndex, to)
        val _result: MutableList<String> = mutableListOf<String>()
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
   * Returns only timeId, timestamp and direction for the employee's rows in the inclusive range,
   * oldest first. Unsynced rows and rows without a serverId are included.
   */
  public override suspend fun getEmployeeNaturalKeyRowsInRange(
    employeeId: String,
    from: Long,
    to: Long,
  ): List<ClockNaturalKeyRow> {
    val _sql: String = "SELECT timeId, timestamp, direction FROM clock WHERE employeeId = ? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, employeeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, from)
        _argIndex = 3
        _stmt.bindLong(_argIndex, to)
        // The positions are fixed at 0, 1 and 2 because the SELECT lists the three columns in that
        // order; reordering the SELECT means changing these numbers too.
        val _columnIndexOfTimeId: Int = 0
        val _columnIndexOfTimestamp: Int = 1
        val _columnIndexOfDirection: Int = 2
        val _result: MutableList<ClockNaturalKeyRow> = mutableListOf<ClockNaturalKeyRow>()
        while (_stmt.step()) {
          val _item: ClockNaturalKeyRow
          val _tmpTimeId: String
          _tmpTimeId = _stmt.getText(_columnIndexOfTimeId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          // ClockNaturalKeyRow takes timeId, timestamp and direction in that order.
          _item = ClockNaturalKeyRow(_tmpTimeId,_tmpTimestamp,_tmpDirection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * timeId together with timestamp serves as the lookup key. If several rows share the pair, LIMIT
   * 1 returns one of them without a defined choice; if none matches, the result is null.
   */
  public override suspend fun getByNaturalKey(timeId: String, timestamp: Long): ClockEntity? {
    val _sql: String = "SELECT * FROM clock WHERE timeId = ? AND timestamp = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, timeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTimeId: Int = getColumnIndexOrThrow(_stmt, "timeId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfLookup1: Int = getColumnIndexOrThrow(_stmt, "lookup1")
        val _columnIndexOfLookup2: Int = getColumnIndexOrThrow(_stmt, "lookup2")
        val _columnIndexOfLookup3: Int = getColumnIndexOrThrow(_stmt, "lookup3")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfClockRawInboxId: Int = getColumnIndexOrThrow(_stmt, "clockRawInboxId")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
        val _columnIndexOfOriginalDirection: Int = getColumnIndexOrThrow(_stmt, "originalDirection")
        val _columnIndexOfStateChangedAt: Int = getColumnIndexOrThrow(_stmt, "stateChangedAt")
        val _columnIndexOfEditRefusalReason: Int = getColumnIndexOrThrow(_stmt, "editRefusalReason")
        val _result: ClockEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIsLocal: Boolean
          _tmpIsLocal = _stmt.getLong(_columnIndexOfIsLocal).toInt() != 0
          val _tmpIsSynced: Boolean
          _tmpIsSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTimeId: String
          _tmpTimeId = _stmt.getText(_columnIndexOfTimeId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpMode: Int
          _tmpMode = _stmt.getLong(_columnIndexOfMode).toInt()
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpLookup1: String
          _tmpLookup1 = _stmt.getText(_columnIndexOfLookup1)
          val _tmpLookup2: String
          _tmpLookup2 = _stmt.getText(_columnIndexOfLookup2)
          val _tmpLookup3: String
          _tmpLookup3 = _stmt.getText(_columnIndexOfLookup3)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpClockRawInboxId: String?
          if (_stmt.isNull(_columnIndexOfClockRawInboxId)) {
            _tmpClockRawInboxId = null
          } else {
            _tmpClockRawInboxId = _stmt.getText(_columnIndexOfClockRawInboxId)
          }
          val _tmpLocalDate: String?
          if (_stmt.isNull(_columnIndexOfLocalDate)) {
            _tmpLocalDate = null
          } else {
            _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          }
          val _tmpCoordinates: String?
          if (_stmt.isNull(_columnIndexOfCoordinates)) {
            _tmpCoordinates = null
          } else {
            _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
          }
          val _tmpOriginalDirection: String?
          if (_stmt.isNull(_columnIndexOfOriginalDirection)) {
            _tmpOriginalDirection = null
          } else {
            _tmpOriginalDirection = _stmt.getText(_columnIndexOfOriginalDirection)
          }
          val _tmpStateChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStateChangedAt)) {
            _tmpStateChangedAt = null
          } else {
            _tmpStateChangedAt = _stmt.getLong(_columnIndexOfStateChangedAt)
          }
          val _tmpEditRefusalReason: String?
          if (_stmt.isNull(_columnIndexOfEditRefusalReason)) {
            _tmpEditRefusalReason = null
          } else {
            _tmpEditRefusalReason = _stmt.getText(_columnIndexOfEditRefusalReason)
          }
          _result = ClockEntity(_tmpId,_tmpIsLocal,_tmpIsSynced,_tmpServerId,_tmpEmployeeId,_tmpTimeId,_tmpTimestamp,_tmpMode,_tmpDirection,_tmpLookup1,_tmpLookup2,_tmpLookup3,_tmpQuantity,_tmpClockRawInboxId,_tmpLocalDate,_tmpCoordinates,_tmpOriginalDirection,_tmpStateChangedAt,_tmpEditRefusalReason)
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
   * Emits the total number of rows, and emits again after each change to the clock table.
   */
  public override fun getCountAsFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM clock"
    // arrayOf("clock") names the table whose changes trigger a new emission.
    return createFlow(__db, false, arrayOf("clock")) { _connection: SQLiteConnection ->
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
   * Flow version of getUnsynchronizedClockCount; it queries again whenever clock changes.
   */
  public override fun getUnsynchronizedCountAsFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM clock WHERE isSynced = 0"
    return createFlow(__db, false, arrayOf("clock")) { _connection: SQLiteConnection ->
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
   * One-shot count of rows with isSynced = 0 across all employees.
   */
  public override suspend fun getUnsynchronizedClockCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM clock WHERE isSynced = 0"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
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
   * Moves only unsynced rows from oldId to newId; rows that are already synced keep the old
   * employee id. When oldId equals newId, no value changes.
   */
  public override suspend fun reassignUnsyncedEmployeeId(oldId: String, newId: String) {
    val _sql: String = "UPDATE clock SET employeeId = ? WHERE employeeId = ? AND isSynced = 0"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, newId)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldId)
        // A single step runs the UPDATE; this method does not report how many rows matched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets isSynced to 1 and stores the server's id on one row. An id that matches no row updates
   * nothing and raises no error.
   */
  public override suspend fun markSynced(id: Long, serverId: String) {
    val _sql: String = "UPDATE clock SET isSynced = 1, serverId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * SQLite evaluates every SET expression against the row as it was before the update, so
   * COALESCE(originalDirection, direction) reads the old direction. For example, a row with
   * direction 'in' and originalDirection NULL that is changed to 'out' ends with originalDirection
   * 'in' and direction 'out'; a second change back to 'in' leaves originalDirection as 'in'. The
   * refusal reason is cleared and isSynced drops to 0, so the row appears again in the unsynced
   * queries.
   */
  public override suspend fun changeState(
    id: Long,
    direction: String,
    changedAt: Long,
  ) {
    val _sql: String = "UPDATE clock SET originalDirection = COALESCE(originalDirection, direction), direction = ?, stateChangedAt = ?, editRefusalReason = NULL, isSynced = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, direction)
        _argIndex = 2
        _stmt.bindLong(_argIndex, changedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // Placeholder 3 is the row id; an id that does not exist updates nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes direction, originalDirection and stateChangedAt exactly as given, null included,
   * records the reason and sets isSynced to 1, which removes the row from the unsynced queries.
   * Unlike changeState, nothing is derived from the row's old values.
   */
  public override suspend fun applyRefusal(
    id: Long,
    direction: String,
    originalDirection: String?,
    stateChangedAt: Long?,
    reason: String,
  ) {
    val _sql: String = "UPDATE clock SET direction = ?, originalDirection = ?, stateChangedAt = ?, editRefusalReason = ?, isSynced = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, direction)
        _argIndex = 2
        // A null argument binds SQL NULL, which clears any stored originalDirection; the same
        // holds for stateChangedAt below.
        if (originalDirection == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, originalDirection)
        }
        _argIndex = 3
        if (stateChangedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, stateChangedAt)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, reason)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the refusal reason on every row; the WHERE clause limits the write to rows that have
   * one.
   */
  public override suspend fun clearEditRefusalReasons() {
    val _sql: String = "UPDATE clock SET editRefusalReason = NULL WHERE editRefusalReason IS NOT NULL"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches rows by timeId and timestamp, and only those with isSynced = 1, so a local edit still
   * waiting to be sent is not overwritten. Returns the number of rows changed, which is 0 when no
   * synced row matches.
   */
  public override suspend fun updateSyncedStateFromServer(
    timeId: String,
    timestamp: Long,
    direction: String,
    originalDirection: String?,
    stateChangedAt: Long?,
  ): Int {
    // The three state fields are taken from the arguments as given and any refusal reason is
    // cleared; isSynced stays at 1.
    val _sql: String = "UPDATE clock SET direction = ?, originalDirection = ?, stateChangedAt = ?, editRefusalReason = NULL WHERE timeId = ? AND timestamp = ? AND isSynced = 1"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, direction)
        _argIndex = 2
        if (originalDirection == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, originalDirection)
        }
        _argIndex = 3
        if (stateChangedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, stateChangedAt)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, timeId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, timestamp)
        _stmt.step()
        // getTotalChangedRows reads the change count left by the statement just stepped on this
        // connection, so it has to run right after step and before any other write.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like updateSyncedStateFromServer, but it changes only the two edit-history fields on synced
   * rows.
   */
  public override suspend fun updateSyncedEditFieldsFromServer(
    timeId: String,
    timestamp: Long,
    originalDirection: String?,
    stateChangedAt: Long?,
  ): Int {
    // direction and editRefusalReason are not in the SET list, so they keep their stored values.
    val _sql: String = "UPDATE clock SET originalDirection = ?, stateChangedAt = ? WHERE timeId = ? AND timestamp = ? AND isSynced = 1"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (originalDirection == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, originalDirection)
        }
        _argIndex = 2
        if (stateChangedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, stateChangedAt)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, timeId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, timestamp)
        _stmt.step()
        // The changed-row count is returned, so a result of 0 means no synced row matched.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes serverId and clockRawInboxId to every row with this timeId and timestamp, synced or
   * not; a null clockRawInboxId clears the stored one. Returns how many rows were changed.
   */
  public override suspend fun adoptCanonicalId(
    timeId: String,
    timestamp: Long,
    serverId: String,
    clockRawInboxId: String?,
  ): Int {
    // Unlike the two server-update methods above, this statement has no isSynced filter.
    val _sql: String = "UPDATE clock SET serverId = ?, clockRawInboxId = ? WHERE timeId = ? AND timestamp = ?"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        if (clockRawInboxId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, clockRawInboxId)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, timeId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, timestamp)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one employee's synced rows where from <= timestamp <= to, and keeps unsynced rows in
   * that range. For example, from 100 and to 200 removes synced rows at 100 and at 200 but keeps
   * one at 201.
   */
  public override suspend fun deleteSyncedEmployeeRecordsInRange(
    employeeId: String,
    from: Long,
    to: Long,
  ) {
    val _sql: String = "DELETE FROM clock WHERE employeeId = ? AND isSynced = 1 AND timestamp >= ? AND timestamp <= ?"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, employeeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, from)
        _argIndex = 3
        _stmt.bindLong(_argIndex, to)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes rows older than before that have a serverId, but for each employee it keeps rows at
   * their latest timestamp overall and 'in'/'out' rows at their latest in/out timestamp, even when
   * these are older than before. For example, an employee with an 'in' row at 10 and a row of
   * another direction at 20, with before = 50, keeps both: 20 is the latest row, and 10 is the
   * latest in/out row. Rows without a serverId are never removed here.
   */
  public override suspend fun applyDataRetentionPolicy(before: Long) {
    // trimMargin removes the leading whitespace and the | marker from each line; the blank lines
    // left over are ignored by SQLite.
    val _sql: String = """
        |
        |        DELETE FROM clock
        |        WHERE timestamp < ?
        |        AND serverId IS NOT NULL
        |        AND NOT (timestamp = (SELECT MAX(timestamp) FROM clock AS c2 WHERE c2.employeeId = clock.employeeId))
        |        AND NOT (direction IN ('in', 'out') AND timestamp = (SELECT MAX(timestamp) FROM clock AS c3 WHERE c3.employeeId = clock.employeeId AND c3.direction IN ('in', 'out')))
        |    
        """.trimMargin()
    // The whole delete runs as one write transaction, with before as its only placeholder.
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // A row whose timestamp equals before is kept, because the comparison is strict.
        _stmt.bindLong(_argIndex, before)
        // One step runs the whole DELETE, including the per-employee subqueries checked for each
        // candidate row.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists no type converters; every ClockEntity field is stored through the built-in conversions
   * shown above (text, integer, 1/0 booleans and double).
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
