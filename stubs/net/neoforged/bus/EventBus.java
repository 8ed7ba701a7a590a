// Stand-in for NeoForge's event bus: a posted event reaches every listener of its type, in the
// order they were added.
package net.neoforged.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener<T>(Class<T> type, Consumer<T> consumer) {}

    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener<>(eventType, listener));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener<?> listener : listeners) deliver(listener, event);
        return event;
    }

    private static <T> void deliver(Listener<T> listener, Object event) {
        if (listener.type().isInstance(event)) listener.consumer().accept(listener.type().cast(event));
    }
}
