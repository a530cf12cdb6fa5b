/* Stand-in for NeoForge's HandlerThread (stubs/): where a payload handler runs; in-process both run on the host thread. */
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
