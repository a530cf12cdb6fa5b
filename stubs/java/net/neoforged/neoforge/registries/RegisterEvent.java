/* Stand-in for NeoForge's RegisterEvent (stubs/): posted on each mod bus once per registry; entries go into BuiltInRegistries. */
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;

    /**
     * Takes only the key, unlike NeoForge's event, which also carries the registry itself;
     * register looks the registry up in BuiltInRegistries by key instead.
     */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> value) {
        if (registryKey.equals(key)) {
            Registry.register(BuiltInRegistries.registry(key), name, value.get());
        }
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            Registry<T> registry = BuiltInRegistries.registry(key);
            consumer.accept((name, value) -> Registry.register(registry, name, value));
        }
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);
    }
}
