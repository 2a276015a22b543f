package cqs

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Waiter
import kotlinx.coroutines.internal.Segment

/**
 * A first-come, first-served line of suspended waiters. Each [resume] hands its value to the oldest
 * place in line that has not been left; with [ResumeMode.ASYNC] a resume that comes before its
 * waiter leaves the value in a place of its own, and the [suspend] that comes to that place goes on
 * at once with it. With [CancellationMode.SMART] a cancelled waiter asks [onCancellation] whether
 * it may leave; if not, its place stays in line and refuses the value that comes to it, which then
 * goes to [tryReturnRefusedValue] and, if that returns false, to [returnValue].
 *
 * A ReentrantLock guards the line only; waiters are resumed and callbacks run after it is released.
 */
abstract class CancellableQueueSynchronizer<T> {
    enum class ResumeMode { ASYNC }
    enum class CancellationMode { SMART }

    abstract val resumeMode: ResumeMode
    abstract val cancellationMode: CancellationMode

    /**
     * When true, the cancelled waiter goes on only after its whole cancellation is done, the return
     * of a refused value included.
     */
    open val cancellationWaitsUntilCompleted: Boolean get() = false

    /**
     * Called when a waiting coroutine is cancelled: true if the waiter has left the line, false if a
     * value is on its way to its place (or may come to it), which is then refused.
     */
    abstract fun onCancellation(): Boolean
    /**
     * On false the same refused value goes on to returnValue.
     */
    abstract fun tryReturnRefusedValue(value: T): Boolean
    abstract fun returnValue(value: T)

    private val lock = ReentrantLock()
    /**
     * Signalled when resume stores a value in a place whose cancellation handler may be blocked in
     * REFUSED_WAITING.
     */
    private val valueArrived = lock.newCondition()
    // Waiter places, or value places that a resume left before its waiter came; never both kinds at once.
    private val places = ArrayDeque<Place>()

    /**
     * A value place at the head is taken at once; otherwise the waiter joins the tail. Since both
     * kinds never wait together, only the head is checked.
     */
    internal fun suspend(waiter: Waiter) {
        val place = Place(waiter)
        val valuePlace = lock.withLock {
            val first = places.firstOrNull()
            if (first != null && first.waiter == null) places.removeFirst()
            else null.also { places.addLast(place) }
        }
        // Outside the lock: for a waiter cancelled already, Place.onCancellation runs right here.
        if (valuePlace == null) return waiter.invokeOnCancellation(place, 0)
        @Suppress("UNCHECKED_CAST")
        val value = valuePlace.value as T
        // A continuation cancelled already makes tryResume give null, and the value goes straight
        // to returnValue rather than back into the line.
        val token = tryResume(waiter, value) ?: return returnValue(value)
        waiter.completeResume(token)
    }

    fun resume(value: T) {
        var token: Any? = null
        val place = lock.withLock {
            val first = places.firstOrNull()
            if (first == null || first.waiter == null) {
                // No waiter at the head, so the value is parked for the next suspend.
                places.addLast(Place(null).also { it.value = value })
                return
            }
            places.removeFirst()
            // Under the lock, so that a cancelled waiter cannot have gone on and suspended again.
            if (first.decision == UNDECIDED) token = tryResume(first.waiter, value)
            // The waiter was cancelled first: while its handler is still at work, it takes the value.
            if (token == null && (first.decision == UNDECIDED || first.decision == REFUSED_WAITING)) {
                // The handler that decides next finds hasValue set and passes the value on or
                // refuses it.
                first.value = value
                first.hasValue = true
                valueArrived.signalAll()
                return
            }
            first
        }
        // Reached only for a REFUSED place: the value goes to tryReturnRefusedValue, then
        // returnValue.
        if (token != null) place.waiter!!.completeResume(token!!)
        else refuse(value)
    }

    @OptIn(InternalCoroutinesApi::class)
    private fun tryResume(waiter: Waiter, value: T): Any? =
        // A coroutine cancelled after this resume but before it runs on hands the value back.
        waiter.asContinuation().tryResume(value, null) { returnValue(value) }

    @OptIn(InternalCoroutinesApi::class)
    private fun Waiter.completeResume(token: Any) = asContinuation().completeResume(token)

    @Suppress("UNCHECKED_CAST")
    private fun Waiter.asContinuation() = this as CancellableContinuation<T>

    private fun refuse(value: T) {
        if (!tryReturnRefusedValue(value)) returnValue(value)
    }

    /**
     * One waiter's or one early value's spot in line; a Segment with a single slot, so it can
     * serve as the cancellation handler for index 0.
     */
    private inner class Place(val waiter: Waiter?) : Segment<Place>(0, null, 0) {
        var value: T? = null
        var hasValue = false
        var decision = UNDECIDED

        override val numberOfSlots: Int get() = 1

        override fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext) {
            val left = this@CancellableQueueSynchronizer.onCancellation()
            lock.withLock {
                decision = if (left) LEFT else if (cancellationWaitsUntilCompleted) REFUSED_WAITING else REFUSED
                // A place that already holds a value was taken off the line by resume.
                if (left && !hasValue) places.remove(this)
                // Here false means the value was already granted and its resume is under way.
                if (decision == REFUSED_WAITING) while (!hasValue) valueArrived.await()
                // A refusing place with no value yet stays in line; the later resume sees REFUSED
                // and refuses the value itself.
                if (!hasValue) return
            }
            @Suppress("UNCHECKED_CAST")
            val value = value as T
            // A waiter that left hands the value on to the next place in line.
            if (left) resume(value) else refuse(value)
        }
    }

    private companion object {
        /**
         * Set once by the cancellation handler; resume tries to resume only UNDECIDED places.
         */
        const val UNDECIDED = 0
        const val LEFT = 1
        const val REFUSED = 2
        const val REFUSED_WAITING = 3
    }
}
