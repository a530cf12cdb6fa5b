/*
 * Looks up an optional external workspace API once by reflection and exposes its four static
 * methods behind null-safe wrappers, so the screens work whether or not that API is present. The
 * static block resolves every method inside one try, and any failure resets all four to null, so
 * they are either all set or all null. create returns an opaque chrome object that render and
 * click later take back, and a null frame makes both return false. Every reflective or linkage
 * failure is swallowed and reported as null, false or nothing.
 */
package com.example.servearms.client.workspace;

import java.lang.reflect.Method;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

final class WorkspaceBridge {
    private static final Method CREATE;
    private static final Method RENDER;
    private static final Method CLICK;
    private static final Method OPEN;

    static {
        Method create = null, render = null, click = null, open = null;
        try {
            // Passing false defers the API class's static initialisation until one of its methods
            // is first invoked.
            Class<?> api = Class.forName("com.example.serveconomyvisual.WorkspaceApi", false, WorkspaceBridge.class.getClassLoader());
            create = api.getMethod("create", IntConsumer.class);
            render = api.getMethod("render", Object.class, GuiGraphics.class, Font.class, int.class, int.class, int.class, String.class, int.class, int.class, int.class);
            click = api.getMethod("click", Object.class, double.class, double.class, int.class);
            open = api.getMethod("openCategory", int.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            create = null;
            render = null;
            click = null;
            open = null;
        }
        CREATE = create;
        RENDER = render;
        CLICK = click;
        OPEN = open;
    }

    static Object create(IntConsumer navigate) {
        if (CREATE == null) return null;
        try {
            return CREATE.invoke(null, navigate);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    static boolean render(
        Object frame,
        GuiGraphics g,
        Font font,
        int w,
        int h,
        int category,
        String title,
        int accent,
        int mx,
        int my
    ) {
        // A non-null frame can only come from a resolved CREATE, so RENDER is known to be resolved
        // here too.
        if (frame == null) return false;
        try {
            RENDER.invoke(null, frame, g, font, w, h, category, title, accent, mx, my);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    static boolean click(Object frame, double x, double y, int button) {
        if (frame == null) return false;
        try {
            return (Boolean) CLICK.invoke(null, frame, x, y, button);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    static void open(int category) {
        if (OPEN != null) try {
            OPEN.invoke(null, category);
        } catch (ReflectiveOperationException | LinkageError ignored) {}
    }
}
