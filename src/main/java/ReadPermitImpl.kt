/*
 * Read permit whose release flips state once by CAS, untracks itself if cancellable, then frees
 * the base read permit.
 */
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.cancel

internal class ReadPermitImpl(
    private val mutex: RWMutexIdeaImpl,
    private val coroutineContextToCancel: CoroutineContext?,
) : ReadPermit {
    internal val cancellable: Boolean get() = coroutineContextToCancel != null

    @Volatile
    private var state: Int = 0 // 0 - not released; 1 - released

    override fun release() {
        // Only one CAS from 0 succeeds, so a second release throws rather than freeing twice.
        if (!stateUpdater.compareAndSet(this, 0, 1))
            error("This 'read' permit has already been released")

        if (cancellable) {
            // Untracked before the base permit is freed; remove is a no-op if already cleared.
            mutex.activeReadersLock.withLock {
                mutex.activeReaders.remove(this)
            }
        }

        mutex.mutex.releaseReadPermit()
    }

    fun cancel() {
        if (!cancellable)
            error("This permit is not cancellable")

        // The reader stops only at its next suspension point.
        coroutineContextToCancel!!.cancel(ReadCancellationException)
    }

    private companion object {
        private val stateUpdater = AtomicIntegerFieldUpdater.newUpdater(ReadPermitImpl::class.java, "state")
    }
}
