/*
 * Backs a developer menu screen that fills the clock repository with generated attendance data.
 * Screen actions arrive through onAction, which opens or closes the options dialog, or stores the
 * chosen options and starts generation. Generation runs in one coroutine on viewModelScope. It
 * loads the employees, works out how many piecework marks each one gets and the time stride
 * between them, then writes an in record, the marks and an out record for each employee in turn.
 * The Compose-observable state holds the dialog flag, the options, a busy flag and a progress
 * fraction that grows with each successful write.
 */
package co.melvalor.feature.dev_menu.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.LookupRepository
import com.quavalia.core.domain.toZonedDateTime
import com.quavalia.core.domain.util.Result
import java.time.ZoneOffset
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

class DevMenuScreenViewModel(
    private val clockRepository: ClockRepository,
    private val employeeRepository: EmployeeRepository,
    private val lookupRepository: LookupRepository,
) : ViewModel() {

    /**
     * Replaced as a whole through copy on each change, so Compose sees every update; only this
     * class assigns it.
     */
    var state by mutableStateOf(DevMenuScreenState())
        private set

    fun onAction(action: DevMenuAction) {
        when (action) {
            DevMenuAction.OpenGenerateClockRecordsOptions -> {
                state = state.copy(isGenerateClockDataDialogOpen = true)
            }

            DevMenuAction.CloseGenerateClockRecordsOptions -> {
                state = state.copy(isGenerateClockDataDialogOpen = false)
            }

            is DevMenuAction.BeginGeneratingClockData -> {
                // The new options are stored before the launch, and generation reads them back
                // from state.
                state = state.copy(generateClockData = action.newState)
                generateClockRecords(state.generateClockData)
            }

        }
    }

    /**
     * Returns a random whole offset between about -t and t. A random digit from 0 to 9 picks the
     * sign, with even digits giving positive, so each sign comes up half the time. For t = 1000
     * the positive side gives 0 to 999 and the negative side gives -1000 to 0.
     */
    private fun randomizeOffset(t: Long): Long {
        val fPos = Math.random()
        val fNeg = -Math.random()
        val fSel = floor(10 * Math.random()).toInt()
        return if (fSel % 2 == 0) {
            floor(t * fPos).toLong()
        } else {
            floor(t * fNeg).toLong()
        }
    }

    private fun generateClockRecords(generateState: GenerateClockDataState) {
        viewModelScope.launch {
            // Progress starts from whatever the passed options hold, and the busy flag is set
            // before any suspending call.
            state = state.copy(generateClockData = generateState.copy(isGenerating = true))

            // Each successful write adds this share, so 100 requested records add 0.01 each.
            val progressStep = 1f / generateState.totalRecords

            // Ids with no employee behind them are dropped, and so is any employee whose timeId
            // equals excludeTimeId.
            val allowedIds = employeeRepository.getAllowedIds()
            val allowedEmployees = allowedIds.mapNotNull { employeeRepository.getById(it) }
            val employees = allowedEmployees.filter { e -> e.timeId != generateState.excludeTimeId }
            // With nobody to write for, the busy flag clears and the dialog closes at once, and
            // nothing is written.
            if (employees.isEmpty()) {
                state = state.copy(
                    generateClockData = generateState.copy(isGenerating = false),
                    isGenerateClockDataDialogOpen = false
                )
                return@launch
            }

            // Two records per employee are the clock-in and the clock-out.
            val maxRecordsPerEmployee =
                (ceil((generateState.totalRecords / employees.size).toDouble()) - 2).toInt()
            // Both ends are read as UTC date-times and turned into epoch milliseconds. They later
            // become the in and out timestamps.
            val timeFrom =
                generateState.from.toInstant(ZoneOffset.UTC
                ).toEpochMilli()
            val timeTo =
                generateState.to.toInstant(ZoneOffset.UTC).toEpochMilli()
            val timeDiff = timeTo - timeFrom
            // Example: 100 records over 3 employees gives 100 / 3 - 2 = 31 marks, and a 31-hour
            // span gives a 1-hour stride. With no marks per employee there is no stride.
            val maxStepDiff =
                if (maxRecordsPerEmployee > 0) floor((timeDiff / maxRecordsPerEmployee).toDouble()).toLong() else 0L

            // first() waits for the first value each lookup flow emits. A null result makes the
            // marks use the code "0".
            val lookup1 =
                lookupRepository.getFirstNonZeroLookup(category = LookupCategory.Lookup1).first()
            val lookup2 =
                lookupRepository.getFirstNonZeroLookup(category = LookupCategory.Lookup2).first()

            employees.forEach { emp ->

                val clock = Clock(
                    employeeId = emp.id,
                    timeId = emp.timeId,
                    timestamp = timeFrom.toZonedDateTime(),
                    mode = ClockMode.TimeAttendance,
                    direction = ClockDirection.In,
                )

                // Failed writes are only logged and add no progress, so progress may end below 1.
                val result = clockRepository.upsertClock(clock = clock)
                when (result) {
                    is Result.Error -> {
                        Timber.e("Failed to save record: ${result.error}")
                    }

                    is Result.Success -> {
                        Timber.d("Saved record: $result $clock")
                        state = state.copy(
                            generateClockData = state.generateClockData.copy(
                                progress = state.generateClockData.progress + progressStep
                            )
                        )
                    }
                }

                // A negative count writes no marks.
                for (i in 0 until maxRecordsPerEmployee) {
                    // Example: with a 3,600,000 ms stride, half is 1,800,000 and the offset runs
                    // from -1,800,000 to just under 1,800,000. The jitter then falls from 0 to
                    // just under 3,600,000, so mark i stays inside hour i.
                    val step = i * maxStepDiff
                    // Each mark lands at a random point of its own stride after timeFrom.
                    val jitter = maxStepDiff / 2 + randomizeOffset(maxStepDiff / 2)

                    val clock = Clock(
                        employeeId = emp.id,
                        timeId = emp.timeId,
                        timestamp = (timeFrom + step + jitter).toZonedDateTime(),
                        mode = ClockMode.Piecework,
                        direction = ClockDirection.Mark,
                        lookup1 = lookup1?.code ?: "0",
                        lookup2 = lookup2?.code ?: "0",
                        quantity = 1.0,
                    )

                    val result = clockRepository.upsertClock(clock = clock)
                    when (result) {
                        is Result.Error -> {
                            Timber.e("Failed to save record: ${result.error}")
                        }

                        is Result.Success -> {
                            Timber.d("Saved record: $result $clock")
                            state = state.copy(
                                generateClockData = state.generateClockData.copy(
                                    progress = state.generateClockData.progress + progressStep
                                )
                            )
                        }
                    }

                }

                // The out record sits at timeTo, after every mark. All marks fall before timeFrom
                // plus count times stride, and the floored stride keeps that at most timeTo.
                val clock2 = Clock(
                    employeeId = emp.id,
                    timeId = emp.timeId,
                    timestamp = timeTo.toZonedDateTime(),
                    mode = ClockMode.TimeAttendance,
                    direction = ClockDirection.Out,
                )

                val result2 = clockRepository.upsertClock(clock = clock2)
                when (result2) {
                    is Result.Error -> {
                        Timber.e("Failed to save record: ${result2.error}")
                    }

                    is Result.Success -> {
                        Timber.d("Saved record: $result2 $clock2")
                        state = state.copy(
                            generateClockData = state.generateClockData.copy(
                                progress = state.generateClockData.progress + progressStep
                            )
                        )
                    }
                }

            }

            // Built from the options captured at launch, so progress returns to their starting
            // value instead of keeping the counted total, and the dialog closes.
            state = state.copy(
                generateClockData = generateState.copy(isGenerating = false),
                isGenerateClockDataDialogOpen = false
            )
        }
    }
}
