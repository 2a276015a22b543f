/*
 * Tests ReadWriteMutexWithWriteIntent directly, without permit objects: a release with no matching
 * acquire throws, an intent upgrades once the reader leaves, and a reader that asks during the
 * round that resumed an upgrading intent stays out until the upgrade is done.
 */
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ReadWriteMutexWithWriteIntentTest {
    @Test
    fun bareMutex() = runBlocking {
        val mutex = ReadWriteMutexWithWriteIntent()
        assertEquals(
            "Invalid `releaseReadPermit` invocation: no \"read\" lock is acquired.",
            assertThrows<IllegalStateException> { mutex.releaseReadPermit() }.message
        )
        assertThrows<IllegalStateException> { mutex.releaseWritePermit() }
        assertThrows<IllegalStateException> { mutex.releaseWriteIntentPermit() }
        assertThrows<IllegalStateException> { mutex.tryUpgradeWriteIntentToWrite() }

        mutex.acquireReadPermit()
        mutex.acquireWriteIntentPermit()
        assertFalse(mutex.tryAcquireWritePermit())
        var upgraded = false
        val upgrade = start { mutex.upgradeWriteIntentToWrite(); upgraded = true }
        assertFalse(mutex.tryAcquireReadPermit())
        mutex.releaseReadPermit()
        upgrade.join()
        assertTrue(upgraded)
        // While the intent is upgraded, its release throws until the write permit is released.
        assertThrows<IllegalStateException> { mutex.releaseWriteIntentPermit() }
        mutex.releaseWritePermit()
        mutex.releaseWriteIntentPermit()
        assertTrue(mutex.tryAcquireWritePermit())
    }

    @Test
    fun readersRegisteredDuringARoundStayOutWhileAnUpgradeWaits() = runBlocking {
        // Unconfined and undispatched: each waiter runs on inside the call that resumes it.
        fun unconfined(block: suspend () -> Unit) =
            launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { block() }
        var r2In = false
        val mutex = object : ReadWriteMutexWithWriteIntentImpl() {
            // Called once the upgrade has set its flag, inside the round that resumed the intent.
            override fun onAcquireWritePermitSuspended() {
                unconfined { acquireReadPermit(); r2In = true }
            }
        }
        mutex.acquireWritePermit()
        unconfined { mutex.acquireReadPermit() }
        unconfined {
            mutex.acquireWriteIntentPermit()
            mutex.upgradeWriteIntentToWrite()
            assertFalse(r2In)
            mutex.releaseWritePermit()
            mutex.releaseWriteIntentPermit()
        }
        // This resumes the waiting reader and the intent holder; the holder's upgrade then waits
        // for that reader, and the hook registers a second reader.
        mutex.releaseWritePermit()
        assertFalse(r2In)
        // The upgrade completes inside this call, checks that the second reader is still out, and
        // releases both permits; only then does the second reader get in.
        mutex.releaseReadPermit()
        assertTrue(r2In)
    }
}
