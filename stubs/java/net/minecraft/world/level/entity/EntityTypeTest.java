/* Stand-in for Minecraft 1.21.1's EntityTypeTest (stubs/): a typed cast used to filter entities. */
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);

    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return clazz.isInstance(value) ? clazz.cast(value) : null; }

            @Override public Class<? extends B> getBaseClass() { return clazz; }
        };
    }
}
