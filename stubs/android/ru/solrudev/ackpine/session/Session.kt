/*
 * Stand-in for ackpine's session types (ru.solrudev.ackpine.session: Session, ProgressSession,
 * SessionResult, Progress, Failure and the await/progress extensions); ackpine is not served here.
 */
package ru.solrudev.ackpine.session

import kotlinx.coroutines.flow.Flow

/** The cause of a failed session. */
interface Failure

/** Progress of a session, [progress] out of [max]. */
data class Progress(val progress: Int, val max: Int)

/** Outcome of a finished session. */
sealed interface SessionResult<out F : Failure> {
    class Success<out F : Failure> : SessionResult<F>
    data class Error<out F : Failure>(val cause: F) : SessionResult<F>
}

/** A session that runs when awaited. */
interface Session<out F : Failure> {
    /**
     * Ackpine's await launches and commits the session before waiting; this stub's await only
     * calls this method.
     */
    suspend fun awaitResult(): SessionResult<F>
}

/** A session that reports its progress. */
interface ProgressSession<out F : Failure> : Session<F> {
    val progressUpdates: Flow<Progress>
}

/** Runs the session and suspends until it finishes. */
suspend fun <F : Failure> Session<F>.await(): SessionResult<F> = awaitResult()

/** Progress updates of the session. */
val ProgressSession<*>.progress: Flow<Progress>
    get() = progressUpdates
