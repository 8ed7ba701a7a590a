package pt.garsadex.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Monotonic per-player activity counting. Only whole elapsed minutes are counted; the partial
 * remainder stays available for the next sample.
 */
public final class OnlineActivity {
    public static final long MINUTE_NANOS = 60_000_000_000L;
    private static final long NANOS_PER_MILLI = 1_000_000L;
    /**
     * Per player, the monotonic nanoTime point up to which minutes have already been counted.
     */
    private final Map<UUID, Long> countedThrough = new HashMap<>();

    /** Starts a new session, discarding any uncounted time. */
    public void login(UUID player, long nowNanos) {
        countedThrough.put(Objects.requireNonNull(player, "Player"), nowNanos);
    }

    /** Starts counting only if the player is not already tracked. */
    public void observe(UUID player, long nowNanos) {
        countedThrough.putIfAbsent(Objects.requireNonNull(player, "Player"), nowNanos);
    }

    /** Ends the session, discarding any uncounted time for that player. */
    public void logout(UUID player) {
        countedThrough.remove(Objects.requireNonNull(player, "Player"));
    }

    /**
     * Returns the whole minutes elapsed since the last counted point and advances that point by them;
     * an untracked player starts counting now, and a clock that went backwards resets the point.
     */
    public int elapsedMinutes(UUID player, long nowNanos) {
        Objects.requireNonNull(player, "Player");
        Long previous = countedThrough.putIfAbsent(player, nowNanos);
        if (previous == null) return 0;
        long elapsed = nowNanos - previous;
        if (elapsed < 0) { countedThrough.put(player, nowNanos); return 0; }
        int minutes = (int) (elapsed / MINUTE_NANOS);
        // Advances by whole minutes only; 150 s elapsed yields 2 minutes and leaves 30 s for the
        // next sample.
        if (minutes > 0) countedThrough.put(player, previous + minutes * MINUTE_NANOS);
        return minutes;
    }

    /**
     * Counts whole minutes within the current Treasury period, clamping the session start to the period
     * start and the sample to the period deadline, and records them as activity.
     */
    public int recordCompletedMinutes(Treasury treasury, UUID player, String name, long nowMillis, long nowNanos) {
        Objects.requireNonNull(treasury, "Treasury");
        if (nowMillis < 0) throw new IllegalArgumentException("Invalid activity time");
        long deadline = treasury.nextCycleAt();
        if (deadline < 0 || treasury.pendingBatch() != null
                || nowMillis < treasury.periodStartedAt()) {
            // No open period: restart the session without crediting any minute.
            login(player, nowNanos);
            return 0;
        }
        long periodAgeNanos = nanos(nowMillis - treasury.periodStartedAt());
        long periodStartNanos = nowNanos - periodAgeNanos;
        Long previous = countedThrough.get(player);
        // Time counted before the current period began is dropped by moving the point forward to
        // the period start.
        if (previous != null && periodStartNanos - previous > 0) countedThrough.put(player, periodStartNanos);
        long sampleNanos = nowNanos;
        boolean closing = nowMillis >= deadline;
        // Rewinds the sample to the deadline; 5000 ms past it subtracts 5,000,000,000 ns.
        if (closing) sampleNanos -= nanos(nowMillis - deadline);
        int minutes = elapsedMinutes(player, sampleNanos);
        // After closing, the session restarts at now so time past the deadline is not credited to
        // this period.
        if (closing) login(player, nowNanos);
        if (minutes > 0) treasury.recordActivity(player, name, minutes,
                closing ? deadline - 1 : nowMillis);
        return minutes;
    }

    private static long nanos(long millis) {
        // Clamps to Long.MAX_VALUE where millis * 1,000,000 would overflow a long.
        return millis > 9_223_372_036_854L ? Long.MAX_VALUE : millis * NANOS_PER_MILLI;
    }
}
