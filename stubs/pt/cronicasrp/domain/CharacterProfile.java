// Stand-in for Chronicles RP's character profile: whether the player created a character, its
// public name, its digital balance in cents and its progress.
package pt.cronicasrp.domain;

public record CharacterProfile(boolean created, String name, long balance, RpProgress progress) {
    public static final CharacterProfile NONE = new CharacterProfile(false, "", 0, new RpProgress(0, 0));

    public CharacterProfile {
        if (balance < 0 || balance > Money.MAX_CENTS) throw new IllegalArgumentException("Balance out of range");
    }

    public CharacterProfile withBalance(long cents) {
        return new CharacterProfile(created, name, cents, progress);
    }

    public CharacterProfile withProgress(RpProgress next) {
        return new CharacterProfile(created, name, balance, next);
    }
}
