/*
 * Drives CancellableQueueSynchronizer through Line, a subclass that records each value passed to
 * tryReturnRefusedValue and returnValue and lets a test choose what onCancellation answers.
 * Because tryReturnRefusedValue always returns false, every refused value also reaches
 * returnValue. runLine starts the waiters undispatched, so each one is in line, in order, before
 * the test body runs, and got lists values in the order the waiters resumed.
 */
package cqs

import cqs.CancellableQueueSynchronizer.CancellationMode
import cqs.CancellableQueueSynchronizer.ResumeMode

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.Waiter
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutineReusable
import kotlinx.coroutines.yield

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CancellableQueueSynchronizerTest {
    private class Line(val waitsUntilCompleted: Boolean = false) : CancellableQueueSynchronizer<Int>() {
        override val resumeMode get() = ResumeMode.ASYNC
        override val cancellationMode get() = CancellationMode.SMART
        override val cancellationWaitsUntilCompleted get() = waitsUntilCompleted

        var onCancel: () -> Boolean = { true }
        val refused = mutableListOf<Int>()
        val returned = mutableListOf<Int>()

        override fun onCancellation() = onCancel()
        override fun tryReturnRefusedValue(value: Int) = false.also { refused += value }
        override fun returnValue(value: Int) { returned += value }

        suspend fun await(): Int = suspendCancellableCoroutineReusable { suspend(it as Waiter) }
    }

    private fun runLine(line: Line, waiters: Int, test: suspend (List<Job>, List<Int>) -> Unit) =
        runBlocking {
            val got = mutableListOf<Int>()
            val jobs = List(waiters) { launch(start = CoroutineStart.UNDISPATCHED) { got += line.await() } }
            test(jobs, got)
        }

    @Test
    fun valuesGoFirstComeFirstServedAndWaitForLateWaiters() {
        val line = Line()
        // With no waiter yet, the value 1 is left in a value place; the first waiter takes it
        // without suspending.
        line.resume(1)
        runLine(line, 3) { _, got ->
            line.resume(2)
            line.resume(3)
            repeat(3) { yield() }
            assertEquals(listOf(1, 2, 3), got)
        }
    }

    @Test
    fun cancelledWaitersLeaveOrRefuse() {
        val line = Line()
        runLine(line, 3) { jobs, got ->
            // A value that reaches the place while its waiter leaves goes on to the next one.
            line.onCancel = { line.resume(10); true }
            // The value 10 is stored in the place of the cancelled waiter, and once that waiter
            // leaves, resume passes 10 to the waiter of the second job.
            jobs[0].cancel()
            // A refusing place stays in line and hands the next value back.
            line.onCancel = { false }
            jobs[2].cancel()
            // The place of the third job now heads the line with a REFUSED decision, so 20 goes to
            // refuse and is recorded in both lists.
            line.resume(20)
            repeat(3) { yield() }
            assertEquals(listOf(10), got)
            assertEquals(listOf(20), line.refused)
            assertEquals(listOf(20), line.returned)
        }
    }

    @Test
    fun cancellationWaitsForTheRefusedValue() {
        val line = Line(waitsUntilCompleted = true)
        line.onCancel = { thread { Thread.sleep(50); line.resume(7) }; false }
        runLine(line, 1) { jobs, _ ->
            jobs[0].cancel()
            assertEquals(listOf(7), line.returned)
        }
    }
}
