/* Stand-in for Minecraft 1.21.1's EntityType (stubs/): a factory plus size and save setting; vanilla types the code names. */
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            Builder.of(Display.BlockDisplay::new, MobCategory.MISC).sized(0f, 0f));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player",
            Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f).noSave());

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private String descriptionId;

    private EntityType(EntityFactory<T> factory, boolean serialize, EntityDimensions dimensions) {
        this.factory = factory; this.serialize = serialize; this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> b) {
        return BuiltInRegistries.ENTITY_TYPE.registerEntry(ResourceLocation.withDefaultNamespace(id), b.build(id));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static Optional<EntityType<?>> by(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        return id == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(id);
    }

    /** Makes the entity named by the tag's "id" and loads the tag into it. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return by(tag).map(t -> t.create(level)).map(e -> { e.load(tag); return e; });
    }

    public T create(Level level) { return factory.create(this, level); }

    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }

    public EntityDimensions getDimensions() { return dimensions; }
    public boolean canSerialize() { return serialize; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation k = getKey(this);
            descriptionId = k == null ? "entity.unregistered" : "entity." + k.getNamespace() + "." + k.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override public String toString() { ResourceLocation k = getKey(this); return k == null ? "EntityType[?]" : k.toString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private boolean serialize = true;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        /**
         * The category is ignored here; the game's builder keeps it on the type it builds.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eye) { dimensions = dimensions.withEyeHeight(eye); return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        /**
         * Does nothing in this stub, whereas the game's builder marks the type as immune to fire.
         */
        public Builder<T> fireImmune() { return this; }
        /** Tracking range and update interval only matter for network sync, which the host does not do. */
        public Builder<T> clientTrackingRange(int r) { return this; }
        public Builder<T> updateInterval(int i) { return this; }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, serialize, dimensions);
        }
    }
}
