// Stand-in for NeoForge's event base class (not the real class): what every posted event extends.
package net.neoforged.bus.api;

public abstract class Event {
}
