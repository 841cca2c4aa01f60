/*
 * Holds one lookup entry and derives its flags from the fields alone.
 */
package com.quavalia.core.domain.lookup

data class Lookup(
    val description: String,
    val code: String,
    val category: LookupCategory,
    val id: String,
    val deletedAt: String?,
    val deletedBy: String?
) {
    val isEmpty: Boolean get() = code.isEmpty()

    val isZero: Boolean
        get() = try {
            code.toInt() == 0
        } catch (e: NumberFormatException) {
            false
        }

    val isDeleted: Boolean get() = deletedAt != null

    /**
     * Compares only category and code, so entries with different id, description or deletion
     * fields still match.
     */
    fun isSameEntry(other: Lookup): Boolean {
        return this.category == other.category && this.code == other.code
    }
}
