import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal class WriteIntentPermitImpl(
    private val mutex: RWMutexIdeaImpl,
) : WriteIntentPermit {
    @Volatile
    private var state: Int = 0 // 0 - held; 1 - upgrading to a write permit

    override fun release() = mutex.mutex.releaseWriteIntentPermit()

    override suspend fun acquireWritePermit(): WritePermit {
        startUpgrade()
        // A cancelled upgrade is put back by RWMutexIdeaImpl's onUpgradeWriteIntentToWriteCancelled.
        mutex.mutex.upgradeWriteIntentToWrite()
        downgradeState()
        return WritePermitImpl(mutex)
    }

    override fun tryAcquireWritePermit(): WritePermit? {
        startUpgrade()
        val upgraded = mutex.mutex.tryUpgradeWriteIntentToWrite()
        // Reset whether or not the try succeeded, so a failed try leaves the permit free to try
        // again.
        downgradeState()
        return if (upgraded) WritePermitImpl(mutex) else null
    }

    private fun startUpgrade() {
        // Only one upgrade may run at a time per permit; a second call while one is suspended
        // throws IllegalStateException.
        if (!stateUpdater.compareAndSet(this, 0, 1))
            error("Upgrading this write intent permit to a write permit is already in progress")
    }

    /**
     * The write intent stays held; it can be released or upgraded again.
     */
    fun downgradeState() {
        state = 0
    }

    private companion object {
        /**
         * The updater needs state to be a volatile Int field whose name matches the string here.
         */
        private val stateUpdater = AtomicIntegerFieldUpdater.newUpdater(WriteIntentPermitImpl::class.java, "state")
    }
}
