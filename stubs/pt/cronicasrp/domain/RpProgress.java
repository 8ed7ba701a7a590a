// Stand-in for Chronicles RP's roleplay progress: reputation and completed missions.
package pt.cronicasrp.domain;

public record RpProgress(int reputation, int missions) {
    public static final int MAX_COUNTER = 1_000_000;

    public RpProgress withReputation(int next) {
        return new RpProgress(next, missions);
    }

    public RpProgress completeMissions(int count) {
        if (count < 0 || count > MAX_COUNTER - missions) throw new IllegalArgumentException("Mission counter out of range");
        return new RpProgress(reputation, missions + count);
    }
}
