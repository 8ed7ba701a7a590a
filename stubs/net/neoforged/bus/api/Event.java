// Stand-in for NeoForge's event base class.
package net.neoforged.bus.api;

public abstract class Event {}
