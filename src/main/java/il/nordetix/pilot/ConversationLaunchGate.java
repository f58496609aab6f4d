/*
 * Single-use gate for a conversation launch: source() classifies the entry, offer() stamps a time
 * and consume() claims it once. State goes idle (offeredAt -1), then offered, then claimed until
 * clear().
 */
package il.nordetix.pilot;

final class ConversationLaunchGate {
  static enum Source { VERIFIED_HOME, PROTECTED_ENTRY_HIDDEN_CALLER, REJECTED }

  private long offeredAt = -1;
  private boolean claimed;

  /**
   * An unknown caller at a protected entry passes as PROTECTED_ENTRY_HIDDEN_CALLER; a known one
   * must match home.
   */
  static Source source(boolean protectedEntry, boolean homeHasPermission, boolean identityKnown, boolean matchesHome) {
    return protectedEntry && homeHasPermission
        ? identityKnown ? (matchesHome ? Source.VERIFIED_HOME : Source.REJECTED) : Source.PROTECTED_ENTRY_HIDDEN_CALLER
        : Source.REJECTED;
  }

  synchronized boolean offer(Source source, boolean ordinaryIcon, boolean restored, boolean fromHistory, boolean unlocked, boolean busy, long now) {
    if (busy || claimed || offeredAt >= 0) return false;
    if (source == Source.REJECTED || !ordinaryIcon || restored || fromHistory || !unlocked) return false;
    offeredAt = now;
    return true;
  }

  synchronized boolean consume(long now, boolean foreground, boolean activeLink, boolean trustedParent) {
    if (offeredAt < 0 || claimed) return false;
    // An offer is only honoured within one minute of being made.
    boolean valid = foreground && activeLink && trustedParent && now >= offeredAt && now - offeredAt <= 60_000;
    // Any failed check clears the offer. For example, an offer at 1,000 consumed at 61,001 is
    // 60,001 ms old and is refused.
    if (!valid) { clear(); return false; }
    offeredAt = -1;
    claimed = true;
    return true;
  }

  synchronized boolean busy() { return offeredAt >= 0 || claimed; }
  synchronized boolean pending() { return offeredAt >= 0; }

  synchronized void clear() {
    offeredAt = -1;
    claimed = false;
  }
}
