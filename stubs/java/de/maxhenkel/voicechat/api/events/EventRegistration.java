/* Stand-in for the voice chat API's EventRegistration (stubs/): plugins add listeners per event class. */
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> listener);
}
