/*
 * Looks up the core WorkstationAccess.allow(ServerPlayer, BlockPos) method by reflection, once,
 * and calls it to decide workstation access. If the core class is absent every request is allowed,
 * and if it is present but has no matching method, class initialization fails.
 */
package com.example.servearms;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Optional bridge to the core WorkstationAccess permission check; allows everything when the
 *  core is absent. */
public final class WorkstationBridge {
    /**
     * Resolved once in the static initializer; the IllegalStateException from find() surfaces as a
     * class-initialization error the first time WorkstationBridge is used.
     */
    private static final Method GATE = find();

    private WorkstationBridge() {
    }

    private static Method find() {
        try {
            return Class.forName("com.example.serveconomy.WorkstationAccess")
                    .getMethod("allow", ServerPlayer.class, BlockPos.class);
        } catch (ClassNotFoundException missingCore) {
            return null;
        } catch (ReflectiveOperationException incompatibleCore) {
            throw new IllegalStateException("Core workstation permission API mismatch",
                    incompatibleCore);
        }
    }

    public static boolean allow(ServerPlayer player, BlockPos pos) {
        if (GATE == null) return true;
        try {
            // Only a Boolean.TRUE result allows access; null or any other return value denies it.
            return Boolean.TRUE.equals(GATE.invoke(null, player, pos));
        } catch (ReflectiveOperationException ignored) {
            // A failed invocation denies access, unlike a missing core class, which allows
            // everything.
            return false;
        }
    }
}
