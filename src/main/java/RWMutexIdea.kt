/**
 * Every permit from this interface is held by one coroutine or thread and released once by calling
 * Permit.release. Permits are not reentrant, so the holder must not request another read, write or
 * write-intent permit until it has released the one it holds. Only readers that asked for
 * cancellation at acquisition can be cancelled when a writer suspends. Readers from
 * tryAcquireReadPermit are never cancelled and keep a writer waiting until they release.
 */
interface RWMutexIdea {

    /**
     * @return the reading [Permit], which is not reentrant (and hence cannot be used to acquire another read/write
     * permit within the coroutine or thread that holds the lock) and should be manually released via [Permit.release].
     *
     * The algorithm is as follows:
     * - If there is an active writer, suspend;
     * - Otherwise, increment the number of active readers, return the permit to the caller, and start reading.
     *
     * ***Important note***: the reader's thread or coroutine may be cancelled if a writer acquires the write
     * permit while there are active readers, preventing possible read operation starvation.
     * The cancellation of reading operations is implemented cooperatively and requires the reader to be suspending.
     *
     * @param cancelOnAcquireWritePermit whether the reader should be cancelled by a writer if a write
     * permit has been acquired.
     */
    suspend fun acquireReadPermit(cancelOnAcquireWritePermit: Boolean): ReadPermit

    /**
     * Tries to acquire reading [Permit], which is not reentrant (and hence cannot be used to acquire another read/write
     * permit within the coroutine or thread that holds the lock) and should be manually released via [Permit.release].
     * If the reading permit cannot be acquired immediately, returns `null`.
     *
     * The algorithm is as follows:
     * - If there is an active writer, return `null`;
     * - Otherwise, increment the number of active readers, return the permit to the caller, and start reading.
     *
     * @return the reading [Permit] or `null` if it cannot be acquired immediately.
     */
    fun tryAcquireReadPermit(): ReadPermit?

    /**
     * @return the writing [Permit], which is not reentrant (and hence cannot be used to acquire another read/write
     * permit within the coroutine or thread that holds the lock) and should be manually released via [Permit.release].
     *
     * The algorithm is as follows:
     * - If there are no active readers, acquire the write permit;
     * - Otherwise, suspend **without** blocking the active reader's threads;
     * - On the next [Permit.release] call of any active reader's permit, resume all waiting writers.
     *
     * ***Important note***: during the suspension of the writer, all active readers are cancelled (if they also
     * support being canceled) to prevent writer starvation.
     */
    suspend fun acquireWritePermit(): WritePermit

    /**
     * Tries to acquire a writing [Permit], which is not reentrant (and hence cannot be used to acquire another
     * read/write permit within the coroutine or thread that holds the lock) and should be manually released via
     * [Permit.release].
     * If the writing permit cannot be acquired immediately, returns `null`.
     *
     * The algorithm is as follows:
     * - If there are active readers, return `null`;
     * - Otherwise, acquire the permit.
     *
     * @return the writing [Permit] or `null` if it cannot be acquired immediately.
     */
    fun tryAcquireWritePermit(): WritePermit?

    /**
     * @return the write intent [Permit], which is not reentrant
     * (and hence cannot be used to acquire another read/write permit within the coroutine or thread that holds the lock)
     * and should be manually released via [Permit.release].
     *
     * The algorithm of acquiring the write intent permit is as follows:
     * - If there is an active writer, suspend. On resumption, attempt again.
     * - Otherwise, the write intent permit is acquired.
     *
     * Upon releasing the write intent permit, there is no guarantee that it will be passed to the next waiting writer.
     * Nevertheless, it will be acquired by another writer eventually with the write permit, or it will be downgraded.
     */
    suspend fun acquireWriteIntentPermit(): WriteIntentPermit

    /**
     * Tries to acquire the write intent [Permit] which cannot be used to acquire another read/write permit within
     * the coroutine or thread holding it and should be manually released via [Permit.release].
     *
     * If the write intent permit cannot be acquired immediately, returns `null`.
     *
     * The algorithm of acquiring the write intent permit is as follows:
     * - If there is an active or resuming writer, return `null`.
     * - Otherwise, attempt to acquire the permit. Upon failure, return `null`.
     * - Otherwise, return the write intent permit to the caller.
     */
    fun tryAcquireWriteIntentPermit(): WriteIntentPermit?

    /**
     * Returns the current write epoch.
     */
    val writeEpoch: Long
}

/**
 * The default instance cancels a cancellable reader's coroutine with ReadCancellationException
 * when a writer suspends. Code that reads with cancellation enabled should expect that exception
 * at its next suspension point.
 */
fun RWMutexIdea(): RWMutexIdea = RWMutexIdeaImpl()
