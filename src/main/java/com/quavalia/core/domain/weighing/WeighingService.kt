/*
 * Weighing and monitoring controls; weighing states are received from a channel, monitoring states
 * from a StateFlow.
 */
package com.quavalia.core.domain.weighing

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

interface WeighingService {
    fun startWeighing();
    fun stopWeighing();
    fun cancelWeighingAttempt();

    /**
     * Each element is delivered to only one receiver.
     */
    val weighingState: ReceiveChannel<WeighingServiceState>

    fun startMonitoring();
    fun stopMonitoring();
    val monitoringState: StateFlow<WeighingServiceState.MonitoringWeight>
}
