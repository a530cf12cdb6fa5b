/* Stand-in for FML's IModBusEvent (stubs/): marks events that are posted on the mod buses. */
package net.neoforged.fml.event;

public interface IModBusEvent {
}
