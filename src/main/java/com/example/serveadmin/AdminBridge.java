/*
 * Calls static methods of a class looked up by name at call time, so this code links and runs
 * whether or not that class is on the classpath. Every failure, whether the class or method is
 * missing, the target throws, or the result cannot be cast, is turned into a fixed fallback value.
 */
package com.example.serveadmin;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;

/**
 * Рефлексивный мост к {@code com.example.serveconomy.AdminApi}.
 *
 * Класс подгружается через {@code Class.forName} лишь в момент вызова, ошибки глотаются:
 * если экономики нет, методы возвращают значения-заглушки.
 */
final class AdminBridge {

    private AdminBridge() {}

    private static final String CLS = "com.example.serveconomy.AdminApi";

    /** Отражённый вызов {@code AdminApi.<name>(args...)}. Кидает при отсутствии класса/метода. */
    private static Object call(String name, Class<?>[] sig, Object... args) throws ReflectiveOperationException {
        // The class and method are looked up on every call without caching; the signature must
        // match exactly, including the primitive boolean and double types.
        Method m = Class.forName(CLS).getMethod(name, sig);
        return m.invoke(null, args);
    }

    /** Есть ли класс AdminApi. */
    static boolean present() {
        // Catching Throwable also covers linkage errors raised while the class loads, not only
        // ClassNotFoundException.
        try { Class.forName(CLS); return true; } catch (Throwable t) { return false; }
    }

    /** Результат {@code AdminApi.snapshot} или "" при ошибке. */
    static String snapshot(MinecraftServer server) {
        try { return (String) call("snapshot", new Class<?>[]{MinecraftServer.class}, server); }
        catch (Throwable t) { return ""; }
    }

    /** Вызов {@code AdminApi.setWar}. */
    static String setWar(MinecraftServer server, String owner, String other, boolean war) {
        // The boolean is boxed by the varargs call, and invoke unboxes it to match boolean.class.
        try { return (String) call("setWar", new Class<?>[]{MinecraftServer.class, String.class, String.class, boolean.class}, server, owner, other, war); }
        catch (Throwable t) { return "Нужен ServerCore"; }
    }

    /** Вызов {@code AdminApi.treasury}. */
    static String treasury(String countryId, double amount, String reason) {
        try { return (String) call("treasury", new Class<?>[]{String.class, double.class, String.class}, countryId, amount, reason); }
        catch (Throwable t) { return "Нужен ServerCore"; }
    }
}
