// Stand-in for Chronicles RP's money limits: balances are cents up to MAX_CENTS.
package pt.cronicasrp.domain;

public final class Money {
    public static final long MAX_CENTS = 900_000_000_000_000_000L;

    private Money() {}
}
