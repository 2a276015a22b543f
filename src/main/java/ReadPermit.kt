/**
 * Marker for permits returned by RWMutexIdea's read-acquire methods.
 */
interface ReadPermit : Permit
