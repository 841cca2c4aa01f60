/*
 * Resolves UiText values against the real app resources under Robolectric, for a data error and
 * for a fingerprint posture.
 */
package com.quavalia.core.presentation.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.employee_auth.FingerprintPosture
import com.quavalia.core.presentation.ui.mappers.mapFingerprintPostureToUiText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTextTest {
    /**
     * The application context whose resources asString reads.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun `a data error resolves to its message`() {
        // Compares English text, so the result depends on the default-locale resources.
        assertEquals("No internet connection", DataError.Network.NO_INTERNET.asUiText().asString(context))
    }

    @Test
    fun `a finger posture resolves to its own string`() {
        assertEquals("Right little finger", FingerprintPosture.RightPinky.mapFingerprintPostureToUiText().asString(context))
    }
}
