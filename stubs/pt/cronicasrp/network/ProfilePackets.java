// Stand-in for Chronicles RP's packet ids.
package pt.cronicasrp.network;

public final class ProfilePackets {
    public static final int SYNC = 1;

    private ProfilePackets() {}
}
