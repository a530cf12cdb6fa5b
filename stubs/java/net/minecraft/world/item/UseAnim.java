/* Stand-in for Minecraft 1.21.1's UseAnim (stubs/): how an item in use is held. */
package net.minecraft.world.item;

public enum UseAnim { NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH }
