/*
 * Checks the debug ACTIVATE broadcast against a minimal Koin graph that holds only an
 * EventBusImpl. A collector on the main dispatcher records each DebugActivationPayload, and the
 * payload extra must arrive exactly once, unchanged.
 */
package com.quavalia.remoteclocking.debug

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.data.EventBusImpl
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.remoteclocking.AppScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugHooksReceiverTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun `the activate broadcast posts its payload on the event bus`() {
        val eventBus = EventBusImpl()
        // The bus is the only instance the test registers, and the collector below reads that same
        // object.
        startKoin { modules(module { single<EventBus> { eventBus } }) }
        val payloads = mutableListOf<String>()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            eventBus.events.filterIsInstance<AppEvent.DebugActivationPayload>().collect { payloads += it.payload }
        }
        // Runs the main looper so the collector is subscribed before the broadcast is sent.
        AppScreen.run(100)

        val app = ApplicationProvider.getApplicationContext<Application>()
        app.sendBroadcast(
            Intent("com.quavalia.remoteclocking.debug.ACTIVATE").setPackage(app.packageName)
                .putExtra("payload", "v2-sample-activation-token"),
        )
        AppScreen.run(300)
        // Stops the collector, which never ends on its own, before the list is checked.
        scope.cancel()
        assertEquals(listOf("v2-sample-activation-token"), payloads)
    }
}
