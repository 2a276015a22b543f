/*
 * Puts permit objects over a ReadWriteMutexWithWriteIntentImpl: each acquire first gets the base
 * permit, then wraps it in an object that points back here. Readers asking for cancellation are
 * kept in activeReaders under activeReadersLock. When a writer suspends, the mutex's hook cancels
 * and clears them, and each release removes its own entry.
 */
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.coroutines.coroutineContext

internal class RWMutexIdeaImpl(
    private val cancelActiveReader: (ReadPermitImpl) -> Unit
) : RWMutexIdea {
    /**
     * The hooks forward a cancelled upgrade to the last recorded write intent permit, where !!
     * throws if none was recorded. They also cancel tracked readers when a writer suspends.
     */
    val mutex = object : ReadWriteMutexWithWriteIntentImpl() {
        override fun onUpgradeWriteIntentToWriteCancelled() {
            acquiredWriteIntentPermit!!.downgradeState()
        }

        override fun onAcquireWritePermitSuspended() {
            cancelActiveReaders()
        }
    }

    /**
     * Holds only cancellable readers and is touched only under activeReadersLock.
     */
    val activeReaders = ArrayList<ReadPermitImpl>()
    val activeReadersLock = ReentrantLock()

    @Volatile
    @JvmField
    internal var _writeEpoch: Long = 0L

    override val writeEpoch: Long
        get() = _writeEpoch

    var acquiredWriteIntentPermit: WriteIntentPermitImpl? = null

    constructor()
            : this({ it.cancel() })

    override suspend fun acquireReadPermit(cancelOnAcquireWritePermit: Boolean): ReadPermit {
        mutex.acquireReadPermit()

        val permit: ReadPermitImpl
        if (cancelOnAcquireWritePermit) {
            // The check and the add share the lock with cancelActiveReaders. A reader arriving
            // while a writer already waits may have missed that writer's cancel pass, so it is
            // cancelled at once instead of tracked.
            permit = ReadPermitImpl(this, coroutineContext)
            activeReadersLock.withLock {
                if (hasWaitingWriters)
                    cancelActiveReader(permit)
                else
                    activeReaders.add(permit)
            }
        } else permit = ReadPermitImpl(this, null)

        return permit
    }

    /**
     * Try-acquired readers are never cancellable or tracked.
     */
    override fun tryAcquireReadPermit(): ReadPermit? = if (mutex.tryAcquireReadPermit())
        ReadPermitImpl(this, null)
    else null

    override suspend fun acquireWritePermit(): WritePermit {
        mutex.acquireWritePermit()
        return WritePermitImpl(this)
    }

    override fun tryAcquireWritePermit(): WritePermit? = if (mutex.tryAcquireWritePermit())
        WritePermitImpl(this)
    else null

    override suspend fun acquireWriteIntentPermit(): WriteIntentPermit {
        mutex.acquireWriteIntentPermit()
        return WriteIntentPermitImpl(this).also { acquiredWriteIntentPermit = it }
    }

    override fun tryAcquireWriteIntentPermit(): WriteIntentPermit? = if (mutex.tryAcquireWriteIntentPermit())
        WriteIntentPermitImpl(this).also { acquiredWriteIntentPermit = it }
    else null

    val hasWaitingWriters get() = mutex.hasWaitingWriters

    /**
     * After the clear, a later release of a cancelled reader finds nothing to remove.
     */
    fun cancelActiveReaders() {
        activeReadersLock.withLock {
            activeReaders.forEach(cancelActiveReader)
            activeReaders.clear()
        }
    }
}
