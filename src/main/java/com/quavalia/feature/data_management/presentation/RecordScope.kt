/*
 * Two-value scope: all records, or only those not yet synchronized.
 */
package com.quavalia.feature.data_management.presentation

enum class RecordScope {
    All,
    Unsynchronized;
}
