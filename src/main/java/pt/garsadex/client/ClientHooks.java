package pt.garsadex.client;

/** Client-only UI entry points kept behind a server-safe boundary. */
public final class ClientHooks {
  /**
   * Static entry points only; never instantiated.
   */
  private ClientHooks() {}

  /** Passes the treasury payload to the treasury screen. */
  public static void open(String json) {
    // Only this class names TreasuryScreen, so common code can refer to ClientHooks without
    // loading screen classes on a dedicated server.
    TreasuryScreen.receive(json);
  }
}
