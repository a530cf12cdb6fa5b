/* Stand-in for the voice chat API's Event (stubs/): base of the voice chat events plugins listen to. */
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
