/*
 * Defines the Room database that stores clock entries, employees, lookup values, settings and
 * authentication templates, and hands out one DAO per area. Room first calls createOpenDelegate:
 * the delegate builds all tables on a fresh file, sets up change tracking on every open, and
 * checks the on-disk schema against the expected layout after migrations.
 * createInvalidationTracker and clearAllTables work on the same five table names as the DDL, so
 * any table added or renamed must be changed in all of them. DAOs are built lazily from this
 * instance and share its connections.
 */
package com.quavalia.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.quavalia.core.database.clock.ClockDao
import com.quavalia.core.database.clock.ClockDao_Impl
import com.quavalia.core.database.employee.EmployeeDao
import com.quavalia.core.database.employee.EmployeeDao_Impl
import com.quavalia.core.database.employee_auth.AuthenticationTemplateDao
import com.quavalia.core.database.employee_auth.AuthenticationTemplateDao_Impl
import com.quavalia.core.database.employee_clock.EmployeeClockDao
import com.quavalia.core.database.employee_clock.EmployeeClockDao_Impl
import com.quavalia.core.database.lookup.LookupDao
import com.quavalia.core.database.lookup.LookupDao_Impl
import com.quavalia.core.database.setting.SettingDao
import com.quavalia.core.database.setting.SettingDao_Impl

import kotlin.reflect.KClass

@Suppress("ClassName", "UNCHECKED_CAST", "LocalVariableName")
public class RemoteClockingDatabase_Impl : RemoteClockingDatabase() {
  /**
   * Built on first access and then cached. Kotlin's default lazy is synchronized, so every thread
   * gets the same ClockDao_Impl.
   */
  private val _clockDao: Lazy<ClockDao> = lazy {
    ClockDao_Impl(this)
  }

  private val _employeeDao: Lazy<EmployeeDao> = lazy {
    EmployeeDao_Impl(this)
  }

  private val _lookupDao: Lazy<LookupDao> = lazy {
    LookupDao_Impl(this)
  }

  private val _settingDao: Lazy<SettingDao> = lazy {
    SettingDao_Impl(this)
  }

  private val _authenticationTemplateDao: Lazy<AuthenticationTemplateDao> = lazy {
    AuthenticationTemplateDao_Impl(this)
  }

  /**
   * Unlike the other DAOs, no table here belongs to EmployeeClockDao. Its implementation only
   * receives this database, like the others.
   */
  private val _employeeClockDao: Lazy<EmployeeClockDao> = lazy {
    EmployeeClockDao_Impl(this)
  }

  /**
   * Room calls this to get the object that creates, validates and migrates the schema. Its DDL in
   * createAllTables and its expectations in onValidateSchema must describe exactly the same
   * tables, or every open fails validation.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The first hash must match the value
    // createAllTables writes into room_master_table; Room compares the stored hash with it to
    // detect a schema that differs from this code.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11, "08976d781202c0eee765d4f7b5f3bb53", "42507ee42af8eaa7eb2c997fdd90917d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // With AUTOINCREMENT, a deleted id is never handed out again, so ids only grow. Columns
        // declared without NOT NULL are the ones onValidateSchema marks as nullable (false).
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clock` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isLocal` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL, `serverId` TEXT, `employeeId` TEXT NOT NULL, `timeId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `direction` TEXT NOT NULL, `lookup1` TEXT NOT NULL, `lookup2` TEXT NOT NULL, `lookup3` TEXT NOT NULL, `quantity` REAL NOT NULL, `clockRawInboxId` TEXT, `localDate` TEXT, `coordinates` TEXT, `originalDirection` TEXT, `stateChangedAt` INTEGER, `editRefusalReason` TEXT)")
        // This is the only unique constraint on clock. A second row with the same timeId and
        // timestamp breaks it, and the insert's conflict clause decides whether it is rejected,
        // replaced or ignored.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_clock_timeId_timestamp` ON `clock` (`timeId`, `timestamp`)")
        // Several indices share leading columns. Each one listed here must appear with the same
        // name, columns and uniqueness in the index set built in onValidateSchema, or validation
        // reports a mismatch even on a fresh install.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clock_isSynced` ON `clock` (`isSynced`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clock_timestamp` ON `clock` (`timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clock_isSynced_timestamp` ON `clock` (`isSynced`, `timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clock_employeeId_timestamp` ON `clock` (`employeeId`, `timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clock_employeeId_mode_timestamp` ON `clock` (`employeeId`, `mode`, `timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clock_employeeId_direction_timestamp` ON `clock` (`employeeId`, `direction`, `timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clock_mode_isLocal_timestamp` ON `clock` (`mode`, `isLocal`, `timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clock_employeeId_mode_isLocal_timestamp` ON `clock` (`employeeId`, `mode`, `isLocal`, `timestamp`)")
        // Unlike clock, employee uses a TEXT primary key, so ids come from the caller and are not
        // assigned by SQLite.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `employee` (`isActive` INTEGER NOT NULL, `isAllowed` INTEGER NOT NULL, `employeeNumber` INTEGER NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `timeId` TEXT NOT NULL, `employeeGroupId` TEXT NOT NULL, `timeGroupId` TEXT NOT NULL, `jobDescriptionId` TEXT NOT NULL, `id` TEXT NOT NULL, `rev` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Lookup also uses a caller-supplied TEXT id. Its deletedAt and deletedBy columns are
        // nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lookup` (`description` TEXT NOT NULL, `code` TEXT NOT NULL, `category` INTEGER NOT NULL, `deletedAt` TEXT, `deletedBy` TEXT, `id` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`id` TEXT NOT NULL, `value` TEXT NOT NULL, `type` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // templateData and rawImageData are NOT NULL BLOBs, so an insert needs both byte arrays,
        // even if they are empty.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `authentication_templates` (`employeeId` TEXT NOT NULL, `templateType` INTEGER NOT NULL, `templateData` BLOB NOT NULL, `rawImageData` BLOB NOT NULL, `isLocal` INTEGER NOT NULL, `serverId` TEXT, `lastModified` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        // Room reads this table on later opens to compare the stored identity hash with the
        // delegate's.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps one row at a fixed id, so running this again overwrites the hash
        // instead of adding a row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '08976d781202c0eee765d4f7b5f3bb53')")
      }

      // Drops only the five entity tables. Their indices go with them in SQLite, and
      // room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `clock`")
        connection.execSQL("DROP TABLE IF EXISTS `employee`")
        connection.execSQL("DROP TABLE IF EXISTS `lookup`")
        connection.execSQL("DROP TABLE IF EXISTS `settings`")
        connection.execSQL("DROP TABLE IF EXISTS `authentication_templates`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up Room's invalidation tracking on each opened connection. The observers of the
      // tracker built in createInvalidationTracker depend on it.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations and removes FTS sync triggers. No FTS tables are declared here,
      // which is why the shadow-table map in createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks tables in a fixed order (clock, employee, lookup, settings,
      // authentication_templates) and returns at the first mismatch. For example, if a migration
      // never added editRefusalReason to clock, read returns a column map without it, equals
      // fails, and the result is false with both layouts in the message. Later tables are then not
      // checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsClock: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Each Column takes the name, type affinity, the NOT NULL flag, the position in the
        // primary key (1 for the single key column, 0 for all others), and a default of null.
        _columnsClock.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("isLocal", TableInfo.Column("isLocal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("isSynced", TableInfo.Column("isSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("employeeId", TableInfo.Column("employeeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("timeId", TableInfo.Column("timeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("mode", TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("lookup1", TableInfo.Column("lookup1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("lookup2", TableInfo.Column("lookup2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("lookup3", TableInfo.Column("lookup3", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("clockRawInboxId", TableInfo.Column("clockRawInboxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("localDate", TableInfo.Column("localDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("coordinates", TableInfo.Column("coordinates", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("originalDirection", TableInfo.Column("originalDirection", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("stateChangedAt", TableInfo.Column("stateChangedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClock.put("editRefusalReason", TableInfo.Column("editRefusalReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The set stays empty because no table declares foreign keys. clearAllTables relies on
        // this when it passes false.
        val _foreignKeysClock: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClock: MutableSet<TableInfo.Index> = mutableSetOf()
        // true marks the unique index. Names, column order and ASC orders must match the CREATE
        // INDEX statements exactly for TableInfo equality to hold.
        _indicesClock.add(TableInfo.Index("index_clock_timeId_timestamp", true, listOf("timeId", "timestamp"), listOf("ASC", "ASC")))
        _indicesClock.add(TableInfo.Index("index_clock_isSynced", false, listOf("isSynced"), listOf("ASC")))
        _indicesClock.add(TableInfo.Index("index_clock_timestamp", false, listOf("timestamp"), listOf("ASC")))
        _indicesClock.add(TableInfo.Index("index_clock_isSynced_timestamp", false, listOf("isSynced", "timestamp"), listOf("ASC", "ASC")))
        _indicesClock.add(TableInfo.Index("index_clock_employeeId_timestamp", false, listOf("employeeId", "timestamp"), listOf("ASC", "ASC")))
        _indicesClock.add(TableInfo.Index("index_clock_employeeId_mode_timestamp", false, listOf("employeeId", "mode", "timestamp"), listOf("ASC", "ASC", "ASC")))
        _indicesClock.add(TableInfo.Index("index_clock_employeeId_direction_timestamp", false, listOf("employeeId", "direction", "timestamp"), listOf("ASC", "ASC", "ASC")))
        _indicesClock.add(TableInfo.Index("index_clock_mode_isLocal_timestamp", false, listOf("mode", "isLocal", "timestamp"), listOf("ASC", "ASC", "ASC")))
        _indicesClock.add(TableInfo.Index("index_clock_employeeId_mode_isLocal_timestamp", false, listOf("employeeId", "mode", "isLocal", "timestamp"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoClock: TableInfo = TableInfo("clock", _columnsClock, _foreignKeysClock, _indicesClock)
        // Reads the actual columns, foreign keys and indices of clock from the connection, so what
        // is compared is what a migration left behind.
        val _existingClock: TableInfo = read(connection, "clock")
        // The message names the table and entity class and prints both layouts, so the missing or
        // changed column can be found by comparing Expected with Found.
        if (!_infoClock.equals(_existingClock)) {
          return RoomOpenDelegate.ValidationResult(false, "clock(com.quavalia.core.database.clock.ClockEntity).\n" +
                  " Expected:\n" + _infoClock + "\n" +
                  " Found:\n" + _existingClock)
        }
        // Columns are keyed by name, so the order here does not need to follow the CREATE TABLE
        // order. id is the primary key even though it is declared near the end.
        val _columnsEmployee: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEmployee.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("isAllowed", TableInfo.Column("isAllowed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("employeeNumber", TableInfo.Column("employeeNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("firstName", TableInfo.Column("firstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("lastName", TableInfo.Column("lastName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("timeId", TableInfo.Column("timeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("employeeGroupId", TableInfo.Column("employeeGroupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("timeGroupId", TableInfo.Column("timeGroupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("jobDescriptionId", TableInfo.Column("jobDescriptionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployee.put("rev", TableInfo.Column("rev", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEmployee: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // No indices are expected on employee, so an index added by hand or by a migration without
        // changing this set fails validation.
        val _indicesEmployee: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEmployee: TableInfo = TableInfo("employee", _columnsEmployee, _foreignKeysEmployee, _indicesEmployee)
        val _existingEmployee: TableInfo = read(connection, "employee")
        if (!_infoEmployee.equals(_existingEmployee)) {
          return RoomOpenDelegate.ValidationResult(false, "employee(com.quavalia.core.database.employee.EmployeeEntity).\n" +
                  " Expected:\n" + _infoEmployee + "\n" +
                  " Found:\n" + _existingEmployee)
        }
        val _columnsLookup: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLookup.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookup.put("code", TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookup.put("category", TableInfo.Column("category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookup.put("deletedAt", TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookup.put("deletedBy", TableInfo.Column("deletedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookup.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLookup: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLookup: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLookup: TableInfo = TableInfo("lookup", _columnsLookup, _foreignKeysLookup, _indicesLookup)
        val _existingLookup: TableInfo = read(connection, "lookup")
        if (!_infoLookup.equals(_existingLookup)) {
          return RoomOpenDelegate.ValidationResult(false, "lookup(com.quavalia.core.database.lookup.LookupEntity).\n" +
                  " Expected:\n" + _infoLookup + "\n" +
                  " Found:\n" + _existingLookup)
        }
        // The settings table is stored as `settings`. The names passed to read, the tracker and
        // performClear must use that same spelling.
        val _columnsSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSettings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSettings: TableInfo = TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings)
        val _existingSettings: TableInfo = read(connection, "settings")
        if (!_infoSettings.equals(_existingSettings)) {
          return RoomOpenDelegate.ValidationResult(false, "settings(com.quavalia.core.database.setting.SettingEntity).\n" +
                  " Expected:\n" + _infoSettings + "\n" +
                  " Found:\n" + _existingSettings)
        }
        val _columnsAuthenticationTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAuthenticationTemplates.put("employeeId", TableInfo.Column("employeeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthenticationTemplates.put("templateType", TableInfo.Column("templateType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthenticationTemplates.put("templateData", TableInfo.Column("templateData", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthenticationTemplates.put("rawImageData", TableInfo.Column("rawImageData", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthenticationTemplates.put("isLocal", TableInfo.Column("isLocal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthenticationTemplates.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthenticationTemplates.put("lastModified", TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthenticationTemplates.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Primary key position 1 together with INTEGER matches the AUTOINCREMENT id in the CREATE
        // TABLE for authentication_templates.
        _columnsAuthenticationTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuthenticationTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuthenticationTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAuthenticationTemplates: TableInfo = TableInfo("authentication_templates", _columnsAuthenticationTemplates, _foreignKeysAuthenticationTemplates,
            _indicesAuthenticationTemplates)
        val _existingAuthenticationTemplates: TableInfo = read(connection, "authentication_templates")
        if (!_infoAuthenticationTemplates.equals(_existingAuthenticationTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, "authentication_templates(com.quavalia.core.database.employee_auth.AuthenticationTemplateEntity).\n" +
                  " Expected:\n" + _infoAuthenticationTemplates + "\n" +
                  " Found:\n" + _existingAuthenticationTemplates)
        }
        // Only reached after all five tables match. A null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Registers the five tables so that observers of queries reading them are notified after writes.
   * No view or FTS shadow mappings exist, so both maps stay empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Names listed here must match the real table names. A table left out would not trigger
    // invalidation, so queries that observe it would not update.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "clock", "employee", "lookup", "settings", "authentication_templates")
  }

  /**
   * Deletes the rows of the five tables but keeps their schema and room_master_table.
   */
  public override fun clearAllTables() {
    // false tells performClear that no foreign keys need handling, which fits the empty foreign
    // key sets checked in onValidateSchema.
    super.performClear(false, "clock", "employee", "lookup", "settings", "authentication_templates")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * that they were supplied when the database was built. A DAO with no converters maps to an empty
   * list.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ClockDao::class, ClockDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EmployeeDao::class, EmployeeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LookupDao::class, LookupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SettingDao::class, SettingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AuthenticationTemplateDao::class, AuthenticationTemplateDao_Impl.requiredConverters)
    _typeConvertersMap.put(EmployeeClockDao::class, EmployeeClockDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared. The set is returned empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no auto migrations. Reaching version 11 from an older file therefore depends on
   * Migration objects supplied when the database is built, or on the builder's fallback settings.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each getter returns the one cached instance from its Lazy field, so repeated calls do not
   * build a new DAO.
   */
  public override val clockDao: ClockDao
    get() = _clockDao.value

  public override val employeeDao: EmployeeDao
    get() = _employeeDao.value

  public override val lookupDao: LookupDao
    get() = _lookupDao.value

  public override val settingDao: SettingDao
    get() = _settingDao.value

  public override val authenticationTemplateDao: AuthenticationTemplateDao
    get() = _authenticationTemplateDao.value

  /**
   * Like the other getters, it returns the single lazily built EmployeeClockDao_Impl created with
   * this database.
   */
  public override val employeeClockDao: EmployeeClockDao
    get() = _employeeClockDao.value
}
