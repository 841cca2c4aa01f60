/*
 * Implements LookupDao against the `lookup` table, turning each call into SQL and mapping result
 * rows to LookupEntity. Writes go through one shared upsert adapter, built once in init, or
 * through DELETE statements bound by hand; each runs via performSuspending in a write transaction.
 * The two category queries are wrapped in createFlow, which reruns the query and emits a fresh
 * result whenever the `lookup` table is invalidated. getById reads once and blocks its caller.
 * Every statement is prepared on the supplied connection, bound with 1-based parameters, stepped,
 * and closed in a finally block.
 */
package com.quavalia.core.database.lookup

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class LookupDao_Impl(
  __db: RoomDatabase,
) : LookupDao {
  /**
   * Database whose connections every method borrows; it is assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * Shared by both upsert methods. It pairs the INSERT adapter with the UPDATE adapter and falls
   * back to the update when the insert hits a unique or primary-key conflict.
   */
  private val __upsertAdapterOfLookupEntity: EntityUpsertAdapter<LookupEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfLookupEntity = EntityUpsertAdapter<LookupEntity>(object : EntityInsertAdapter<LookupEntity>() {
      // Columns follow the LookupEntity constructor order, and bind below must use the same order;
      // parameter 6 is id, the primary key.
      protected override fun createQuery(): String = "INSERT INTO `lookup` (`description`,`code`,`category`,`deletedAt`,`deletedBy`,`id`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LookupEntity) {
        statement.bindText(1, entity.description)
        statement.bindText(2, entity.code)
        statement.bindLong(3, entity.category.toLong())
        val _tmpDeletedAt: String? = entity.deletedAt
        // The nullable delete fields need an explicit bindNull, since bindText takes only a
        // non-null string.
        if (_tmpDeletedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDeletedAt)
        }
        val _tmpDeletedBy: String? = entity.deletedBy
        if (_tmpDeletedBy == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDeletedBy)
        }
        statement.bindText(6, entity.id)
      }
    }, object : EntityDeleteOrUpdateAdapter<LookupEntity>() {
      // Rewrites every column of the row whose id matches. Upserting an existing id therefore
      // replaces description, code, category and both delete fields together.
      protected override fun createQuery(): String = "UPDATE `lookup` SET `description` = ?,`code` = ?,`category` = ?,`deletedAt` = ?,`deletedBy` = ?,`id` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LookupEntity) {
        statement.bindText(1, entity.description)
        statement.bindText(2, entity.code)
        statement.bindLong(3, entity.category.toLong())
        val _tmpDeletedAt: String? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDeletedAt)
        }
        val _tmpDeletedBy: String? = entity.deletedBy
        if (_tmpDeletedBy == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDeletedBy)
        }
        statement.bindText(6, entity.id)
        // Parameter 7 feeds the WHERE clause, and parameter 6 sets id to the same value, so the
        // key itself never changes.
        statement.bindText(7, entity.id)
      }
    })
  }

  /**
   * Runs as a write inside a transaction, with isReadOnly false and inTransaction true.
   */
  public override suspend fun upsertLookup(lookup: LookupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLookupEntity.upsert(_connection, lookup)
  }

  /**
   * The whole list goes through one transaction, so a failure on any row rolls back the rows
   * written before it.
   */
  public override suspend fun upsertLookups(lookups: List<LookupEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLookupEntity.upsert(_connection, lookups)
  }

  public override fun getAllForCategory(category: Int): Flow<List<LookupEntity>> {
    // Soft-deleted rows are skipped. TRIM(code, '0') strips leading and trailing zeros, so "000"
    // leaves nothing, has length 0 and is dropped, while "010" trims to "1" and stays. ORDER BY
    // compares code as text, so "10" sorts before "9".
    val _sql: String = "SELECT * FROM lookup WHERE category = ? AND deletedAt IS NULL AND code IS NOT NULL AND LENGTH(TRIM(code, '0')) > 0 ORDER BY code"
    // Any committed write to `lookup`, including the upserts and deletes here, makes the flow
    // rerun this block and emit a new list.
    return createFlow(__db, false, arrayOf("lookup")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, category.toLong())
        // Columns are found by name because SELECT * gives no fixed order; a missing column throws
        // instead of reading the wrong one.
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfDeletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<LookupEntity> = mutableListOf()
        // Each step advances one row. A category with no matches emits an empty list, not null.
        while (_stmt.step()) {
          val _item: LookupEntity
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpCategory: Int
          // Read as a SQLite integer and narrowed back to Int, which mirrors the toLong used when
          // binding.
          _tmpCategory = _stmt.getLong(_columnIndexOfCategory).toInt()
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpDeletedBy: String?
          if (_stmt.isNull(_columnIndexOfDeletedBy)) {
            _tmpDeletedBy = null
          } else {
            _tmpDeletedBy = _stmt.getText(_columnIndexOfDeletedBy)
          }
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          _item = LookupEntity(_tmpDescription,_tmpCode,_tmpCategory,_tmpDeletedAt,_tmpDeletedBy,_tmpId)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a column throws.
        _stmt.close()
      }
    }
  }

  public override fun getFirstNonZeroLookup(category: Int): Flow<LookupEntity?> {
    // Uses the same filter and ordering as getAllForCategory, cut to one row, so it emits the
    // element that would head that list.
    val _sql: String = "SELECT * FROM lookup WHERE category = ? AND deletedAt IS NULL AND code IS NOT NULL AND LENGTH(TRIM(code, '0')) > 0 ORDER BY code LIMIT 1"
    return createFlow(__db, false, arrayOf("lookup")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, category.toLong())
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfDeletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: LookupEntity?
        if (_stmt.step()) {
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpCategory: Int
          _tmpCategory = _stmt.getLong(_columnIndexOfCategory).toInt()
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpDeletedBy: String?
          if (_stmt.isNull(_columnIndexOfDeletedBy)) {
            _tmpDeletedBy = null
          } else {
            _tmpDeletedBy = _stmt.getText(_columnIndexOfDeletedBy)
          }
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          _result = LookupEntity(_tmpDescription,_tmpCode,_tmpCategory,_tmpDeletedAt,_tmpDeletedBy,_tmpId)
        } else {
          // When no row qualifies, the flow emits null as a value.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getById(category: Int, code: String): LookupEntity? {
    // Unlike the category queries, this keeps rows with deletedAt set and all-zero codes. The
    // primary key is id, not category and code, so several rows may match; LIMIT 1 returns
    // whichever row SQLite yields first.
    val _sql: String = "SELECT * FROM lookup WHERE category = ? AND code = ? LIMIT 1"
    // Read-only and outside a transaction. The method is not suspending, so it blocks the calling
    // thread until the read finishes.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, category.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfDeletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: LookupEntity?
        if (_stmt.step()) {
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCode: String
          _tmpCode = _stmt.getText(_columnIndexOfCode)
          val _tmpCategory: Int
          _tmpCategory = _stmt.getLong(_columnIndexOfCategory).toInt()
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpDeletedBy: String?
          if (_stmt.isNull(_columnIndexOfDeletedBy)) {
            _tmpDeletedBy = null
          } else {
            _tmpDeletedBy = _stmt.getText(_columnIndexOfDeletedBy)
          }
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          _result = LookupEntity(_tmpDescription,_tmpCode,_tmpCategory,_tmpDeletedAt,_tmpDeletedBy,_tmpId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLookup(category: Int, code: String): Unit {
    // Removes rows outright rather than setting deletedAt. It removes every row with this category
    // and code, not just one.
    val _sql: String = "DELETE FROM lookup WHERE category = ? AND code = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, category.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, code)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllForCategory(category: Int): Unit {
    // Removes every row of the category, whether soft-deleted or not.
    val _sql: String = "DELETE FROM lookup WHERE category = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, category.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    // Empties the table; there are no parameters to bind before stepping.
    val _sql: String = "DELETE FROM lookup"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column is a String, a nullable String or an Int, and these bind without
     * type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
