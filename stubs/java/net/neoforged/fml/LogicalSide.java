/* Stand-in for FML's LogicalSide (stubs/): which logical side an event was fired on. */
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
