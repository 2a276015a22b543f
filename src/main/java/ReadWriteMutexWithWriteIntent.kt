/**
 * Declares a suspending read/write mutex with a write-intent mode that can be upgraded to also
 * hold the write permit. Below it is the Long state layout: four flag bits, a waiting-writer count
 * from bit 4, and an active-reader count from bit 34.
 */
interface ReadWriteMutexWithWriteIntent {

    suspend fun acquireReadPermit()
    fun tryAcquireReadPermit(): Boolean
    fun releaseReadPermit()

    suspend fun acquireWritePermit()
    fun tryAcquireWritePermit(): Boolean
    fun releaseWritePermit()

    suspend fun acquireWriteIntentPermit()
    fun tryAcquireWriteIntentPermit(): Boolean
    fun releaseWriteIntentPermit()

    /* Upon completion, both a write and write intent permits will be acquired. */
    suspend fun upgradeWriteIntentToWrite()
    /* Upon success, both a write and write intent permits will be acquired. */
    fun tryUpgradeWriteIntentToWrite(): Boolean
}

fun ReadWriteMutexWithWriteIntent(): ReadWriteMutexWithWriteIntent = ReadWriteMutexWithWriteIntentImpl()

/**
 * Flag bits 0 to 3 sit below both counts, so they never overlap while waiting writers stay under
 * 2^30.
 */
internal const val WRITE_LOCK_ACQUIRED_BIT = 1L
internal const val WRITE_INTENT_LOCK_ACQUIRED_BIT = 2L
internal const val UPGRADING_WRITE_INTENT_TO_WRITE_BIT = 4L
internal const val RESUMING_WAITING_READERS_BIT = 8L

/* As an Int. */
internal const val WAITING_WRITERS_COUNT_MULTIPLIER = 16L
/* As an Int. */
internal const val ACTIVE_READERS_COUNT_MULTIPLIER = 1L shl 34

/**
 * Sums the parts. For example, write held, 2 waiting writers and 3 readers gives 1 + 2*16 +
 * 3*2^34.
 */
internal fun constructState(
    writePermitAcquired: Boolean,
    writeIntentPermitAcquired: Boolean,
    upgradingWriteIntentToWrite: Boolean,
    resumingWaitingReaders: Boolean,
    waitingWritersCount: Int,
    activeReadersCount: Int,
): Long =
    (if (writePermitAcquired) WRITE_LOCK_ACQUIRED_BIT else 0L) +
            (if (writeIntentPermitAcquired) WRITE_INTENT_LOCK_ACQUIRED_BIT else 0L) +
            (if (upgradingWriteIntentToWrite) UPGRADING_WRITE_INTENT_TO_WRITE_BIT else 0L) +
            (if (resumingWaitingReaders) RESUMING_WAITING_READERS_BIT else 0L) +
            waitingWritersCount*WAITING_WRITERS_COUNT_MULTIPLIER +
            activeReadersCount*ACTIVE_READERS_COUNT_MULTIPLIER

/**
 * The infix or binds tighter than ==, so a flag is set exactly when or-ing its bit leaves the
 * value unchanged.
 */
internal val Long.writePermitAcquired get() = this or WRITE_LOCK_ACQUIRED_BIT == this
internal val Long.writeIntentPermitAcquired get() = this or WRITE_INTENT_LOCK_ACQUIRED_BIT == this
internal val Long.upgradingWriteIntentToWrite get() = this or UPGRADING_WRITE_INTENT_TO_WRITE_BIT == this
internal val Long.resumingWaitingReaders get() = this or RESUMING_WAITING_READERS_BIT == this
/**
 * % 2^34 drops the readers and /16 drops the flags, so the example above yields 2.
 */
internal val Long.waitingWritersCount get() = (
        (this % ACTIVE_READERS_COUNT_MULTIPLIER) / WAITING_WRITERS_COUNT_MULTIPLIER
        ).toInt()
/**
 * Keeps bits from 34 up, so the example yields 3.
 */
internal val Long.activeReadersCount get() = (this / ACTIVE_READERS_COUNT_MULTIPLIER).toInt()
