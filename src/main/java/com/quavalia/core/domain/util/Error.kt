/*
 * Empty marker type that Result and DataError use as the bound for their errors.
 */
package com.quavalia.core.domain.util

interface Error
