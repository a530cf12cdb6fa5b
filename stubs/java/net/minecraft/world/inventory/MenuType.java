/* Stand-in for Minecraft 1.21.1's MenuType (stubs/): a registered menu kind with the factory that builds its
   client-side menu; the generic chest types are registered by id. */
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = register("generic_9x1", (id, inv) -> ChestMenu.blank(MenuType.GENERIC_9x1, id, inv, 1));
    public static final MenuType<ChestMenu> GENERIC_9x2 = register("generic_9x2", (id, inv) -> ChestMenu.blank(MenuType.GENERIC_9x2, id, inv, 2));
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", (id, inv) -> ChestMenu.blank(MenuType.GENERIC_9x3, id, inv, 3));
    public static final MenuType<ChestMenu> GENERIC_9x4 = register("generic_9x4", (id, inv) -> ChestMenu.blank(MenuType.GENERIC_9x4, id, inv, 4));
    public static final MenuType<ChestMenu> GENERIC_9x5 = register("generic_9x5", (id, inv) -> ChestMenu.blank(MenuType.GENERIC_9x5, id, inv, 5));
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6", (id, inv) -> ChestMenu.blank(MenuType.GENERIC_9x6, id, inv, 6));

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String id, MenuSupplier<T> supplier) {
        return Registry.register(BuiltInRegistries.MENU, ResourceLocation.withDefaultNamespace(id), new MenuType<>(supplier));
    }

    /** Builds the menu on the receiving (client) side. */
    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** NeoForge's form: the client menu built with the extra data the server wrote when opening it. */
    public T create(int containerId, Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        return constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> f
                ? f.create(containerId, inventory, extraData) : constructor.create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
