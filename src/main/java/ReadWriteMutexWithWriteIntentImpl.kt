import cqs.CancellableQueueSynchronizer
import cqs.CancellableQueueSynchronizer.CancellationMode
import cqs.CancellableQueueSynchronizer.CancellationMode.SMART
import cqs.CancellableQueueSynchronizer.ResumeMode
import cqs.CancellableQueueSynchronizer.ResumeMode.ASYNC

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicLongFieldUpdater

import kotlinx.coroutines.Waiter
import kotlinx.coroutines.assert
import kotlinx.coroutines.suspendCancellableCoroutineReusable

/**
 * Bit-packed state: writePermitAcquired, writeIntentPermitAcquired, upgradingWriteIntentToWrite,
 * resumingWaitingReaders, waitingWritersCount and activeReadersCount all change by CAS on one
 * Long. Waiting readers and waiting write intents are kept in separate Int counters, so handing
 * permits to them is done in a round guarded by resumingWaitingReaders.
 */
internal open class ReadWriteMutexWithWriteIntentImpl : ReadWriteMutexWithWriteIntent {
    @Volatile
    @JvmField
    internal var state: Long = 0
    @Volatile
    @JvmField
    internal var waitingReadersCount: Int = 0
    @Volatile
    @JvmField
    internal var waitingWriteIntentsCount: Int = 0

    private val cqsRead = ReadCQS()
    private val cqsWrite = WriteCQS()
    private val cqsWriteIntent = WriteIntentCQS()
    private val cqsUpgradingWriteIntentToWrite = UpgradingWriteIntentToWriteCQS()

    companion object {
        val stateUpdater: AtomicLongFieldUpdater<ReadWriteMutexWithWriteIntentImpl> =
            AtomicLongFieldUpdater.newUpdater(ReadWriteMutexWithWriteIntentImpl::class.java, "state")
        val waitingReadersCountUpdater: AtomicIntegerFieldUpdater<ReadWriteMutexWithWriteIntentImpl> =
            AtomicIntegerFieldUpdater.newUpdater(ReadWriteMutexWithWriteIntentImpl::class.java, "waitingReadersCount")
        val waitingWriteIntentsCountUpdater: AtomicIntegerFieldUpdater<ReadWriteMutexWithWriteIntentImpl> =
            AtomicIntegerFieldUpdater.newUpdater(ReadWriteMutexWithWriteIntentImpl::class.java, "waitingWriteIntentsCount")
    }

    /**
     * A writer that is upgrading counts as waiting, because it also blocks new readers.
     */
    internal val hasWaitingWriters: Boolean get() {
        val state = this.state
        return state.upgradingWriteIntentToWrite || state.waitingWritersCount > 0
    }

    override suspend fun acquireReadPermit() {
        // Try to acquire a read permit without suspension
        if (tryAcquireReadPermit()) return
        // Acquire a read permit with suspension otherwise
        acquireReadPermitSlowPath()
    }

    override fun tryAcquireReadPermit(): Boolean {
        while (true) {
            val curState = state
            // Readers give way to waiting writers and to an upgrade to avoid writer starvation; a
            // held write intent does not block readers.
            if (curState.writePermitAcquired || curState.waitingWritersCount > 0 || curState.upgradingWriteIntentToWrite) return false
            val newState = constructState(
                writePermitAcquired = curState.writePermitAcquired,
                writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = curState.resumingWaitingReaders,
                waitingWritersCount = curState.waitingWritersCount,
                activeReadersCount = curState.activeReadersCount + 1
            )
            if (stateUpdater.compareAndSet(this, curState, newState)) return true
        }
    }

    /**
     * The reader registers in waitingReadersCount first and checks state afterwards, so a
     * concurrent release either sees the registration or this reader sees the lock free; the
     * opposite order could lose a wakeup.
     */
    private suspend fun acquireReadPermitSlowPath() {
        while (true) {
            // Tries to register the reader by incrementing the number of waiting readers.
            waitingReadersCountUpdater.incrementAndGet(this)
            // Check that there is no writer or waiting writer, and try to suspend otherwise
            val curState = state
            if (curState.writePermitAcquired || curState.waitingWritersCount > 0 || curState.upgradingWriteIntentToWrite) {
                // The lock is acquired or waiting writers are present.
                // Try to suspend.
                return suspendCancellableCoroutineReusable { cont ->
                    cqsRead.suspend(cont as Waiter)
                }
            }
            // Try to decrement the number of waiting readers,
            // and then start from scratch
            while (true) {
                val curWaitingReadersCount = waitingReadersCount
                // The counter is already 0, so a resumption round has taken this registration and
                // will call cqsRead.resume for it; suspending here picks up that permit rather
                // than taking a second one.
                if (curWaitingReadersCount == 0) {
                    // There are no waiting readers, so the lock
                    // will be available at some point.
                    return suspendCancellableCoroutineReusable { cont ->
                        cqsRead.suspend(cont as Waiter)
                    }
                }
                // Withdrawing the registration succeeded, so nobody will resume this reader and it
                // retries the fast path.
                if (waitingReadersCountUpdater.compareAndSet(this, curWaitingReadersCount, curWaitingReadersCount - 1))
                    break // retry
            }
            // Try to acquire the read permit without suspension
            if (tryAcquireReadPermit()) return
        }
    }

    override fun releaseReadPermit() {
        while (true) {
            val curState = state
            // Check that the `releaseReadPermit` invocation is valid.
            if (curState.activeReadersCount <= 0) {
                error("Invalid `releaseReadPermit` invocation: no \"read\" lock is acquired.")
            }
            // Is this reader the last reader that has currently acquired the "read" lock?
            if (curState.activeReadersCount <= 1 && !curState.resumingWaitingReaders) {
                // Is the upgrading `WriteIntent` waiting after this reader?
                if (curState.upgradingWriteIntentToWrite) {
                    // The upgrader already holds the write intent, so only writePermitAcquired is
                    // set for it; readers cannot come in because the upgrade flag blocks them.
                    val newState = constructState(
                        writePermitAcquired = true,
                        writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                        upgradingWriteIntentToWrite = false,
                        resumingWaitingReaders = curState.resumingWaitingReaders,
                        waitingWritersCount = curState.waitingWritersCount,
                        activeReadersCount = 0
                    )
                    if (stateUpdater.compareAndSet(this, curState, newState)) {
                        cqsUpgradingWriteIntentToWrite.resume(Unit)
                        return
                    }
                    continue
                }
                // Try to resume the next waiting writer if it exists
                if (curState.waitingWritersCount > 0 && !curState.writeIntentPermitAcquired) {
                    // Try to resume the next waiting writer
                    val newState = constructState(
                        writePermitAcquired = true,
                        writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                        upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                        resumingWaitingReaders = curState.resumingWaitingReaders,
                        waitingWritersCount = curState.waitingWritersCount - 1,
                        activeReadersCount = 0
                    )
                    if (stateUpdater.compareAndSet(this, curState, newState)) {
                        cqsWrite.resume(Unit)
                        return
                    }
                    continue
                }
                // Just update the number of active readers
                val newState = constructState(
                    writePermitAcquired = false,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = curState.resumingWaitingReaders,
                    waitingWritersCount = curState.waitingWritersCount,
                    activeReadersCount = curState.activeReadersCount - 1
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) return
            } else {
                // Just update the number of active readers
                val newState = constructState(
                    writePermitAcquired = false,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = curState.resumingWaitingReaders,
                    waitingWritersCount = curState.waitingWritersCount,
                    activeReadersCount = curState.activeReadersCount - 1
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) return
            }
        }
    }

    /**
     * Waiters are never bypassed: the fast path also requires that no round is in progress and no
     * write intent is held.
     */
    override suspend fun acquireWritePermit()  {
        // Try our best to acquire the write permit without suspension
        while (true) {
            val curState = state
            // Try to acquire the write permit without suspension
            if (
                !curState.writePermitAcquired && !curState.resumingWaitingReaders &&
                curState.activeReadersCount == 0 && !curState.writeIntentPermitAcquired
            ) {
                val newState = constructState(
                    writePermitAcquired = true,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = curState.resumingWaitingReaders,
                    waitingWritersCount = curState.waitingWritersCount,
                    activeReadersCount = curState.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) return
                continue
            }
            // Increment the number of waiting writers
            val newState = constructState(
                writePermitAcquired = curState.writePermitAcquired,
                writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = curState.resumingWaitingReaders,
                waitingWritersCount = curState.waitingWritersCount + 1,
                activeReadersCount = curState.activeReadersCount
            )
            // After waitingWritersCount is incremented, a releaser that sees it hands the write
            // permit directly to a queued waiter, so this writer must suspend, even if the lock
            // has become free in the meantime.
            if (!stateUpdater.compareAndSet(this, curState, newState)) continue
            // Try to suspend after incrementing the number of waiting writers
            return suspendCancellableCoroutineReusable { cont ->
                onAcquireWritePermitSuspended()
                cqsWrite.suspend(cont as Waiter)
            }
        }
    }

    /**
     * Hook for custom read-write mutex implementations.
     * It is invoked when [acquireWritePermit] suspends.
     */
    open fun onAcquireWritePermitSuspended() {}

    override fun tryAcquireWritePermit(): Boolean {
        while (true) {
            val curState = state
            // Try to acquire the write permit without suspension
            if (
                curState.writePermitAcquired || curState.resumingWaitingReaders ||
                curState.activeReadersCount != 0 || curState.writeIntentPermitAcquired
            ) return false
            val newState = constructState(
                writePermitAcquired = true,
                writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = curState.resumingWaitingReaders,
                waitingWritersCount = curState.waitingWritersCount,
                activeReadersCount = curState.activeReadersCount
            )
            if (stateUpdater.compareAndSet(this, curState, newState)) return true
        }
    }

    override fun releaseWritePermit() {
        while (true) {
            val curState = state
            // Check that `releaseWritePermit` is invoked correctly.
            if (!curState.writePermitAcquired) {
                error("Invalid `releaseWritePermit` invocation: the \"write\" lock is not acquired.")
            }
            // The write permit excludes readers, reader rounds and a pending upgrade, so none of
            // these can be present here.
            assert { curState.activeReadersCount == 0 }
            assert { !curState.resumingWaitingReaders }
            assert { !curState.upgradingWriteIntentToWrite }
            // Are there waiting writers and no acquired write intent?
            // --> try to resume the next waiting writer
            if (curState.waitingWritersCount > 0 && !curState.writeIntentPermitAcquired) {
                val newState = constructState(
                    writePermitAcquired = curState.writePermitAcquired,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = curState.resumingWaitingReaders,
                    waitingWritersCount = curState.waitingWritersCount - 1,
                    activeReadersCount = curState.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) {
                    cqsWrite.resume(Unit)
                    return
                }
                continue
            }
            // Otherwise, release the "write" lock, mark that waiting readers
            // and the first waiting write intent are being resumed,
            // and complete this resumption.
            val newState = constructState(
                writePermitAcquired = false,
                writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = true,
                waitingWritersCount = curState.waitingWritersCount,
                activeReadersCount = 0
            )
            if (stateUpdater.compareAndSet(this, curState, newState)) {
                completeWaitingReadersAndFirstWriteIntentResumption()
                return
            }
        }
    }

    override suspend fun acquireWriteIntentPermit() {
        // Try to acquire the write intent permit without suspension
        if (tryAcquireWriteIntentPermit()) return
        // Acquire the write intent permit with suspension otherwise
        acquireWriteIntentPermitSlowPath()
    }

    override fun tryAcquireWriteIntentPermit(): Boolean {
        while (true) {
            val curState = state
            // A write intent is excluded by a writer, another write intent and waiting writers,
            // but not by active readers.
            if (
                curState.writePermitAcquired ||
                curState.writeIntentPermitAcquired ||
                curState.waitingWritersCount > 0
            ) return false
            val newState = constructState(
                writePermitAcquired = false,
                writeIntentPermitAcquired = true,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = curState.resumingWaitingReaders,
                waitingWritersCount = 0,
                activeReadersCount = curState.activeReadersCount
            )
            if (stateUpdater.compareAndSet(this, curState, newState)) return true
        }
    }

    private suspend fun acquireWriteIntentPermitSlowPath() {
        while (true) {
            // Tries to register the write intent by incrementing the number of waiting write intents.
            waitingWriteIntentsCountUpdater.incrementAndGet(this)
            // Check that there is no acquired "write" or "write intent" locks, and try to suspend otherwise
            val curState = state
            // Same register-then-check order as in acquireReadPermitSlowPath, against
            // cqsWriteIntent.
            if (curState.writePermitAcquired || curState.writeIntentPermitAcquired || curState.waitingWritersCount > 0) {
                // The lock is acquired or waiting writers are present.
                // Try to suspend.
                return suspendCancellableCoroutineReusable { cont ->
                    cqsWriteIntent.suspend(cont as Waiter)
                }
            }
            // Try to decrement the number of waiting write intents,
            // and then start from scratch
            while (true) {
                val curWaitingWriteIntentsCount = waitingWriteIntentsCount
                // The counter was reset by resumeFirstWriteIntent, which will resume this waiter;
                // it must suspend to receive that permit.
                if (curWaitingWriteIntentsCount == 0) {
                    // There are no waiting write intents, so the lock
                    // will be available at some point.
                    return suspendCancellableCoroutineReusable { cont ->
                        cqsWriteIntent.suspend(cont as Waiter)
                    }
                }
                if (waitingWriteIntentsCountUpdater.compareAndSet(this, curWaitingWriteIntentsCount, curWaitingWriteIntentsCount - 1))
                    break // retry
            }
            // Try to acquire the write intent permit without suspension
            if (tryAcquireWriteIntentPermit()) return
        }
    }

    override fun releaseWriteIntentPermit() {
        while (true) {
            val curState = state
            // Check that `releaseWriteIntentPermit` is invoked correctly
            if (curState.writePermitAcquired) error("Invalid `releaseWriteIntentPermit` invocation: the \"write\" lock is acquired.")
            if (!curState.writeIntentPermitAcquired) error("Invalid `releaseWriteIntentPermit` invocation: no \"write-intent\" lock is acquired.")
            // Is there a pending reader-resumption? Then just release the write intent.
            if (curState.resumingWaitingReaders) {
                val newState = constructState(
                    writePermitAcquired = curState.writePermitAcquired,
                    writeIntentPermitAcquired = false,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = curState.resumingWaitingReaders,
                    waitingWritersCount = curState.waitingWritersCount,
                    activeReadersCount = curState.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) return
                continue
            }
            // Try to resume the first waiting exclusive `Write` if there is no active reader and waiting write
            if (curState.activeReadersCount == 0 && curState.waitingWritersCount > 0) {
                val newState = constructState(
                    writePermitAcquired = true,
                    writeIntentPermitAcquired = false,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = curState.resumingWaitingReaders,
                    waitingWritersCount = curState.waitingWritersCount - 1,
                    activeReadersCount = curState.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) {
                    cqsWrite.resume(Unit)
                    return
                }
                continue
            }
            // Otherwise, release the lock and then complete the resumption
            // of waiting readers and the first waiting write intent.
            val newState = constructState(
                writePermitAcquired = curState.writePermitAcquired,
                writeIntentPermitAcquired = false,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = true,
                waitingWritersCount = curState.waitingWritersCount,
                activeReadersCount = curState.activeReadersCount
            )
            if (stateUpdater.compareAndSet(this, curState, newState)) {
                completeWaitingReadersAndFirstWriteIntentResumption()
                return
            }
        }
    }

    override suspend fun upgradeWriteIntentToWrite() {
        while (true) {
            val curState = state
            // Check that `upgradeWriteIntentToWrite()` is invoked correctly
            if (!curState.writeIntentPermitAcquired) error("Invalid `upgradeWriteIntentToWrite` invocation: the \"write-intent\" lock is not acquired.")
            if (curState.writePermitAcquired) error("Invalid `upgradeWriteIntentToWrite` invocation: the \"write\" lock is already acquired.")
            // Can we upgrade the current write intent without suspension?
            if (curState.activeReadersCount == 0 && !curState.resumingWaitingReaders) {
                val newState = constructState(
                    writePermitAcquired = true,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = curState.resumingWaitingReaders,
                    waitingWritersCount = curState.waitingWritersCount,
                    activeReadersCount = curState.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) return
                continue
            }
            // We have to wait until all active readers release their locks.
            // Move this request to the upgrading request queue and suspend.
            val newState = constructState(
                writePermitAcquired = curState.writePermitAcquired,
                writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                upgradingWriteIntentToWrite = true,
                resumingWaitingReaders = curState.resumingWaitingReaders,
                waitingWritersCount = curState.waitingWritersCount,
                activeReadersCount = curState.activeReadersCount
            )
            // From now on new readers are refused; the last reader or
            // resetResumingWaitingReadersFlag grants the write permit and resumes this waiter.
            if (stateUpdater.compareAndSet(this, curState, newState)) {
                return suspendCancellableCoroutineReusable { cont ->
                    onAcquireWritePermitSuspended()
                    cqsUpgradingWriteIntentToWrite.suspend(cont as Waiter)
                }
            }
        }
    }
    /**
     * Hook for custom read-write mutex implementations.
     * It is invoked when [upgradeWriteIntentToWrite] is
     * cancelled in case of cancellable suspension.
     */
    open fun onUpgradeWriteIntentToWriteCancelled() {}

    override fun tryUpgradeWriteIntentToWrite(): Boolean {
        while (true) {
            val curState = state
            // Check that `upgradeWriteIntentToWrite()` is invoked correctly
            check(curState.writeIntentPermitAcquired) { "Invalid `upgradeWriteIntentToWrite` invocation: the \"write-intent\" lock is not acquired." }
            check(!curState.writePermitAcquired) { "Invalid `upgradeWriteIntentToWrite` invocation: the \"write\" lock is already acquired." }
            // Can we upgrade the current write intent without suspension?
            if (curState.activeReadersCount != 0 || curState.resumingWaitingReaders) return false
            val newState = constructState(
                writePermitAcquired = true,
                writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = curState.resumingWaitingReaders,
                waitingWritersCount = curState.waitingWritersCount,
                activeReadersCount = curState.activeReadersCount
            )
            if (stateUpdater.compareAndSet(this, curState, newState)) return true
        }
    }

    // Releases waiting readers and the first waiting write intent if it exists.
    // It updates the number of active readers according to the number of waiting readers,
    // resumes them and the first waiting write intent, and then resets
    // the `resumingWaitingReaders` flag.
    private fun completeWaitingReadersAndFirstWriteIntentResumption() {
        // Readers are resumed before the write intent so they are counted in activeReadersCount
        // before any handover check looks at it.
        assert { state.resumingWaitingReaders }
        resumeWaitingReaders()
        resumeFirstWriteIntent()
        resetResumingWaitingReadersFlag()
    }

    // Resets the `resumingWaitingReaders` flag.
    // Before that, it hands the lock over to the upgrading
    // write intent or to the next waiting writer if there are
    // no active readers.
    // In addition, this procedure starts a new resumption
    // round if readers or write intents have arrived
    // in the meantime.
    private fun resetResumingWaitingReadersFlag() {
        while (true) {
            val curState = state
            // Is the upgrading `WriteIntent` waiting while there are no active readers?
            if (curState.activeReadersCount == 0 && curState.upgradingWriteIntentToWrite) {
                val newState = constructState(
                    writePermitAcquired = true,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = false,
                    resumingWaitingReaders = false,
                    waitingWritersCount = curState.waitingWritersCount,
                    activeReadersCount = curState.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) {
                    cqsUpgradingWriteIntentToWrite.resume(Unit)
                    return
                }
                continue
            }
            // Try to acquire the write mutex if there is no active readers and no
            // acquired write intent while the reader resumption completes
            if (curState.activeReadersCount == 0 && curState.waitingWritersCount > 0 && !curState.writeIntentPermitAcquired) {
                val newState = constructState(
                    writePermitAcquired = true,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = false,
                    waitingWritersCount = curState.waitingWritersCount - 1,
                    activeReadersCount = curState.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) {
                    cqsWrite.resume(Unit)
                    return
                }
                continue
            }
            // Reset the `resumingWaitingReaders` flag
            val newState = constructState(
                writePermitAcquired = curState.writePermitAcquired,
                writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = false,
                waitingWritersCount = curState.waitingWritersCount,
                activeReadersCount = curState.activeReadersCount
            )
            if (!stateUpdater.compareAndSet(this, curState, newState)) continue
            // Finish the completion if there are no waiting readers
            // and no write intent to resume
            if (waitingReadersCount <= 0 && (state.writeIntentPermitAcquired || waitingWriteIntentsCount <= 0))
                return
            // Start a new resumption round if the "write" lock is not acquired, no writers
            // are waiting, no upgrade is pending and no other resumption is in progress
            while (true) {
                val curState = state
                // A writer that has the lock or is waiting, and a pending upgrade, are served first;
                // a round already in progress will also pick these waiters up.
                if (
                    curState.writePermitAcquired || curState.upgradingWriteIntentToWrite ||
                    curState.waitingWritersCount > 0 || curState.resumingWaitingReaders
                ) return
                val newState = constructState(
                    writePermitAcquired = curState.writePermitAcquired,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = true,
                    waitingWritersCount = curState.waitingWritersCount,
                    activeReadersCount = curState.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) {
                    completeWaitingReadersAndFirstWriteIntentResumption()
                    return
                }
            }
        }
    }

    // Tries to resume the first waiting write intent if it exists.
    // Then, marks the mutex as locked in terms of the write intent
    // ownership and resumes the request.
    // If the "write" or "write intent" lock is already acquired,
    // the number of waiting write intents is restored.
    private fun resumeFirstWriteIntent() {
        // Is there write intent request?
        while (true) {
            val curWaitingWriteIntentsCount = waitingWriteIntentsCount
            // No registered write intent: nothing to resume.
            if (curWaitingWriteIntentsCount == 0) return
            if (waitingWriteIntentsCountUpdater.compareAndSet(this, curWaitingWriteIntentsCount, curWaitingWriteIntentsCount - 1))
                break
        }
        // Try to acquire the "write intent" lock on behalf of
        // the first waiting write intent and resume it
        while (true) {
            val curState = state
            // Can we resume an write intent request suspended on the mutex?
            if (curState.writePermitAcquired || curState.writeIntentPermitAcquired) break
            val newState = constructState(
                writePermitAcquired = curState.writePermitAcquired,
                writeIntentPermitAcquired = true,
                upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                resumingWaitingReaders = curState.resumingWaitingReaders,
                waitingWritersCount = curState.waitingWritersCount,
                activeReadersCount = curState.activeReadersCount
            )
            if (stateUpdater.compareAndSet(this, curState, newState)) {
                cqsWriteIntent.resume(Unit)
                return
            }
        }
        // The lock is already held, so restore the number
        // of waiting write intent requests.
        waitingWriteIntentsCountUpdater.incrementAndGet(this)
    }

    // Marks the mutex as unlocked, updates the number of active readers
    // according to the number of waiting readers, and
    // resumes the requests.
    private fun resumeWaitingReaders() {
        // Find the number of reader to resume and reset this number of this counter.
        val curWaitingReadersCount: Int = if (waitingReadersCount != 0) waitingReadersCountUpdater.getAndSet(this, 0) else 0
        // If there is non-zero number of waiting readers,
        // unlock this mutex and update the number of active readers.
        if (curWaitingReadersCount > 0) {
            while (true) {
                val curState = state
                // Rounds run only while the write lock is free, so it being set here would break
                // the round logic.
                check(!curState.writePermitAcquired)
                assert { curState.resumingWaitingReaders }
                val newState = constructState(
                    writePermitAcquired = false,
                    writeIntentPermitAcquired = curState.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = curState.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = true,
                    waitingWritersCount = curState.waitingWritersCount,
                    activeReadersCount = curState.activeReadersCount + curWaitingReadersCount
                )
                if (stateUpdater.compareAndSet(this, curState, newState)) break
            }
        }
        // Release waiting readers
        for (i in 0 until curWaitingReadersCount) cqsRead.resume(Unit)
    }

    /**
     * Queue of readers suspended in acquireReadPermitSlowPath; each resume(Unit) hands over one
     * read permit that resumeWaitingReaders has already counted in activeReadersCount.
     */
    private inner class ReadCQS : CancellableQueueSynchronizer<Unit>() {
        override val resumeMode: ResumeMode get() = ASYNC
        override val cancellationMode: CancellationMode get() = SMART

        /**
         * Cancellation succeeds only if this reader can still be removed from waitingReadersCount;
         * returning false when the counter is already 0 means a resumer has taken this reader's
         * share and a permit is on its way, which is then given back through tryReturnRefusedValue
         * or returnValue.
         */
        override fun onCancellation(): Boolean {
            while (true) {
                val curWaitingReadersCount = waitingReadersCount
                if (curWaitingReadersCount == 0) return false
                if (waitingReadersCountUpdater.compareAndSet(this@ReadWriteMutexWithWriteIntentImpl, curWaitingReadersCount, curWaitingReadersCount - 1)) return true
            }
        }

        /**
         * A permit that reached an already cancelled reader was counted as an active reader, so it
         * is released again to keep activeReadersCount correct.
         */
        override fun tryReturnRefusedValue(permit: Unit): Boolean = true.also {
            releaseReadPermit()
        }
        override fun returnValue(permit: Unit) = releaseReadPermit()
    }

    /**
     * Queue of writers that incremented waitingWritersCount in acquireWritePermit; every
     * resume(Unit) follows a CAS that already set writePermitAcquired for the woken writer.
     */
    private inner class WriteCQS : CancellableQueueSynchronizer<Unit>() {
        override val resumeMode: ResumeMode get() = ASYNC
        override val cancellationMode: CancellationMode get() = SMART

        /**
         * A writer leaves the queue by decrementing waitingWritersCount; if the counter is already
         * 0, a releaser has taken this writer's slot and set writePermitAcquired on its behalf, so
         * the permit must be returned instead.
         */
        override fun onCancellation(): Boolean {
            while (true) {
                val state = state
                if (state.waitingWritersCount == 0) return false
                // When the last waiting writer cancels while nothing else holds the exclusive
                // side, readers and write intents that were blocked only by this waiter would
                // otherwise stay suspended forever, so a resumption round is started here.
                if (state.waitingWritersCount == 1 && !state.writePermitAcquired && !state.resumingWaitingReaders && !state.upgradingWriteIntentToWrite) {
                    val newState = constructState(
                        writePermitAcquired = state.writePermitAcquired,
                        writeIntentPermitAcquired = state.writeIntentPermitAcquired,
                        upgradingWriteIntentToWrite = state.upgradingWriteIntentToWrite,
                        resumingWaitingReaders = true,
                        waitingWritersCount = 0,
                        activeReadersCount = state.activeReadersCount
                    )
                    if (stateUpdater.compareAndSet(this@ReadWriteMutexWithWriteIntentImpl, state, newState)) {
                        completeWaitingReadersAndFirstWriteIntentResumption()
                        return true
                    }
                    continue
                }
                val newState = constructState(
                    writePermitAcquired = state.writePermitAcquired,
                    writeIntentPermitAcquired = state.writeIntentPermitAcquired,
                    upgradingWriteIntentToWrite = state.upgradingWriteIntentToWrite,
                    resumingWaitingReaders = state.resumingWaitingReaders,
                    waitingWritersCount = state.waitingWritersCount - 1,
                    activeReadersCount = state.activeReadersCount
                )
                if (stateUpdater.compareAndSet(this@ReadWriteMutexWithWriteIntentImpl, state, newState)) return true
            }
        }

        /**
         * A write permit delivered to a cancelled writer is already marked as held, so it is
         * released to pass the lock on.
         */
        override fun tryReturnRefusedValue(permit: Unit): Boolean = true.also {
            releaseWritePermit()
        }
        override fun returnValue(permit: Unit) = releaseWritePermit()
    }

    /**
     * Queue of write intents suspended in acquireWriteIntentPermitSlowPath; resumeFirstWriteIntent
     * sets writeIntentPermitAcquired before each resume(Unit).
     */
    private inner class WriteIntentCQS : CancellableQueueSynchronizer<Unit>() {
        override val resumeMode: ResumeMode get() = ASYNC
        override val cancellationMode: CancellationMode get() = SMART

        /**
         * Same counter-based handshake as ReadCQS: failing to decrement means a resumer already
         * claimed this waiter and the write intent permit must be returned.
         */
        override fun onCancellation(): Boolean {
            while (true) {
                val curWaitingWriteIntentsCount = waitingWriteIntentsCount
                if (curWaitingWriteIntentsCount == 0) return false
                if (waitingWriteIntentsCountUpdater.compareAndSet(this@ReadWriteMutexWithWriteIntentImpl, curWaitingWriteIntentsCount, curWaitingWriteIntentsCount - 1)) return true
            }
        }

        override fun tryReturnRefusedValue(permit: Unit): Boolean = true.also {
            releaseWriteIntentPermit()
        }
        override fun returnValue(permit: Unit) = releaseWriteIntentPermit()
    }

    /**
     * Holds at most one waiter, the write intent holder that set upgradingWriteIntentToWrite; it
     * is resumed with writePermitAcquired already set and the flag cleared.
     */
    private inner class UpgradingWriteIntentToWriteCQS : CancellableQueueSynchronizer<Unit>() {
        override val resumeMode: ResumeMode get() = ASYNC
        override val cancellationMode: CancellationMode get() = SMART
        /**
         * Cancellation must finish its state update before the cancelled upgrade returns, because
         * the caller still holds the write intent and may release it right away.
         */
        override val cancellationWaitsUntilCompleted: Boolean get() = true

        /**
         * Losing the race is seen as the flag already cleared: a releaser has granted the write
         * permit, which is then released via releaseWritePermit.
         */
        override fun onCancellation(): Boolean {
            try {
                while (true) {
                    val state = state
                    if (!state.upgradingWriteIntentToWrite) return false
                    // Clearing the flag may unblock readers that saw it set, so with no waiting
                    // writer and no round in progress a resumption round is started; otherwise the
                    // writer path or the running round deals with them.
                    if (state.waitingWritersCount == 0 && !state.resumingWaitingReaders) {
                        val newState = constructState(
                            writePermitAcquired = state.writePermitAcquired,
                            writeIntentPermitAcquired = state.writeIntentPermitAcquired,
                            upgradingWriteIntentToWrite = false,
                            resumingWaitingReaders = true,
                            waitingWritersCount = state.waitingWritersCount,
                            activeReadersCount = state.activeReadersCount
                        )
                        if (stateUpdater.compareAndSet(this@ReadWriteMutexWithWriteIntentImpl, state, newState)) {
                            completeWaitingReadersAndFirstWriteIntentResumption()
                            return true
                        }
                        continue
                    }
                    val newState = constructState(
                        writePermitAcquired = state.writePermitAcquired,
                        writeIntentPermitAcquired = state.writeIntentPermitAcquired,
                        upgradingWriteIntentToWrite = false,
                        resumingWaitingReaders = state.resumingWaitingReaders,
                        waitingWritersCount = state.waitingWritersCount,
                        activeReadersCount = state.activeReadersCount
                    )
                    if (stateUpdater.compareAndSet(this@ReadWriteMutexWithWriteIntentImpl, state, newState)) return true
                }
            } finally {
                // The hook runs on every exit, also when the upgrade could no longer be cancelled.
                onUpgradeWriteIntentToWriteCancelled()
            }
        }

        /**
         * The refused permit is the full write permit, so releaseWritePermit is used; the write
         * intent stays held by the caller. A permit returned from an upgrade cancelled after it was
         * granted (no onCancellation on that path) also runs the cancellation hook.
         */
        override fun tryReturnRefusedValue(permit: Unit): Boolean = true.also {
            releaseWritePermit()
        }
        override fun returnValue(permit: Unit) {
            releaseWritePermit()
            onUpgradeWriteIntentToWriteCancelled()
        }
    }
}
