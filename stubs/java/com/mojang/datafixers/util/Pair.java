/* Stand-in for DataFixerUpper's Pair (stubs/): two values, as a slot's empty-icon atlas and sprite. */
package com.mojang.datafixers.util;

public record Pair<F, S>(F getFirst, S getSecond) {
}
