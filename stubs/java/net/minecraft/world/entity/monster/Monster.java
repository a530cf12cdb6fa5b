/* Stand-in for Minecraft 1.21.1's Monster (stubs/): a hostile living entity. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Monster extends LivingEntity implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }
}
