/* Stand-in for Mojang brigadier's Message (stubs/): text carried by command errors and suggestions. */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
