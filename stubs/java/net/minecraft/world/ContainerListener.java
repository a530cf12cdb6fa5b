/* Stand-in for Minecraft 1.21.1's ContainerListener (stubs/): told when a SimpleContainer changes. */
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
