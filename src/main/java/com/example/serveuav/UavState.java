/*
 * Integer codes for the UAV flight states, plus their display labels.
 */
package com.example.serveuav;

public final class UavState {
    public static final int IDLE = 0;
    public static final int LAUNCH = 1;
    public static final int CRUISE = 2;
    public static final int RECON = 3;
    public static final int ATTACK = 4;
    public static final int RETURN = 5;
    public static final int LANDED = 6;
    public static final int LOST = 7;

    private UavState() {
    }

    /**
     * Maps a code to its display label; any value outside 0 to 7 returns "?" instead of throwing.
     */
    public static String name(int s) {
        return switch (s) {
            case IDLE -> "Готов к пуску";
            case LAUNCH -> "Старт";
            case CRUISE -> "Полёт к цели";
            case RECON -> "Разведка";
            case ATTACK -> "Атака";
            case RETURN -> "Возвращение";
            case LANDED -> "На земле";
            case LOST -> "Потерян";
            default -> "?";
        };
    }
}
