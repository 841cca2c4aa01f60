/*
 * Selects whether a screen's content sits in a fixed column or in a scrolling one.
 */
package com.quavalia.core.presentation.designsystem.components

/**
 * How [RCScaffold] lays out its content: a column that stays put, or one that scrolls.
 */
enum class ContentContainerStyle {
    FixedColumn,
    ScrollableColumn,
}
