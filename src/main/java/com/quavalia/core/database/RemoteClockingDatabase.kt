/*
 * Defines the app's Room database of five entity tables at schema version 11, exposes six DAOs,
 * and builds one shared instance on first request. getInstance moves to the IO dispatcher and
 * reads the volatile INSTANCE field. Only when that field is null does it lock on the companion,
 * check again and build the database with the full migration chain, so an older file on disk is
 * upgraded step by step to version 11 rather than rebuilt.
 */
package com.quavalia.core.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.quavalia.core.database.clock.ClockDao
import com.quavalia.core.database.clock.ClockEntity
import com.quavalia.core.database.employee.EmployeeDao
import com.quavalia.core.database.employee.EmployeeEntity
import com.quavalia.core.database.employee_auth.AuthenticationTemplateDao
import com.quavalia.core.database.employee_auth.AuthenticationTemplateEntity
import com.quavalia.core.database.employee_clock.EmployeeClockDao
import com.quavalia.core.database.lookup.LookupDao
import com.quavalia.core.database.lookup.LookupEntity
import com.quavalia.core.database.migrations.MIGRATION_10_11
import com.quavalia.core.database.migrations.MIGRATION_1_2
import com.quavalia.core.database.migrations.MIGRATION_2_3
import com.quavalia.core.database.migrations.MIGRATION_3_4
import com.quavalia.core.database.migrations.MIGRATION_4_5
import com.quavalia.core.database.migrations.MIGRATION_5_6
import com.quavalia.core.database.migrations.MIGRATION_6_7
import com.quavalia.core.database.migrations.MIGRATION_7_8
import com.quavalia.core.database.migrations.MIGRATION_8_9
import com.quavalia.core.database.migrations.MIGRATION_9_10
import com.quavalia.core.database.setting.SettingDao
import com.quavalia.core.database.setting.SettingEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Raising version needs a matching migration added to the builder below; otherwise Room throws
 * when it opens an older file.
 */
@Database(
    entities = [
        ClockEntity::class,
        EmployeeEntity::class,
        LookupEntity::class,
        SettingEntity::class,
        AuthenticationTemplateEntity::class,],
    version = 11, exportSchema = true
)
abstract class RemoteClockingDatabase : RoomDatabase() {
    abstract val employeeDao: EmployeeDao
    abstract val clockDao: ClockDao
    abstract val lookupDao: LookupDao
    abstract val settingDao: SettingDao
    abstract val authenticationTemplateDao: AuthenticationTemplateDao
    abstract val employeeClockDao: EmployeeClockDao

    companion object {
        /**
         * Volatile makes a write by one thread visible to threads that read the field without
         * taking the lock.
         */
        @Volatile
        private var INSTANCE: RemoteClockingDatabase? = null

        suspend fun getInstance(context: Context): RemoteClockingDatabase =
            withContext(Dispatchers.IO) {
                // The field is read once into a local, so later checks do not re-read a value
                // another thread may change.
                var instance: RemoteClockingDatabase? = INSTANCE
                if (instance == null) {
                    // Coroutines that pass the null check together queue here, and the INSTANCE
                    // check inside lets only the first one build.
                    synchronized(RemoteClockingDatabase) {
                        // This logs whenever the outer check saw null, even if another thread
                        // finishes building before this one gets the lock.
                        Timber.d("Creating database")
                        // Room chains the one-step migrations, so a version 3 file runs 3_4 up to
                        // 10_11 in order.
                        instance = INSTANCE ?: Room.databaseBuilder(
                            context,
                            RemoteClockingDatabase::class.java,
                            "remote-clocking.db"
                        )
                            .addMigrations(MIGRATION_1_2)
                            .addMigrations(MIGRATION_2_3)
                            .addMigrations(MIGRATION_3_4)
                            .addMigrations(MIGRATION_4_5)
                            .addMigrations(MIGRATION_5_6)
                            .addMigrations(MIGRATION_6_7)
                            .addMigrations(MIGRATION_7_8)
                            .addMigrations(MIGRATION_8_9)
                            .addMigrations(MIGRATION_9_10)
                            .addMigrations(MIGRATION_10_11)
                            .build()
                        INSTANCE = instance
                    }
                }
                // The value is non-null here because it was either read non-null or set inside the
                // lock.
                instance!!
            }
    }
}
