/*
 * The launch sequence of a ballistic silo as a finite state machine with no world access.
 * LauncherBE builds a Ctx of the pad's conditions each tick and for each operator command. tick
 * brings the pad online, counts the timed steps to their Timing lengths, drops READY when the
 * confirm window runs out, ends the countdown in LAUNCHED and resets with the failing reason when
 * a condition is lost mid-sequence. act applies an operator command in order or refuses it with a
 * Reason. The client reads states, acts and reasons by ordinal, so their order is fixed.
 */
package com.example.servearms.ballistic;

/** Конечный автомат пуска: состояния, команды оператора и причины отказа. */
public final class LaunchFsm {
    /** Длительности шагов в тиках. */
    public record Timing(int hatch, int erect, int fuel, int guidance, int finalCheck, int countdown, int confirm) {
    }

    /** Порядок важен: клиент читает номер состояния. */
    public enum State {
        OFFLINE, IDLE, TARGETED, HATCH, HATCH_OPEN, ERECT, ERECTED, FUELING, FUELED,
        GUIDANCE, FINAL_CHECK, READY, COUNTDOWN, LAUNCHED
    }

    /** Команды пульта; номер пакета = номер команды. */
    public enum Act { SET_TARGET, CLEAR_TARGET, OPEN_HATCH, ERECT, FUEL, GUIDANCE, CONFIRM, ABORT }

    /** Причины отказа; ключ перевода servearms.bal.fault.&lt;имя&gt;. */
    public enum Reason {
        NONE, NO_POWER, NO_MISSILE, DAMAGED, NO_OPERATOR, NO_RIGHTS, NO_TARGET, TARGET_INVALID,
        WRONG_STATE, BUSY, ABORTED, CONFIRM_TIMEOUT, COOLDOWN, DISABLED
    }

    public enum Event { NONE, LAUNCH, STEP_DONE, READY, RESET }

    /** Условия площадки на момент проверки. */
    public record Ctx(boolean enabled, boolean powered, boolean hasMissile, boolean hardwareOk,
            boolean operatorNear, boolean rights, boolean targetOk, boolean cooling) {
    }

    private final Timing timing;
    private State state = State.OFFLINE;
    private int progress;
    private Reason lastFault = Reason.NONE;
    /** Длительность шага из снимка сервера (клиент); -1 — из своих настроек. */
    private int syncedTotal = -1;
    /** Первый тик отсчёта ещё впереди: он оставляет прогресс 0, и вызывающий объявляет первую секунду. */
    private boolean countdownStart;

    public LaunchFsm(Timing timing) {
        this.timing = timing;
    }

    public State state() {
        return state;
    }

    public Reason lastFault() {
        return lastFault;
    }

    public int progress() {
        return progress;
    }

    public void reset() {
        state = State.OFFLINE;
        progress = 0;
        syncedTotal = -1;
    }

    /** Неисправности самой площадки; цель, ракета и оператор сюда не входят. */
    public static Reason block(Ctx c) {
        if (!c.enabled()) return Reason.DISABLED;
        if (!c.powered()) return Reason.NO_POWER;
        if (!c.hardwareOk()) return Reason.DAMAGED;
        if (c.cooling()) return Reason.COOLDOWN;
        return Reason.NONE;
    }

    /** Что мешает продолжать уже начатую подготовку. */
    private static Reason sequenceFault(Ctx c) {
        Reason r = block(c);
        if (r != Reason.NONE) return r;
        if (!c.hasMissile()) return Reason.NO_MISSILE;
        if (!c.targetOk()) return Reason.TARGET_INVALID;
        if (!c.operatorNear()) return Reason.NO_OPERATOR;
        return Reason.NONE;
    }

    /** Длительность текущего шага: таймер для шагов с отсчётом, окно подтверждения для READY, иначе 0. */
    public int stepTotal() {
        if (syncedTotal >= 0) return syncedTotal;
        return switch (state) {
            case HATCH -> timing.hatch();
            case ERECT -> timing.erect();
            case FUELING -> timing.fuel();
            case GUIDANCE -> timing.guidance();
            case FINAL_CHECK -> timing.finalCheck();
            case READY -> timing.confirm();
            case COUNTDOWN -> timing.countdown();
            default -> 0;
        };
    }

    public int remaining() {
        return Math.max(0, stepTotal() - progress);
    }

    /** Шаг с отсчётом идёт: команды ждут его окончания. */
    public boolean busy() {
        return switch (state) {
            case HATCH, ERECT, FUELING, GUIDANCE, FINAL_CHECK, COUNTDOWN -> true;
            default -> false;
        };
    }

    public boolean hatchOpen() {
        return state.ordinal() >= State.HATCH_OPEN.ordinal();
    }

    public boolean erected() {
        return state.ordinal() >= State.ERECTED.ordinal();
    }

    private void go(State next) {
        state = next;
        progress = 0;
        syncedTotal = -1;
        countdownStart = next == State.COUNTDOWN;
    }

    public Event tick(Ctx c) {
        switch (state) {
            case OFFLINE -> {
                if (block(c) != Reason.NONE) return Event.NONE;
                go(State.IDLE);
                return Event.STEP_DONE;
            }
            case IDLE, TARGETED -> {
                // Before the sequence a lost condition only takes the pad back quietly.
                Reason r = block(c);
                if (r != Reason.NONE) {
                    lastFault = r;
                    go(State.OFFLINE);
                } else if (state == State.TARGETED && !c.targetOk()) {
                    go(State.IDLE);
                }
                return Event.NONE;
            }
            case LAUNCHED -> {
                return Event.NONE;
            }
            default -> {
            }
        }
        Reason fault = sequenceFault(c);
        if (fault != Reason.NONE) {
            lastFault = fault;
            reset();
            return Event.RESET;
        }
        if (state == State.READY) {
            if (++progress >= timing.confirm()) {
                lastFault = Reason.CONFIRM_TIMEOUT;
                reset();
                return Event.RESET;
            }
            return Event.NONE;
        }
        if (countdownStart) {
            countdownStart = false;
            return Event.NONE;
        }
        if (!busy() || ++progress < stepTotal()) return Event.NONE;
        switch (state) {
            case HATCH -> go(State.HATCH_OPEN);
            case ERECT -> go(State.ERECTED);
            case FUELING -> go(State.FUELED);
            case GUIDANCE -> go(State.FINAL_CHECK);
            case FINAL_CHECK -> {
                go(State.READY);
                return Event.READY;
            }
            default -> {
                go(State.LAUNCHED);
                return Event.LAUNCH;
            }
        }
        return Event.STEP_DONE;
    }

    /** Команда оператора; NONE — принята, состояние уже изменено. */
    public Reason act(Act a, Ctx c) {
        State from = switch (a) {
            case SET_TARGET -> state == State.IDLE ? State.IDLE : State.TARGETED;
            case CLEAR_TARGET, OPEN_HATCH -> State.TARGETED;
            case ERECT -> State.HATCH_OPEN;
            case FUEL -> State.ERECTED;
            case GUIDANCE -> State.FUELED;
            case CONFIRM -> State.READY;
            case ABORT -> state;
        };
        boolean inOrder = a == Act.ABORT
                ? state.ordinal() >= State.TARGETED.ordinal() && state.ordinal() <= State.COUNTDOWN.ordinal()
                : state == from;
        if (!inOrder) return busy() && a != Act.SET_TARGET && a != Act.CLEAR_TARGET ? Reason.BUSY : Reason.WRONG_STATE;
        if (!c.rights()) return Reason.NO_RIGHTS;
        if (a == Act.ABORT) {
            lastFault = Reason.ABORTED;
            go(State.TARGETED);
            return Reason.NONE;
        }
        if (a == Act.CLEAR_TARGET) {
            go(State.IDLE);
            return Reason.NONE;
        }
        Reason r = block(c);
        if (r != Reason.NONE) return r;
        if (a == Act.SET_TARGET) {
            if (!c.targetOk()) return Reason.TARGET_INVALID;
            go(State.TARGETED);
            return Reason.NONE;
        }
        if (!c.hasMissile()) return Reason.NO_MISSILE;
        if (!c.operatorNear()) return Reason.NO_OPERATOR;
        if (!c.targetOk()) return Reason.NO_TARGET;
        go(State.values()[state.ordinal() + 1]);
        return Reason.NONE;
    }

    /** Снимок для сохранения и клиента: состояние, прогресс, длительность шага, последняя причина. */
    public int[] snapshot() {
        return new int[]{state.ordinal(), progress, stepTotal(), lastFault.ordinal()};
    }

    /** Восстановление после загрузки; длительности берутся из своих настроек. */
    public void restore(int[] s) {
        if (s.length < 4) {
            reset();
            lastFault = Reason.NONE;
            return;
        }
        State[] st = State.values();
        Reason[] rs = Reason.values();
        state = s[0] >= 0 && s[0] < st.length ? st[s[0]] : State.OFFLINE;
        progress = Math.max(0, s[1]);
        lastFault = s[3] >= 0 && s[3] < rs.length ? rs[s[3]] : Reason.NONE;
        syncedTotal = -1;
    }

    /** Клиент: состояние сервера вместе с его длительностью шага. */
    public void applySnapshot(int[] s) {
        restore(s);
        if (s.length >= 4) syncedTotal = Math.max(0, s[2]);
    }
}
