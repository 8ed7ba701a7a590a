// Stand-in for NeoForge's registration event, posted on the mod bus when the host registers.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

/**
 * Empty here; NeoForge's real event offers register methods.
 */
public class RegisterEvent extends Event {}
