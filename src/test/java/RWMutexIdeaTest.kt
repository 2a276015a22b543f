/*
 * Tests RWMutexIdea through its permits: shared reads, exclusive writes, write intents beside
 * readers, upgrades of an intent and their cancellation, and waiters that leave the line. Each
 * test runs in runBlocking on one thread, so a coroutine launched with start runs until it first
 * suspends, and only then does the test body go on. A permit variable that is still null right
 * after start therefore means its acquire suspended, and settle lets the waiters that a release
 * resumed run on before the next assertion.
 */
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs [block] at once up to its first suspension. */
fun CoroutineScope.start(block: suspend CoroutineScope.() -> Unit) =
    launch(start = CoroutineStart.UNDISPATCHED, block = block)

/**
 * Yields five times, so a waiter resumed by a release, and any waiter it resumes in turn, runs on
 * before the caller checks it.
 */
suspend fun settle() = repeat(5) { yield() }

class RWMutexIdeaTest {
    @Test
    fun sharedReads() = runBlocking {
        val mutex = RWMutexIdea()
        // The false argument means this reader is not cancelled when a writer asks for the mutex.
        val first = mutex.acquireReadPermit(false)
        val second = mutex.tryAcquireReadPermit()!!
        assertNull(mutex.tryAcquireWritePermit())
        first.release()
        second.release()

        val write = mutex.acquireWritePermit()
        assertNull(mutex.tryAcquireReadPermit())
        var read: ReadPermit? = null
        // This reader suspends behind the write permit, so read stays null until the write permit
        // is released and settle has run.
        start { read = mutex.acquireReadPermit(false) }
        assertNull(read)
        write.release()
        settle()
        read!!.release()
        // A second release of the same permit throws IllegalStateException.
        assertThrows<IllegalStateException> { read!!.release() }
        assertNotNull(mutex.tryAcquireWritePermit())
    }

    @Test
    fun exclusiveWrites() = runBlocking {
        val mutex = RWMutexIdea()
        val read = mutex.acquireReadPermit(false)
        var write: WritePermit? = null
        start { write = mutex.acquireWritePermit() }
        assertNull(write)
        read.release()
        settle()
        assertNull(mutex.tryAcquireWritePermit())
        assertNull(mutex.tryAcquireWriteIntentPermit())
        write!!.release()
        mutex.tryAcquireWritePermit()!!.release()
        // Each write permit granted moves writeEpoch on by one in WritePermitImpl's init, so the
        // two grants in this test take it from 0 to 2.
        assertEquals(2L, mutex.writeEpoch)
    }

    @Test
    fun writerCancelsCancellableReaders() = runBlocking {
        val mutex = RWMutexIdea()
        var cause: Throwable? = null
        val cancellable = start {
            val permit = mutex.acquireReadPermit(true)
            try {
                awaitCancellation()
            } catch (e: CancellationException) {
                // The writer's request cancels this reader with ReadCancellationException; the
                // reader releases its permit here, but the writer still waits for the plain
                // reader.
                cause = e
                permit.release()
            }
        }
        val plain = mutex.acquireReadPermit(false)
        var write: WritePermit? = null
        start { write = mutex.acquireWritePermit() }
        settle()
        assertTrue(cancellable.isCancelled)
        assertSame(ReadCancellationException, cause)
        assertNull(write)
        plain.release()
        settle()
        assertNotNull(write)
    }

    @Test
    fun writeIntent() = runBlocking {
        val mutex = RWMutexIdea()
        val read = mutex.acquireReadPermit(false)
        val intent = mutex.acquireWriteIntentPermit()
        assertNull(mutex.tryAcquireWritePermit())
        assertNull(mutex.tryAcquireWriteIntentPermit())
        // A held intent with no upgrade pending still lets new readers in.
        assertNotNull(mutex.tryAcquireReadPermit())
        var second: WriteIntentPermit? = null
        start { second = mutex.acquireWriteIntentPermit() }
        assertNull(second)
        intent.release()
        settle()
        assertNotNull(second)
        read.release()
    }

    @Test
    fun upgrade() = runBlocking {
        val mutex = RWMutexIdea()
        val read = mutex.acquireReadPermit(false)
        val intent = mutex.acquireWriteIntentPermit()
        // With a reader in, the upgrade fails; downgradeState puts the state back to 0, so a later
        // upgrade can start.
        assertNull(intent.tryAcquireWritePermit())
        var write: WritePermit? = null
        start { write = intent.acquireWritePermit() }
        assertNull(mutex.tryAcquireReadPermit())
        // While the suspended upgrade is in progress, state is 1, so the compareAndSet in
        // startUpgrade fails and throws.
        assertThrows<IllegalStateException> { intent.tryAcquireWritePermit() }
        read.release()
        settle()
        write!!.release()
        assertEquals(1L, mutex.writeEpoch)

        // The write part is given back; the intent stays held and can be upgraded again.
        assertNull(mutex.tryAcquireWriteIntentPermit())
        // The intent is still held and its state is back at 0, so with no reader left this second
        // upgrade succeeds at once.
        intent.tryAcquireWritePermit()!!.release()
        intent.release()
        assertNotNull(mutex.tryAcquireWritePermit())
    }

    @Test
    fun cancelledUpgradeLeavesTheIntentHeld() = runBlocking {
        val mutex = RWMutexIdea()
        val read = mutex.acquireReadPermit(false)
        val intent = mutex.acquireWriteIntentPermit()
        val upgrade = start { intent.acquireWritePermit() }
        upgrade.cancel()
        settle()
        // The test expects the cancelled upgrade to let readers in again while the intent stays
        // held.
        mutex.tryAcquireReadPermit()!!.release()
        read.release()
        assertNull(mutex.tryAcquireWriteIntentPermit())
        intent.tryAcquireWritePermit()!!.release()

        // Cancelled after the permit was granted, before the upgrade ran on.
        val reader = mutex.acquireReadPermit(false)
        // Releasing the reader grants the write permit to this suspended upgrade before it runs
        // on, and cancel comes in between.
        val prompt = start { intent.acquireWritePermit() }
        reader.release()
        prompt.cancel()
        prompt.join()
        intent.tryAcquireWritePermit()!!.release()
        intent.release()
        assertNotNull(mutex.tryAcquireWritePermit())
    }

    @Test
    fun waitersLeaveTheLineAndTheOthersAreServed() = runBlocking {
        val mutex = RWMutexIdea()
        val write = mutex.acquireWritePermit()
        val got = mutableListOf<Permit>()
        val readers = List(3) { start { got += mutex.acquireReadPermit(false) } }
        val writer = start { got += mutex.acquireWritePermit() }
        start { got += mutex.acquireWriteIntentPermit() }
        readers[1].cancel()
        writer.cancel()
        settle()
        write.release()
        settle()
        // The two remaining readers and the intent are granted together; the cancelled reader and
        // writer get nothing.
        assertEquals(3, got.size)
        got.forEach { it.release() }
        assertNotNull(mutex.tryAcquireWritePermit())
    }

    @Test
    fun writersAreServedInTheOrderTheyCame() = runBlocking {
        val mutex = RWMutexIdea()
        val write = mutex.acquireWritePermit()
        val order = mutableListOf<Int>()
        // The three writers suspend in order 0, 1, 2; each takes the permit, records its index and
        // releases it, which lets the next one in.
        repeat(3) { i -> start { mutex.acquireWritePermit().also { order += i }.release() } }
        write.release()
        settle()
        assertEquals(listOf(0, 1, 2), order)
    }
}
