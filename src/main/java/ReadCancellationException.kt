/*
 * Shared cancellation cause for cancelled readers; readResolve keeps deserialization returning
 * this instance.
 */
import java.util.concurrent.CancellationException

object ReadCancellationException : CancellationException("The running 'read' operation associated " +
            "with the acquired `ReadPermit` has been cancelled by `RWMutexIdea`") {
    private fun readResolve(): Any = ReadCancellationException
}
