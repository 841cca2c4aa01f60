/*
 * Runs one coroutine loop on the injected scope that repeatedly issues a GET, turns the response
 * or any thrown exception into a Result, and then either fans the decoded notifications out as
 * signals or sleeps before the next attempt. start and stop share pollJob: start does nothing
 * while a job is active, and stop cancels it so the loop ends at its next suspension point. The
 * backoff counter lives inside the launched coroutine, so each start begins again at the initial
 * delay. Consumers only see the read-only signals flow.
 */
package com.quavalia.feature.sync.data.realtime

import com.quavalia.core.data.networking.InvalidContentTypeException
import com.quavalia.core.data.networking.constructRoute
import com.quavalia.core.data.networking.toNetworkError
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import com.quavalia.feature.sync.domain.RealtimeSignal
import com.quavalia.feature.sync.domain.RealtimeSyncChannel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.serialization.JsonConvertException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.SerializationException
import timber.log.Timber

/**
 * DD-deployment realtime backend: a coarse "something changed" signal over a long poll of
 * [NOTIFICATIONS_ROUTE]. Polling runs between [start] and [stop]; each decoded notification is
 * emitted on [signals] via [toSignalOrNull], undecodable ones are skipped.
 *
 * Failed polls back off exponentially from [INITIAL_BACKOFF_MILLIS] up to [MAX_BACKOFF_MILLIS];
 * an empty answer is re-polled after [EMPTY_REPOLL_FLOOR_MILLIS].
 */
class DdLongPollRealtimeChannel(
    private val httpClient: HttpClient,
    private val scope: CoroutineScope,
) : RealtimeSyncChannel {

    /**
     * Holds the single running loop; it is null before the first start and after stop.
     */
    private var pollJob: Job? = null

    /**
     * The extra buffer of 64 lets emit return without suspending while collectors lag. With no
     * replay, signals emitted while nobody collects are dropped, and once the buffer is full emit
     * suspends the poll loop.
     */
    private val _signals = MutableSharedFlow<RealtimeSignal>(
        extraBufferCapacity = 64,
    )
    override val signals: Flow<RealtimeSignal> = _signals.asSharedFlow()

    override fun start() {
        // A finished or cancelled job counts as inactive, so calling start after stop, or after
        // the loop has ended, launches a fresh loop.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            // This is local to the launch, so the backoff resets whenever the loop is restarted.
            var backoffMillis = INITIAL_BACKOFF_MILLIS
            while (isActive) {
                val result: Result<DdNotificationsResponse, DataError.Network> = try {
                    try {
                        val response = httpClient.get {
                            url(constructRoute(NOTIFICATIONS_ROUTE))
                            // The long poll is held open server-side, so it gets its own socket timeout.
                            timeout {
                                socketTimeoutMillis = LONG_POLL_SOCKET_TIMEOUT_MILLIS
                            }
                        }
                        // Only 2xx bodies are decoded. Any other status becomes an error through
                        // toNetworkError and is backed off like a thrown failure.
                        if (response.status.value in 200..299) {
                            Result.Success(response.body<DdNotificationsResponse>())
                        } else {
                            Result.Error(response.toNetworkError())
                        }
                    } catch (e: UnresolvedAddressException) {
                        e.printStackTrace()
                        Result.Error(DataError.Network.NO_INTERNET)
                    } catch (e: UnknownHostException) {
                        e.printStackTrace()
                        Result.Error(DataError.Network.NO_INTERNET)
                    } catch (e: SerializationException) {
                        e.printStackTrace()
                        Result.Error(DataError.Network.SERIALIZATION)
                    } catch (e: JsonConvertException) {
                        e.printStackTrace()
                        Result.Error(DataError.Network.SERIALIZATION)
                    } catch (e: NoTransformationFoundException) {
                        e.printStackTrace()
                        Result.Error(DataError.Network.SERIALIZATION)
                    } catch (e: InvalidContentTypeException) {
                        e.printStackTrace()
                        Result.Error(DataError.Network.SERVER_ERROR)
                    } catch (e: CancellationException) {
                        // This is rethrown ahead of the generic Exception catch, so that stop ends
                        // the loop instead of being counted as a failed poll and retried.
                        throw e
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Result.Error(DataError.Network.UNKNOWN)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Anything escaping the classification above still backs off instead of ending the poll.
                    Timber.w(e, "DD long-poll unexpected exception; backing off ${backoffMillis}ms")
                    Result.Error(DataError.Network.UNKNOWN)
                }
                when (result) {
                    is Result.Success -> {
                        // A successful poll resets the delay, so the next failure again waits one
                        // second.
                        backoffMillis = INITIAL_BACKOFF_MILLIS
                        // Each DTO is converted on its own, and emit may suspend on a full buffer,
                        // which holds up the next poll.
                        result.data.notifications.forEach { dto ->
                            dto.toSignalOrNull()?.let { _signals.emit(it) }
                        }
                        // A server that answers an empty list at once would otherwise be hit in a
                        // tight loop. A non-empty answer is re-polled immediately.
                        if (result.data.notifications.isEmpty()) {
                            delay(EMPTY_REPOLL_FLOOR_MILLIS)
                        }
                    }
                    is Result.Error -> {
                        Timber.w("DD long-poll error ${result.error.name}; backing off ${backoffMillis}ms")
                        delay(backoffMillis)
                        // Doubling after each wait gives delays of 1, 2, 4, 8, 16 and 32 s. Every
                        // later consecutive error waits 60 s, since 64 s is capped to 60 s.
                        backoffMillis = (backoffMillis * 2).coerceAtMost(MAX_BACKOFF_MILLIS)
                    }
                }
            }
        }
    }

    override fun stop() {
        // Cancellation takes effect at the pending request or delay. Signals already emitted are
        // not withdrawn.
        pollJob?.cancel()
        pollJob = null
    }

    companion object {
        private const val NOTIFICATIONS_ROUTE = "/v1/device/notification"

        private const val INITIAL_BACKOFF_MILLIS = 1_000L
        private const val MAX_BACKOFF_MILLIS = 60_000L
        private const val EMPTY_REPOLL_FLOOR_MILLIS = 250L

        /**
         * This applies only to the poll request, through its timeout block. A read that exceeds it
         * throws, the generic catch maps that to UNKNOWN, and the loop backs off rather than
         * stopping.
         */
        private const val LONG_POLL_SOCKET_TIMEOUT_MILLIS = 35_000L
    }
}
