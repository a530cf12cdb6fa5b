/* Stand-in for FML's ParallelDispatchEvent (stubs/): a setup event whose enqueued work the launcher runs afterwards on the main thread. */
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private static final List<Runnable> QUEUE = new ArrayList<>();

    private final ModContainer container;

    protected ParallelDispatchEvent(ModContainer container) {
        this.container = container;
    }

    public ModContainer getContainer() {
        return container;
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        synchronized (QUEUE) {
            QUEUE.add(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                }
            });
        }
        return done;
    }

    /** Runs and clears the work enqueued so far (called by the launcher after a setup phase). */
    public static void runEnqueuedWork() {
        List<Runnable> batch;
        synchronized (QUEUE) {
            batch = new ArrayList<>(QUEUE);
            QUEUE.clear();
        }
        for (Runnable r : batch) {
            r.run();
        }
    }
}
