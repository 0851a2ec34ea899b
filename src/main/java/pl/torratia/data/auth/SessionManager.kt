/*
 * Singleton relay that turns a token-expiry notice into an event collectable from
 * tokenExpiredEvent.
 */
package pl.torratia.data.auth

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import timber.log.Timber

@Singleton
class SessionManager @Inject constructor() {
    /**
     * One spare buffer slot lets tryEmit succeed from non-suspending code. With no collector
     * subscribed, the event is dropped.
     */
    private val _tokenExpiredEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val tokenExpiredEvent: SharedFlow<Unit> = _tokenExpiredEvent.asSharedFlow()

    fun notifyTokenExpired() {
        Timber.w("SessionManager: token expired — emitting logout event")
        _tokenExpiredEvent.tryEmit(Unit)
    }
}
