/**
 * Acquired from [RWMutexIdea.acquireWriteIntentPermit] or [RWMutexIdea.tryAcquireWriteIntentPermit].
 */
interface WriteIntentPermit : Permit {

    /**
     * Acquires the write permit by upgrading the current write intent permit to the write permit.
     *
     * @throws IllegalStateException if upgrading is already in progress
     */
    suspend fun acquireWritePermit(): WritePermit

    /**
     * Tries to acquire a writing [Permit], which cannot be used to acquire another read/write permit within
     * the coroutine or thread that holds the lock.
     * If cannot be acquired immediately, returns `null`.
     * @throws IllegalStateException if upgrading is already in progress
     */
    fun tryAcquireWritePermit(): WritePermit?
}
