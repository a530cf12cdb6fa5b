/* Stand-in for Minecraft 1.21.1's CollisionContext (stubs/): who asks for a collision shape. */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    Entity getEntity();

    static CollisionContext empty() { return EMPTY; }

    static CollisionContext of(Entity entity) { return () -> entity; }
}
