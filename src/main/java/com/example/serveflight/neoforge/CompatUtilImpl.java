/*
 * Reports whether a mod id is loaded, using NeoForge's ModList.
 */
package com.example.serveflight.neoforge;

import net.neoforged.fml.ModList;

public class CompatUtilImpl {

    public static boolean isModLoaded(String modid) {
        return ModList.get().isLoaded(modid);
    }

}
