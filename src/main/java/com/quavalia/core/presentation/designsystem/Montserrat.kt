/*
 * Groups the bundled Montserrat font resources into one family that text styles can reference, so
 * Compose picks the font matching each requested weight and style. Each entry points at an R.font
 * resource, so those fonts must exist under res/font for the build to compile.
 */
package com.quavalia.core.presentation.designsystem

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Holds 18 fonts: nine weights from Thin to Black, each in normal and italic. Every standard
 * weight from 100 to 900 in either style therefore matches a font exactly instead of falling back
 * to a nearby one.
 */
val Montserrat = FontFamily(
    Font(
        resId = R.font.montserrat_thin,
        weight = FontWeight.Thin,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_thin_italic,
        weight = FontWeight.Thin,
        style = FontStyle.Italic,
    ),
    Font(
        resId = R.font.montserrat_extra_light,
        weight = FontWeight.ExtraLight,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_extra_light_italic,
        weight = FontWeight.ExtraLight,
        style = FontStyle.Italic,
    ),
    Font(
        resId = R.font.montserrat_light,
        weight = FontWeight.Light,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_light_italic,
        weight = FontWeight.Light,
        style = FontStyle.Italic,
    ),
    Font(
        resId = R.font.montserrat_regular,
        weight = FontWeight.Normal,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_italic,
        weight = FontWeight.Normal,
        style = FontStyle.Italic,
    ),
    Font(
        resId = R.font.montserrat_medium,
        weight = FontWeight.Medium,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_medium_italic,
        weight = FontWeight.Medium,
        style = FontStyle.Italic,
    ),
    Font(
        resId = R.font.montserrat_semi_bold,
        weight = FontWeight.SemiBold,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_semi_bold_italic,
        weight = FontWeight.SemiBold,
        style = FontStyle.Italic,
    ),
    Font(
        resId = R.font.montserrat_bold,
        weight = FontWeight.Bold,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_bold_italic,
        weight = FontWeight.Bold,
        style = FontStyle.Italic,
    ),
    Font(
        resId = R.font.montserrat_extra_bold,
        weight = FontWeight.ExtraBold,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_extra_bold_italic,
        weight = FontWeight.ExtraBold,
        style = FontStyle.Italic,
    ),
    Font(
        resId = R.font.montserrat_black,
        weight = FontWeight.Black,
        style = FontStyle.Normal,
    ),
    Font(
        resId = R.font.montserrat_black_italic,
        weight = FontWeight.Black,
        style = FontStyle.Italic,
    ),
)
