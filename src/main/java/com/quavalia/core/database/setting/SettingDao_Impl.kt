/*
 * Implements SettingDao against the settings table with hand-bound SQLite statements. Writes run
 * through performSuspending on a writable connection inside a transaction, one-shot reads use a
 * read-only connection without one, and the two Flow reads use createFlow, which reruns their
 * query whenever the settings table changes. Every query prepares a statement, binds arguments by
 * 1-based index, resolves column indexes by name, maps each row to a SettingEntity and closes the
 * statement in finally. Both upsert methods share one adapter built in init.
 */
package com.quavalia.core.database.setting

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL", "DEPRECATION"])
public class SettingDao_Impl(
  __db: RoomDatabase,
) : SettingDao {
  private val __db: RoomDatabase

  /**
   * Tries the INSERT first; when it hits a primary-key conflict it runs the UPDATE instead, so
   * saving id "theme" twice leaves one row holding the second value and type.
   */
  private val __upsertAdapterOfSettingEntity: EntityUpsertAdapter<SettingEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfSettingEntity = EntityUpsertAdapter<SettingEntity>(object : EntityInsertAdapter<SettingEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `settings` (`id`,`value`,`type`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SettingEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.value)
        // type is stored as an INTEGER through bindLong; the read paths narrow it back with
        // toInt().
        statement.bindLong(3, entity.type.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<SettingEntity>() {
      protected override fun createQuery(): String = "UPDATE `settings` SET `id` = ?,`value` = ?,`type` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SettingEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.value)
        statement.bindLong(3, entity.type.toLong())
        // The fourth argument is the WHERE key; it equals the SET id, so the key never changes.
        statement.bindText(4, entity.id)
      }
    })
  }

  /**
   * Arguments false, true: a writable connection inside a transaction, so a failed write rolls
   * back.
   */
  public override suspend fun upsertSetting(setting: SettingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSettingEntity.upsert(_connection, setting)
  }

  /**
   * The whole list is upserted in that one transaction, so an exception on any entity rolls back
   * the rows already written; an empty list writes nothing.
   */
  public override suspend fun upsertSettings(settings: List<SettingEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSettingEntity.upsert(_connection, settings)
  }

  public override fun getAllSettingsAsFlow(): Flow<List<SettingEntity>> {
    val _sql: String = "SELECT * FROM settings ORDER BY id"
    // inTransaction is false and the watched table is "settings": the query reruns and emits a
    // fresh sorted list after each write to that table.
    return createFlow(__db, false, arrayOf("settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per run; a missing column throws instead of
        // reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<SettingEntity> = mutableListOf()
        // step() advances one row and returns false past the last, so an empty table yields an
        // empty list.
        while (_stmt.step()) {
          val _item: SettingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          _item = SettingEntity(_tmpId,_tmpValue,_tmpType)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getSetting(id: String): SettingEntity? {
    val _sql: String = "SELECT * FROM settings WHERE id = ?"
    // Arguments true, false: a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: SettingEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          _result = SettingEntity(_tmpId,_tmpValue,_tmpType)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllSettings(): List<SettingEntity> {
    val _sql: String = "SELECT * FROM settings"
    // No ORDER BY here, so row order is whatever SQLite returns, unlike getAllSettingsAsFlow.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<SettingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SettingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          _item = SettingEntity(_tmpId,_tmpValue,_tmpType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getSettingFlow(id: String): Flow<SettingEntity?> {
    val _sql: String = "SELECT * FROM settings WHERE id = ?"
    // Emits null while the id is absent and re-emits after any write to the settings table,
    // including writes to other ids.
    return createFlow(__db, false, arrayOf("settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: SettingEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          _result = SettingEntity(_tmpId,_tmpValue,_tmpType)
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
   * Deleting an id that is not present changes no rows and raises no error.
   */
  public override suspend fun deleteSetting(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM settings WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteAllSettings(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM settings"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column maps straight to String or Int, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
