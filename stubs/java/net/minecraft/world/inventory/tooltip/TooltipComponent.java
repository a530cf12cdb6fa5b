/* Stand-in for Minecraft 1.21.1's TooltipComponent (stubs/): marker for an image part of an item tooltip. */
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
