/*
 * Keeps device session state in one SharedPreferences instance, serving four storage interfaces
 * from a single key space. Every public call switches to Dispatchers.IO and writes with commit, so
 * a setter's write is finished by the time its suspend call returns. Credentials and configuration
 * are stored as JSON of their DTO forms, mapped through toDto and fromDto. Tokens, expiries,
 * account name, device type, sync cursors, backend kind and base URL are stored as plain strings.
 * A null argument to a nullable setter removes that key, and clearAll wipes every key at once.
 */
package com.quavalia.core.data.auth

import android.content.SharedPreferences
import com.quavalia.core.data.mappers.fromDto
import com.quavalia.core.data.mappers.toDto
import com.quavalia.core.data.models.DeviceConfigurationDto
import com.quavalia.core.data.models.DeviceCredentialsDto
import com.quavalia.core.domain.DdSyncCursorStorage
import com.quavalia.core.domain.DdTokenStorage
import com.quavalia.core.domain.ProvisioningStore
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.device.DeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * All four interfaces read and write the same preferences instance, so the companion keys, the two
 * literal keys and the cursor prefix must stay distinct from one another.
 */
class EncryptedSessionStorage(
    private val sharedPreferences: SharedPreferences,
) : SessionStorage, DdTokenStorage, DdSyncCursorStorage, ProvisioningStore {

    /**
     * Returns null when the key is absent; a stored string that does not match the DTO shape makes
     * decodeFromString throw, and that exception reaches the caller.
     */
    override suspend fun getCredentials(): DeviceCredentials? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(KEY_CREDENTIALS, null)?.let { json ->
            Json.decodeFromString(DeviceCredentialsDto.serializer(), json).fromDto()
        }
    }

    /**
     * commit writes synchronously, which is why this runs on Dispatchers.IO; passing null removes
     * the key, so a later getCredentials returns null.
     */
    override suspend fun setCredentials(credentials: DeviceCredentials?): Unit = withContext(Dispatchers.IO) {
        if (credentials == null) {
            sharedPreferences.edit().remove(KEY_CREDENTIALS).commit()
        } else {
            val json = Json.encodeToString(DeviceCredentialsDto.serializer(), credentials.toDto())
            sharedPreferences.edit().putString(KEY_CREDENTIALS, json).commit()
        }
    }

    /**
     * Same pattern as getCredentials: null when absent, an exception when the stored JSON does not
     * decode as a configuration DTO.
     */
    override suspend fun getConfiguration(): DeviceConfiguration? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(KEY_CONFIGURATION, null)?.let { json ->
            Json.decodeFromString(DeviceConfigurationDto.serializer(), json).fromDto()
        }
    }

    override suspend fun setConfiguration(configuration: DeviceConfiguration?): Unit = withContext(Dispatchers.IO) {
        if (configuration == null) {
            sharedPreferences.edit().remove(KEY_CONFIGURATION).commit()
        } else {
            val json = Json.encodeToString(DeviceConfigurationDto.serializer(), configuration.toDto())
            sharedPreferences.edit().putString(KEY_CONFIGURATION, json).commit()
        }
    }

    override suspend fun getSessionToken(): String? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(KEY_SESSION_TOKEN, null)
    }

    /**
     * A null token removes the stored value rather than writing an empty string.
     */
    override suspend fun setSessionToken(token: String?): Unit = withContext(Dispatchers.IO) {
        if (token == null) {
            sharedPreferences.edit().remove(KEY_SESSION_TOKEN).commit()
        } else {
            sharedPreferences.edit().putString(KEY_SESSION_TOKEN, token).commit()
        }
    }

    /**
     * orEmpty turns a missing key into "", so callers cannot tell an unset name from one stored as
     * empty.
     */
    override suspend fun getAccountName(): String = withContext(Dispatchers.IO) {
        sharedPreferences.getString(KEY_ACCOUNT_NAME, null).orEmpty()
    }

    override suspend fun setAccountName(accountName: String?): Unit = withContext(Dispatchers.IO) {
        if (accountName == null) {
            sharedPreferences.edit().remove(KEY_ACCOUNT_NAME).commit()
        } else {
            sharedPreferences.edit().putString(KEY_ACCOUNT_NAME, accountName).commit()
        }
    }

    /**
     * A null device type maps to a null value, and putString with null removes the key, so
     * getDeviceType then falls back to Managed.
     */
    override suspend fun setDeviceType(deviceType: DeviceType?) {
        withContext(Dispatchers.IO) {
            val deviceTypeValue = when (deviceType) {
                DeviceType.Standalone -> DEVICE_TYPE_STANDALONE
                DeviceType.Managed -> DEVICE_TYPE_MANAGED
                DeviceType.Unmanaged -> DEVICE_TYPE_UNMANAGED
                null -> null
            }
            sharedPreferences.edit().putString(KEY_DEVICE_TYPE, deviceTypeValue).commit()
        }
    }

    // Defaults to Managed when no device type has been written or the stored value is unknown.
    override suspend fun getDeviceType(): DeviceType =
        when (withContext(Dispatchers.IO) { sharedPreferences.getString(KEY_DEVICE_TYPE, DEVICE_TYPE_MANAGED) }) {
            DEVICE_TYPE_UNMANAGED -> DeviceType.Unmanaged
            DEVICE_TYPE_STANDALONE -> DeviceType.Standalone
            DEVICE_TYPE_MANAGED -> DeviceType.Managed
            else -> DeviceType.Managed
        }

    override suspend fun getAccessToken(): String? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(KEY_ACCESS_TOKEN, null)
    }

    /**
     * The expression body returns whatever putOrRemove returns, which is Unit.
     */
    override suspend fun setAccessToken(token: String?) = withContext(Dispatchers.IO) {
        putOrRemove(KEY_ACCESS_TOKEN, token)
    }

    override suspend fun getRefreshToken(): String? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(KEY_REFRESH_TOKEN, null)
    }

    override suspend fun setRefreshToken(token: String?) = withContext(Dispatchers.IO) {
        putOrRemove(KEY_REFRESH_TOKEN, token)
    }

    override suspend fun getAccessTokenExpiry(): String? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(KEY_ACCESS_TOKEN_EXPIRY, null)
    }

    override suspend fun setAccessTokenExpiry(value: String?) = withContext(Dispatchers.IO) {
        putOrRemove(KEY_ACCESS_TOKEN_EXPIRY, value)
    }

    override suspend fun getRefreshTokenExpiry(): String? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(KEY_REFRESH_TOKEN_EXPIRY, null)
    }

    override suspend fun setRefreshTokenExpiry(value: String?) = withContext(Dispatchers.IO) {
        putOrRemove(KEY_REFRESH_TOKEN_EXPIRY, value)
    }

    /**
     * Runs on the caller's thread; every caller here wraps it in withContext(Dispatchers.IO)
     * because commit blocks until the write finishes.
     */
    private fun putOrRemove(key: String, value: String?) {
        if (value == null) {
            sharedPreferences.edit().remove(key).commit()
        } else {
            sharedPreferences.edit().putString(key, value).commit()
        }
    }

    /**
     * Cursor keys are namespaced with a prefix, so cursors for different keys never overwrite each
     * other or the companion keys.
     */
    override suspend fun getSyncCursor(key: String): String? = withContext(Dispatchers.IO) {
        sharedPreferences.getString(cursorPrefKey(key), null)
    }

    /**
     * The value is non-null, so a cursor can be overwritten here but is removed only by clearAll.
     */
    override suspend fun setSyncCursor(key: String, value: String) {
        withContext(Dispatchers.IO) {
            sharedPreferences.edit().putString(cursorPrefKey(key), value).commit()
        }
    }

    /**
     * Stores the enum's name string under a literal key that is not among the companion constants.
     */
    override suspend fun setBackendKind(kind: BackendKind) {
        withContext(Dispatchers.IO) {
            sharedPreferences.edit().putString("KEY_BACKEND_KIND", kind.name).commit()
        }
    }

    override suspend fun setBaseUrl(baseUrl: String) {
        withContext(Dispatchers.IO) {
            sharedPreferences.edit().putString("KEY_BASE_URL", baseUrl).commit()
        }
    }

    /**
     * Removes every key, including cursors, backend kind and base URL; afterwards getDeviceType
     * returns Managed and getAccountName returns "".
     */
    override suspend fun clearAll() {
        withContext(Dispatchers.IO) {
            sharedPreferences.edit().clear().commit()
        }
    }

    /**
     * For example, the key "orders" is stored as "KEY_DD_CURSOR_orders".
     */
    private fun cursorPrefKey(key: String) = "KEY_DD_CURSOR_$key"

    /**
     * The device type strings are the persisted format. Changing one makes values already on disk
     * fall through to Managed in getDeviceType.
     */
    companion object {
        private const val KEY_CREDENTIALS = "KEY_CREDENTIALS"
        private const val KEY_CONFIGURATION = "KEY_CONFIGURATION"
        private const val KEY_SESSION_TOKEN = "KEY_SESSION_TOKEN"
        private const val KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME"
        private const val KEY_DEVICE_TYPE = "KEY_DEVICE_TYPE"
        private const val KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN"
        private const val KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN"
        private const val KEY_ACCESS_TOKEN_EXPIRY = "KEY_ACCESS_TOKEN_EXPIRY"
        private const val KEY_REFRESH_TOKEN_EXPIRY = "KEY_REFRESH_TOKEN_EXPIRY"
        private const val DEVICE_TYPE_STANDALONE = "standalone"
        private const val DEVICE_TYPE_MANAGED = "managed"
        private const val DEVICE_TYPE_UNMANAGED = "unmanaged"
    }
}
