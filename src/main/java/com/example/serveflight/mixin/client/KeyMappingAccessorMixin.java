/*
 * Cast a KeyMapping to this interface to read or overwrite its pending click count and bound key;
 * Mixin generates these field getters and the setter.
 */
package com.example.serveflight.mixin.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to a key mapping's click count and bound key.
 */
@Mixin(KeyMapping.class)
public interface KeyMappingAccessorMixin {
    @Accessor
    int getClickCount();

    @Accessor
    void setClickCount(int clickCount);

    @Accessor
    InputConstants.Key getKey();
}
