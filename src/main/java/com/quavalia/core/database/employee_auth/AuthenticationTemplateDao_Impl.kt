/*
 * Maps rows of the authentication_templates table to AuthenticationTemplateEntity objects and
 * back, using Room's SQLite connection API. Writes go through one upsert adapter built in the init
 * block. Each read prepares its own statement, binds arguments by 1-based index, steps through the
 * rows and closes the statement in a finally block. Suspending calls run through
 * performSuspending, the Flow-returning queries run again whenever Room reports the table as
 * changed, and the hard and soft deletes block the calling thread. The flows tie writers to
 * readers: an upsert, update or delete made here makes the open flows query again and emit fresh
 * results.
 */
package com.quavalia.core.database.employee_auth

import android.database.Cursor
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements AuthenticationTemplateDao on top of one RoomDatabase. The database passed in is
 * stored once and is the only state the class keeps besides the upsert adapter.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AuthenticationTemplateDao_Impl(
  __db: RoomDatabase,
) : AuthenticationTemplateDao {
  /**
   * Database that every query method borrows its connection from, always through Room helpers, so
   * locking, transactions and change tracking stay with the database.
   */
  private val __db: RoomDatabase

  /**
   * Insert-then-update pair used only by upsert; it is built once in init and reused for every
   * call.
   */
  private val __upsertAdapterOfAuthenticationTemplateEntity: EntityUpsertAdapter<AuthenticationTemplateEntity>
  init {
    this.__db = __db
    // EntityUpsertAdapter first runs the insert below. If that insert fails on a uniqueness or
    // primary-key conflict, it runs the update below for the same entity instead.
    this.__upsertAdapterOfAuthenticationTemplateEntity = EntityUpsertAdapter<AuthenticationTemplateEntity>(object : EntityInsertAdapter<AuthenticationTemplateEntity>() {
      // The id is bound last and wrapped in nullif. An entity with id 0 inserts NULL into id,
      // which lets SQLite choose the key for an integer primary key. Any other id, for example 42,
      // is inserted as given, can collide with an existing row, and then takes the update path.
      protected override fun createQuery(): String = "INSERT INTO `authentication_templates` (`employeeId`,`templateType`,`templateData`,`rawImageData`,`isLocal`,`serverId`,`lastModified`,`isDeleted`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))"

      // Parameter positions 1 to 9 must follow the column list of the INSERT exactly; reordering
      // either side stores values in the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: AuthenticationTemplateEntity) {
        statement.bindText(1, entity.employeeId)
        statement.bindLong(2, entity.templateType.toLong())
        statement.bindBlob(3, entity.templateData)
        statement.bindBlob(4, entity.rawImageData)
        // SQLite has no boolean type, so flags are stored as 1 for true and 0 for false; the
        // readers below turn any non-zero value back into true.
        val _tmp: Int = if (entity.isLocal) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // A null serverId is bound as SQL NULL, which is the state the IS NULL filters in
        // getUnsynchronizedCount and reassignUnsyncedEmployeeId look for.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpServerId)
        }
        statement.bindLong(7, entity.lastModified)
        val _tmp_1: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.id)
      }
    }, object : EntityDeleteOrUpdateAdapter<AuthenticationTemplateEntity>() {
      // The update rewrites every column, including id, and matches on id, so the row keeps its
      // key and only its contents change.
      protected override fun createQuery(): String = "UPDATE `authentication_templates` SET `employeeId` = ?,`templateType` = ?,`templateData` = ?,`rawImageData` = ?,`isLocal` = ?,`serverId` = ?,`lastModified` = ?,`isDeleted` = ?,`id` = ? WHERE `id` = ?"

      // Positions 1 to 9 carry the same values as the insert binding; position 10 fills the WHERE
      // clause.
      protected override fun bind(statement: SQLiteStatement, entity: AuthenticationTemplateEntity) {
        statement.bindText(1, entity.employeeId)
        statement.bindLong(2, entity.templateType.toLong())
        statement.bindBlob(3, entity.templateData)
        statement.bindBlob(4, entity.rawImageData)
        val _tmp: Int = if (entity.isLocal) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpServerId)
        }
        statement.bindLong(7, entity.lastModified)
        val _tmp_1: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.id)
        // Binding the id twice, for example 42 and 42, makes SET id = ? leave the key unchanged
        // while WHERE id = ? selects the row to overwrite.
        statement.bindLong(10, entity.id)
      }
    })
  }

  /**
   * Returns the row id produced by the insert. If the insert hit a conflict and the update ran
   * instead, Room's upsert returns -1 rather than the existing id, so callers cannot rely on the
   * result being the row's key.
   */
  public override suspend fun upsert(template: AuthenticationTemplateEntity): Long {
    // Runs as a write (not read-only) inside a transaction, so the insert attempt and the fallback
    // update happen as one unit.
    return performSuspending(__db, false, true) { _connection ->
      val _result: Long = __upsertAdapterOfAuthenticationTemplateEntity.upsertAndReturnId(_connection, template)
      _result
    }
  }

  /**
   * Looks up a single row by id in a read-only call without a transaction; returns null when no
   * row has that id.
   */
  public override suspend fun getById(id: Long): AuthenticationTemplateEntity? {
    val _sql: String = "SELECT * FROM authentication_templates WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Statement arguments are 1-based, so the single placeholder is index 1.
        _stmt.bindLong(_argIndex, id)
        // Columns are resolved by name because the query selects *, so the physical column order
        // of the table does not matter; a missing column throws instead of reading the wrong one.
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTemplateType: Int = getColumnIndexOrThrow(_stmt, "templateType")
        val _columnIndexOfTemplateData: Int = getColumnIndexOrThrow(_stmt, "templateData")
        val _columnIndexOfRawImageData: Int = getColumnIndexOrThrow(_stmt, "rawImageData")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // Only one step is taken: LIMIT 1 allows at most one row, and a false step means no match.
        val _result: AuthenticationTemplateEntity?
        if (_stmt.step()) {
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTemplateType: Int
          // templateType is read as a 64-bit integer and narrowed with toInt to fit the entity's
          // Int field.
          _tmpTemplateType = _stmt.getLong(_columnIndexOfTemplateType).toInt()
          val _tmpTemplateData: ByteArray
          _tmpTemplateData = _stmt.getBlob(_columnIndexOfTemplateData)
          val _tmpRawImageData: ByteArray?
          _tmpRawImageData = _stmt.getBlob(_columnIndexOfRawImageData)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          // Any non-zero stored value reads as true, so a stored 2 gives isLocal = true just as 1
          // does.
          _tmpIsLocal = _tmp != 0
          // isNull is checked first so that a NULL serverId becomes Kotlin null instead of being
          // read as text.
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // The constructor arguments are positional, so they must stay in the same order as the
          // entity's constructor parameters.
          _result = AuthenticationTemplateEntity(_tmpEmployeeId,_tmpTemplateType,_tmpTemplateData,_tmpRawImageData,_tmpIsLocal,_tmpServerId,_tmpLastModified,_tmpIsDeleted,_tmpId)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up by serverId. If several rows share that value, LIMIT 1 without ORDER BY returns
   * whichever row SQLite reaches first.
   */
  public override suspend fun getByServerId(serverId: String): AuthenticationTemplateEntity? {
    val _sql: String = "SELECT * FROM authentication_templates WHERE serverId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The server id is bound as text at index 1.
        _stmt.bindText(_argIndex, serverId)
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTemplateType: Int = getColumnIndexOrThrow(_stmt, "templateType")
        val _columnIndexOfTemplateData: Int = getColumnIndexOrThrow(_stmt, "templateData")
        val _columnIndexOfRawImageData: Int = getColumnIndexOrThrow(_stmt, "rawImageData")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: AuthenticationTemplateEntity?
        if (_stmt.step()) {
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTemplateType: Int
          _tmpTemplateType = _stmt.getLong(_columnIndexOfTemplateType).toInt()
          val _tmpTemplateData: ByteArray
          _tmpTemplateData = _stmt.getBlob(_columnIndexOfTemplateData)
          val _tmpRawImageData: ByteArray?
          _tmpRawImageData = _stmt.getBlob(_columnIndexOfRawImageData)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          _result = AuthenticationTemplateEntity(_tmpEmployeeId,_tmpTemplateType,_tmpTemplateData,_tmpRawImageData,_tmpIsLocal,_tmpServerId,_tmpLastModified,_tmpIsDeleted,_tmpId)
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
   * Returns every template of one employee, including soft-deleted rows, because the query has no
   * isDeleted filter. An unknown employee yields an empty list, not null.
   */
  public override suspend fun getAllEmployeeTemplatesIncludingDeleted(employeeId: String):
      List<AuthenticationTemplateEntity> {
    val _sql: String = "SELECT * FROM authentication_templates WHERE employeeId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, employeeId)
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTemplateType: Int = getColumnIndexOrThrow(_stmt, "templateType")
        val _columnIndexOfTemplateData: Int = getColumnIndexOrThrow(_stmt, "templateData")
        val _columnIndexOfRawImageData: Int = getColumnIndexOrThrow(_stmt, "rawImageData")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<AuthenticationTemplateEntity> = mutableListOf()
        // Steps until no row is left, building one entity per row; with no ORDER BY, the list
        // keeps the order in which SQLite returns the rows.
        while (_stmt.step()) {
          val _item: AuthenticationTemplateEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTemplateType: Int
          _tmpTemplateType = _stmt.getLong(_columnIndexOfTemplateType).toInt()
          val _tmpTemplateData: ByteArray
          _tmpTemplateData = _stmt.getBlob(_columnIndexOfTemplateData)
          val _tmpRawImageData: ByteArray?
          _tmpRawImageData = _stmt.getBlob(_columnIndexOfRawImageData)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          _item = AuthenticationTemplateEntity(_tmpEmployeeId,_tmpTemplateType,_tmpTemplateData,_tmpRawImageData,_tmpIsLocal,_tmpServerId,_tmpLastModified,_tmpIsDeleted,_tmpId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow instead of suspending. createFlow runs the query when the flow is collected and
   * again each time Room marks authentication_templates as changed, emitting the whole filtered
   * list every time.
   */
  public override fun getEmployeeTemplatesByType(employeeId: String, templateType: Int):
      Flow<List<AuthenticationTemplateEntity>> {
    val _sql: String =
        "SELECT * FROM authentication_templates WHERE employeeId = ? AND templateType = ? AND isDeleted = 0"
    // The array names the tables whose changes trigger a re-run; a query that also read another
    // table would need that table listed here too.
    return createFlow(__db, false, arrayOf("authentication_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, employeeId)
        // templateType takes the second placeholder, index 2, after employeeId at index 1.
        _argIndex = 2
        _stmt.bindLong(_argIndex, templateType.toLong())
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTemplateType: Int = getColumnIndexOrThrow(_stmt, "templateType")
        val _columnIndexOfTemplateData: Int = getColumnIndexOrThrow(_stmt, "templateData")
        val _columnIndexOfRawImageData: Int = getColumnIndexOrThrow(_stmt, "rawImageData")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<AuthenticationTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AuthenticationTemplateEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTemplateType: Int
          _tmpTemplateType = _stmt.getLong(_columnIndexOfTemplateType).toInt()
          val _tmpTemplateData: ByteArray
          _tmpTemplateData = _stmt.getBlob(_columnIndexOfTemplateData)
          val _tmpRawImageData: ByteArray?
          _tmpRawImageData = _stmt.getBlob(_columnIndexOfRawImageData)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          _item = AuthenticationTemplateEntity(_tmpEmployeeId,_tmpTemplateType,_tmpTemplateData,_tmpRawImageData,_tmpIsLocal,_tmpServerId,_tmpLastModified,_tmpIsDeleted,_tmpId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows with templateType 1 that are not soft-deleted, and emits a new count whenever the
   * table changes.
   */
  public override fun getFaceTemplateCount(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM authentication_templates WHERE templateType = 1 AND isDeleted = 0"
    return createFlow(__db, false, arrayOf("authentication_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns exactly one row, so the else branch is a fallback. Column 0 is read by
        // position because the result column has no entity name.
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
   * Counts live rows that have no serverId. markSynced lowers this count by giving a row a
   * serverId, and softDeleteTemplateById lowers it by setting isDeleted.
   */
  public override fun getUnsynchronizedCount(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM authentication_templates WHERE serverId IS NULL AND isDeleted = 0"
    return createFlow(__db, false, arrayOf("authentication_templates")) { _connection ->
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
   * Builds its SQL on each call because the two IN lists grow with the sizes of the inputs.
   */
  public override suspend fun findMultipleByEmployeeAndType(employeeIds: List<String>,
      templateTypes: List<Int>): List<AuthenticationTemplateEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM authentication_templates WHERE employeeId IN (")
    val _inputSize: Int = employeeIds.size
    // appendPlaceholders writes one ? per element, separated by commas. For example, two employee
    // ids and three types give IN (?,?) and IN (?,?,?). An empty list gives IN (), which SQLite
    // treats as matching no row, so the result is then empty.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND templateType IN (")
    val _inputSize_1: Int = templateTypes.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    // ORDER BY employeeId keeps each employee's rows together; the order of rows within one
    // employee is not fixed.
    _stringBuilder.append(") AND isDeleted = 0 ORDER BY employeeId")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in employeeIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Type arguments start right after the employee ids. With two ids, the first type is bound
        // at index 3; this matches where the first loop left the index.
        _argIndex = 1 + _inputSize
        for (_item_1: Int in templateTypes) {
          _stmt.bindLong(_argIndex, _item_1.toLong())
          _argIndex++
        }
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTemplateType: Int = getColumnIndexOrThrow(_stmt, "templateType")
        val _columnIndexOfTemplateData: Int = getColumnIndexOrThrow(_stmt, "templateData")
        val _columnIndexOfRawImageData: Int = getColumnIndexOrThrow(_stmt, "rawImageData")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<AuthenticationTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: AuthenticationTemplateEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTemplateType: Int
          _tmpTemplateType = _stmt.getLong(_columnIndexOfTemplateType).toInt()
          val _tmpTemplateData: ByteArray
          _tmpTemplateData = _stmt.getBlob(_columnIndexOfTemplateData)
          val _tmpRawImageData: ByteArray?
          _tmpRawImageData = _stmt.getBlob(_columnIndexOfRawImageData)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          _item_2 = AuthenticationTemplateEntity(_tmpEmployeeId,_tmpTemplateType,_tmpTemplateData,_tmpRawImageData,_tmpIsLocal,_tmpServerId,_tmpLastModified,_tmpIsDeleted,_tmpId)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every template of one type across all employees, soft-deleted rows included; an unused
   * type gives an empty list.
   */
  public override suspend fun listByTypeIncludingDeleted(templateType: Int):
      List<AuthenticationTemplateEntity> {
    val _sql: String = "SELECT * FROM authentication_templates WHERE templateType = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, templateType.toLong())
        val _columnIndexOfEmployeeId: Int = getColumnIndexOrThrow(_stmt, "employeeId")
        val _columnIndexOfTemplateType: Int = getColumnIndexOrThrow(_stmt, "templateType")
        val _columnIndexOfTemplateData: Int = getColumnIndexOrThrow(_stmt, "templateData")
        val _columnIndexOfRawImageData: Int = getColumnIndexOrThrow(_stmt, "rawImageData")
        val _columnIndexOfIsLocal: Int = getColumnIndexOrThrow(_stmt, "isLocal")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<AuthenticationTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AuthenticationTemplateEntity
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpTemplateType: Int
          _tmpTemplateType = _stmt.getLong(_columnIndexOfTemplateType).toInt()
          val _tmpTemplateData: ByteArray
          _tmpTemplateData = _stmt.getBlob(_columnIndexOfTemplateData)
          val _tmpRawImageData: ByteArray?
          _tmpRawImageData = _stmt.getBlob(_columnIndexOfRawImageData)
          val _tmpIsLocal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLocal).toInt()
          _tmpIsLocal = _tmp != 0
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          _item = AuthenticationTemplateEntity(_tmpEmployeeId,_tmpTemplateType,_tmpTemplateData,_tmpRawImageData,_tmpIsLocal,_tmpServerId,_tmpLastModified,_tmpIsDeleted,_tmpId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the other reads, this uses the older query API and hands back a live Cursor holding
   * employeeId and templateData for live type-1 rows. The caller owns the Cursor and has to close
   * it, and the query runs on the calling thread.
   */
  public override fun getRawFaceTemplates(): Cursor {
    val _sql: String =
        "SELECT employeeId, templateData FROM authentication_templates WHERE templateType = 1 AND isDeleted = 0"
    // acquire is given 0 as the argument count because the SQL has no placeholders.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _tmpResult: Cursor = __db.query(_statement, null)
    return _tmpResult
  }

  /**
   * Emits only employeeId and rawImageData for live type-1 rows, and emits again whenever the
   * table changes.
   */
  public override fun getAllFaceImageData(): Flow<List<EmployeeFaceImageData>> {
    val _sql: String =
        "SELECT employeeId, rawImageData FROM authentication_templates WHERE templateType = 1 AND isDeleted = 0"
    return createFlow(__db, false, arrayOf("authentication_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fixed indexes 0 and 1 work because the select list names exactly these two columns in
        // this order; any change to the SELECT requires changing them too.
        val _columnIndexOfEmployeeId: Int = 0
        val _columnIndexOfRawImageData: Int = 1
        val _result: MutableList<EmployeeFaceImageData> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmployeeFaceImageData
          val _tmpEmployeeId: String
          _tmpEmployeeId = _stmt.getText(_columnIndexOfEmployeeId)
          val _tmpRawImageData: ByteArray?
          _tmpRawImageData = _stmt.getBlob(_columnIndexOfRawImageData)
          _item = EmployeeFaceImageData(_tmpEmployeeId,_tmpRawImageData)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Physically removes every row, soft-deleted or not. It blocks the calling thread while a write
   * transaction runs, after which the open list flows emit empty lists and the counts emit 0.
   */
  public override fun hardDeleteAll() {
    val _sql: String = "DELETE FROM authentication_templates"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE; a write statement returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Physically removes the row with this id inside a write transaction; an unknown id deletes
   * nothing and raises no error.
   */
  public override fun hardDeleteTemplateById(id: Long) {
    val _sql: String = "DELETE FROM authentication_templates WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row with this serverId, which can be more than one. Rows with a NULL serverId
   * are never matched, because = never compares equal to NULL.
   */
  public override fun hardDeleteTemplateByServerId(serverId: String) {
    val _sql: String = "DELETE FROM authentication_templates WHERE serverId = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the isDeleted flag. The row stays in the table and is still returned by getById,
   * getByServerId and the IncludingDeleted readers, but it drops out of the queries and counts
   * that filter on isDeleted = 0.
   */
  public override fun softDeleteTemplateById(id: Long) {
    val _sql: String = "UPDATE authentication_templates SET isDeleted = 1 WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the server's id on a local row. After this, the row no longer counts toward
   * getUnsynchronizedCount and can be found by getByServerId. Calling it again overwrites the
   * earlier serverId.
   */
  public override suspend fun markSynced(id: Long, serverId: String) {
    val _sql: String = "UPDATE authentication_templates SET serverId = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        _argIndex = 2
        // id fills the WHERE clause at index 2; an id that matches no row changes nothing.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves only rows that still lack a serverId from oldId to newId; rows already synced keep
   * oldId. Soft-deleted unsynced rows are moved as well, since the query does not filter on
   * isDeleted.
   */
  public override suspend fun reassignUnsyncedEmployeeId(oldId: String, newId: String) {
    val _sql: String =
        "UPDATE authentication_templates SET employeeId = ? WHERE employeeId = ? AND serverId IS NULL"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newId)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed, because every column maps directly to an Int, Long, Boolean,
   * String or ByteArray.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
