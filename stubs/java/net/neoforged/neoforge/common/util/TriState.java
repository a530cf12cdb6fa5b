/* Stand-in for NeoForge's TriState (stubs/): allow, deny or leave to the default rules. */
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
