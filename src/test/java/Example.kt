import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

/**
 * Takes a write intent while a reader holds a permit and upgrades it once the reader has released.
 */
fun main() = runBlocking {
    val mutex = RWMutexIdea()
    val read = mutex.acquireReadPermit(cancelOnAcquireWritePermit = false)
    println("reader holds a read permit")
    val intent = mutex.acquireWriteIntentPermit()
    println("write intent taken beside the reader")
    val upgrade = async { intent.acquireWritePermit() }
    yield()
    // The pending upgrade shuts out new readers, so this prints false.
    println("upgrade waits for the reader; a new reader gets in: ${mutex.tryAcquireReadPermit() != null}")
    read.release()
    println("reader released")
    val write = upgrade.await()
    // One write permit granted since creation, so writeEpoch is 1.
    println("upgraded to a write permit, writeEpoch = ${mutex.writeEpoch}")
    write.release()
    // Releasing the write permit leaves the intent held; it is released on its own.
    intent.release()
    println("write permit and write intent released")
}
