/*
 * Imports employee and lookup data from two comma-separated files in a user-chosen document folder
 * into local storage. importData finds both files, then hands each one that exists to its own
 * parser. Each parser reads every line, splits and trims the columns, and builds domain objects.
 * It then deletes all existing records of that kind and upserts the new list, so an import
 * replaces the stored data. The lookup parser also writes three description settings.
 */
package com.quavalia.feature.data_management.data

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.feature.data_management.domain.ImportDataUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class ImportDataUseCaseImpl(
	private val localEmployeeDataSource: LocalEmployeeDataSource,
	private val localLookupDataSource: LocalLookupDataSource,
	private val settingRepository: SettingRepository
): ImportDataUseCase {
	/**
	 * Keys are compared exactly against the trimmed first column of a lookups line; there is no
	 * key for Lookup3 entries.
	 */
	companion object {
		const val LOOKUP1_DESCRIPTION_KEY: String = "Lookup1Description"
		const val LOOKUP1_ENTRY_KEY: String = "Lookup1Entry"
		const val LOOKUP2_DESCRIPTION_KEY: String = "Lookup2Description"
		const val LOOKUP2_ENTRY_KEY: String = "Lookup2Entry"
		const val LOOKUP3_DESCRIPTION_KEY: String = "Lookup3Description"
	}

	private suspend fun importEmployees(context: Context, file: DocumentFile) {
		Timber.d("Importing employees from $file")
		withContext(Dispatchers.IO) {
			// Parse employees
			val lines = readAllLines(context, file)
			// An unreadable file (null) stops the import and leaves existing employees untouched.
			if (lines == null) return@withContext
			val employees = mutableListOf<Employee>()
			for (line in lines) {
				// Each line needs at least nine columns, or indexing below throws.
				val columns = line.split(',').map { it.trim() }
				// 0 - System Id
				// 1 - Employee Number
				// 2 - First Name
				// 3 - Last Name
				// 4 - Time Id
				// 5 - (not used)
				// 6 - Employee Group Id
				// 7 - Time Group Id
				// 8 - Job Description Id

				val employeeId = "${columns[0]}-${columns[1]}"
				// A non-numeric employee number makes toInt throw and aborts the whole import
				// before anything is deleted.
				val machineNumber = columns[1].toInt()
				val employee = Employee(
					id = employeeId,
					rev = "0",
					isActive = true,
					isAllowed = true,
					employeeNumber = machineNumber,
					timeId = columns[4],
					firstName = columns[2],
					lastName = columns[3],
					employeeGroupId = columns[6],
					timeGroupId = columns[7],
					jobDescriptionId = columns[8],
				)
				employees.add(employee)
			}

			// Clear existing employees and upsert new ones
			localEmployeeDataSource.deleteAll()
			// Deleting runs only after every line has parsed, so a bad line leaves the old
			// employees in place.
			localEmployeeDataSource.upsertEmployees(employees)
		}
	}

	private suspend fun importLookups(context: Context, file: DocumentFile) {
		Timber.d("Importing lookups from $file")
		withContext(Dispatchers.IO) {
			// Parse lookups
			val lines = readAllLines(context, file)
			if (lines == null) return@withContext
			val lookups = mutableListOf<Lookup>()
			// Each description starts from the stored setting, so it is kept unchanged when the
			// file has no description line for it.
			var lookup1Description = settingRepository.getSetting(SettingId.Lookup1Description).value
			var lookup2Description = settingRepository.getSetting(SettingId.Lookup2Description).value
			var lookup3Description = settingRepository.getSetting(SettingId.Lookup3Description).value
			for (line in lines) {
				val columns = line.split(',').map { it.trim() }
				// 0 - Lookup1(2, 3)Description or Lookup1(2, 3)Entry
				// 1 - (not used)
				// 2 - Code (or the description on description lines)
				// 3 - Description
				val key = columns[0]
				if (key == LOOKUP1_DESCRIPTION_KEY) {
					// If several description lines share a key, the last one wins.
					lookup1Description = columns[2]
					continue
				}
				else if (key == LOOKUP2_DESCRIPTION_KEY) {
					lookup2Description = columns[2]
					continue
				}
				else if (key == LOOKUP3_DESCRIPTION_KEY) {
					lookup3Description = columns[2]
					continue
				}

				// Any key that is neither entry key, including Lookup3Entry, falls into Lookup3.
				val lookupCategory = if (key == LOOKUP1_ENTRY_KEY) {
					LookupCategory.Lookup1
				}
				else if (key == LOOKUP2_ENTRY_KEY) {
					LookupCategory.Lookup2
				}
				else {
					LookupCategory.Lookup3
				}

				val code = columns[2]
				val description = columns[3]
				// For the line "Lookup2Entry, x, A1, Apples" the category is Lookup2, the code is
				// A1 and the id joins the category's string form and the code with a dash.
				val lookupId = "$lookupCategory-$code"
				val entry = Lookup(
					description = description,
					code = code,
					category = lookupCategory,
					id = lookupId,
					null,
					null,
				)

				lookups.add(entry)
			}

			// Upsert descriptions
			settingRepository.upsertSetting(Setting(
				id = SettingId.Lookup1Description,
				value = lookup1Description,
				type = SettingType.String,
			))
			// Upsert descriptions
			settingRepository.upsertSetting(Setting(
				id = SettingId.Lookup2Description,
				value = lookup2Description,
				type = SettingType.String,
			))
			// Upsert descriptions
			settingRepository.upsertSetting(Setting(
				id = SettingId.Lookup3Description,
				value = lookup3Description,
				type = SettingType.String,
			))

			// Clear existing lookups and insert new ones
			localLookupDataSource.deleteAll()
			// The settings above are written before the old lookups are deleted, so they stay
			// updated even if the replacement below fails.
			localLookupDataSource.upsertLookups(lookups)
		}
	}

	override suspend fun importData(context: Any?, uri: String): Boolean {
		// The caller must pass an Android Context; any other value makes the cast throw.
		val androidContext = context as Context
		val folderUri = Uri.parse(uri)
		val employeesFile: DocumentFile? = getFileFromUri(androidContext, folderUri, "RemoteClockingEmployees.dat")
		val lookupsFile: DocumentFile? = getFileFromUri(androidContext, folderUri, "RemoteClockingPieceworkLookups.dat")
		// The result is false only when neither file exists; one file is enough to return true.
		if (employeesFile == null && lookupsFile == null) {
			Timber.w("No data files found in $uri")
			return false
		}
		if (employeesFile != null) {
			// Employees are imported before lookups, and each import replaces only its own kind of
			// data.
			importEmployees(androidContext, employeesFile)
		}
		if (lookupsFile != null) {
			importLookups(androidContext, lookupsFile)
		}
		return true
	}
}
