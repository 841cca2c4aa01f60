package com.quavalia.core.data.clocking.nfc

import com.quavalia.core.domain.cardscan.CardScanData
import com.quavalia.core.domain.cardscan.CardScanResult
import com.quavalia.core.domain.cardscan.CardScanner
import com.quavalia.core.domain.cardscan.ScanEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import timber.log.Timber

/**
 * Concrete [CardScanner] backed by the [DdCard] core reader. Card-read failures are
 * caught here and published on the [ScanEvent] stream; the scan-mode flag is reported
 * as [isScanMode].
 *
 * [scope] owns the card read coroutine; the read itself runs on [ioDispatcher].
 */
class CardScannerImpl(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : CardScanner {

    // SharedFlow(replay=0, extraBufferCapacity=2, DROP_OLDEST): room for a Reading and a
    // Result without suspending the emitter.
    private val mEvents = MutableSharedFlow<ScanEvent>(
        replay = 0,
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<ScanEvent> = mEvents.asSharedFlow()

    /** Scan-mode flag, written via [setScanMode] and read from any thread. */
    @Volatile
    private var mScanMode: Boolean = false

    override val isScanMode: Boolean
        get() = mScanMode

    override fun setScanMode(enabled: Boolean) {
        mScanMode = enabled
    }

    /**
     * Runs a card read for [transceiver] and publishes the parsed result on [events]. A
     * missing transceiver yields [CardScanResult.NotDdConnect]; a card-read failure yields
     * [CardScanResult.ReadFailed]. A [CancellationException] is rethrown, never converted
     * into a result.
     */
    internal fun onTag(transceiver: () -> DdCard.CardTransceiver?) {
        // The tap emits Reading synchronously; the Result follows once the read is done.
        mEvents.tryEmit(ScanEvent.Reading)
        scope.launch {
            val result = withContext(ioDispatcher) {
                try {
                    // A null transceiver leaves withContext with NotDdConnect and skips the read
                    // entirely.
                    val cardTransceiver = transceiver() ?: return@withContext CardScanResult.NotDdConnect
                    DdCard.read(cardTransceiver).toCardScanResult()
                } catch (e: CancellationException) {
                    // Without this rethrow, the Exception catch below would turn scope
                    // cancellation into a ReadFailed result.
                    throw e
                } catch (e: Exception) {
                    Timber.e(e, "Card scan failed")
                    // An exception without a message still yields a non-null reason.
                    CardScanResult.ReadFailed(e.message ?: "scan error")
                }
            }
            // With replay 0, this Result is lost if nobody is collecting; DROP_OLDEST keeps
            // tryEmit from failing, so only the newest two events survive for slow collectors.
            mEvents.tryEmit(ScanEvent.Result(result))
        }
    }
}

/**
 * As an expression, this when must cover every CardResult case, so any new case needs a mapping
 * here.
 */
internal fun CardResult.toCardScanResult(): CardScanResult = when (this) {
    is CardResult.Ok -> CardScanResult.Ok(
        CardScanData(
            publicId = data.publicId,
            employeeNumber = data.employeeNumber,
            firstName = data.firstName,
            lastName = data.lastName,
            orgName = data.orgName,
        ),
    )
    CardResult.NotDdConnect -> CardScanResult.NotDdConnect
    is CardResult.ReadFailed -> CardScanResult.ReadFailed(reason)
    CardResult.TagRemoved -> CardScanResult.TagRemoved
}
