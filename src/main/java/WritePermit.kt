/**
 * Held alone. Each one granted, also by upgrading a write intent, moves RWMutexIdea.writeEpoch on.
 */
interface WritePermit : Permit
