/*
 * Checks that Robolectric's merged resources hold both the app's own strings and a Compose UI
 * library string, by building a plain Activity and reading one of each.
 */
package com.quavalia.remoteclocking

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun `the resource apk gives the app's and the libraries' strings`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("Remote Clocking", activity.getString(R.string.app_name))
        assertEquals("Close sheet", activity.getString(androidx.compose.ui.R.string.close_sheet))
    }
}
