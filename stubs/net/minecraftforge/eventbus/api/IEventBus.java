// Stand-in for the Forge host: the event bus type the mod registers with.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T> void addListener(Consumer<T> listener);

    void register(Object target);

    /**
     * Forge's post returns whether the event was cancelled; this one returns nothing.
     */
    void post(Object event);
}
