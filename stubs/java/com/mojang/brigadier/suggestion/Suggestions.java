/* Stand-in for Mojang brigadier's Suggestions (stubs/): the collected completion texts. */
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
