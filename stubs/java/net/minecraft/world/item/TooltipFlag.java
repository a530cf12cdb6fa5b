/* Stand-in for Minecraft 1.21.1's TooltipFlag (stubs/): whether a tooltip is the advanced (F3+H) kind. */
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();
}
