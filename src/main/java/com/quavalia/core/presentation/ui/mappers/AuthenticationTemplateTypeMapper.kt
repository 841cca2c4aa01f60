/*
 * Turns an authentication template type into a string-resource UiText for Compose screens.
 */
package com.quavalia.core.presentation.ui.mappers

import androidx.compose.runtime.Composable
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.presentation.ui.R
import com.quavalia.core.presentation.ui.UiText

@Composable
fun AuthenticationTemplateType.mapTemplateTypeToUiText(): UiText {
    // The expression-form when must cover every type, so adding one fails compilation until it is
    // mapped here.
    return when (this) {
        AuthenticationTemplateType.Face -> UiText.StringResource(
            R.string.authentication_template_type_face,
        )
    }
}
