internal class WritePermitImpl(
    private val mutex: RWMutexIdeaImpl,
) : WritePermit {
    init {
        // Only the holder of the write lock gets here, so the increment cannot race.
        mutex._writeEpoch++
    }

    /**
     * Releasing does not touch _writeEpoch; only granting a permit moves it.
     */
    override fun release() = mutex.mutex.releaseWritePermit()
}
