// Stand-in for Realm Council's saved council state, per server: the current mandate, if any,
// with its governor and its window. Only readable while the host has loaded realmcouncil.
package pt.realmcouncil;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class CouncilData {
    private static final Map<MinecraftServer, CouncilData> BY_SERVER = new WeakHashMap<>();
    public final State state = new State();

    public static synchronized CouncilData get(MinecraftServer server) {
        if (!ModList.get().isLoaded("realmcouncil")) throw new IllegalStateException("Realm Council is not loaded");
        return BY_SERVER.computeIfAbsent(server, ignored -> new CouncilData());
    }

    public static final class State {
        public Mandate mandate;
    }

    public static final class Mandate {
        public final UUID playerId;
        public final String name;
        public final long claimedAt;
        public final long beginsAt;
        public final long endsAt;

        public Mandate(UUID playerId, String name, long claimedAt, long beginsAt, long endsAt) {
            this.playerId = playerId;
            this.name = name;
            this.claimedAt = claimedAt;
            this.beginsAt = beginsAt;
            this.endsAt = endsAt;
        }
    }
}
