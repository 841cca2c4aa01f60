package com.quavalia.core.domain

/**
 * Declares suspending getters and setters for the access and refresh tokens and their expiries,
 * all as nullable strings, so a setter can store null.
 */
interface DdTokenStorage {
    suspend fun getAccessToken(): String?
    suspend fun setAccessToken(token: String?)
    suspend fun getRefreshToken(): String?
    suspend fun setRefreshToken(token: String?)
    suspend fun getAccessTokenExpiry(): String?
    suspend fun setAccessTokenExpiry(value: String?)
    suspend fun getRefreshTokenExpiry(): String?
    suspend fun setRefreshTokenExpiry(value: String?)
}
