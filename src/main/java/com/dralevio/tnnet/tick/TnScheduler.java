/*
 * Blocking ordered parallel map on a small pool of daemon worker threads. The caller waits until
 * every call is done, gets the results in input order, and sees the first failure (in input
 * order) rethrown. Runs inline for a single item, on a single-core machine, or when called from a
 * worker itself.
 */
package com.dralevio.tnnet.tick;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class TnScheduler {
    /**
     * One fewer than the core count, at most 4. For example, 8 cores give 4 workers, 2 cores give
     * 1, and 1 core gives 0, which makes pool() return null so that map runs inline.
     */
    private static final int THREADS = Math.min(4, Runtime.getRuntime().availableProcessors() - 1);
    /**
     * Workers belong to this group, and map checks it to run inline when called from a worker.
     * That way a worker never blocks on tasks queued behind it in the same fixed-size pool.
     */
    private static final ThreadGroup GROUP = new ThreadGroup("tnnet-workers");
    private static volatile ExecutorService pool;

    private TnScheduler() {}

    /**
     * Created on first use with double-checked locking on the volatile field. The threads are
     * daemons, so they do not keep the JVM alive.
     */
    private static ExecutorService pool() {
        if (THREADS < 1) return null;
        ExecutorService p = pool;
        if (p == null) synchronized (TnScheduler.class) {
            if ((p = pool) == null) {
                AtomicInteger n = new AtomicInteger();
                pool = p = Executors.newFixedThreadPool(THREADS, r -> {
                    Thread t = new Thread(GROUP, r, "tnnet-worker-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
            }
        }
        return p;
    }

    public static <T, R> List<R> map(List<? extends T> items, Function<? super T, ? extends R> fn) {
        List<R> out = new ArrayList<>(items.size());
        // When a pool is used, fn runs on several threads at once, so it must tolerate concurrent
        // calls.
        ExecutorService p = items.size() > 1 && Thread.currentThread().getThreadGroup() != GROUP ? pool() : null;
        if (p == null) {
            for (T t : items) out.add(fn.apply(t));
            return out;
        }
        List<Future<R>> futures = new ArrayList<>(items.size());
        for (T t : items) {
            Callable<R> call = () -> fn.apply(t);
            futures.add(p.submit(call));
        }
        Throwable first = null;
        boolean interrupted = false;
        // Every future is awaited even after a failure, so no task is still running when map
        // returns or throws. Results stop being collected once a failure has been seen.
        for (Future<R> f : futures) {
            while (true) {
                try {
                    R r = f.get();
                    if (first == null) out.add(r);
                    break;
                } catch (InterruptedException e) {
                    // An interrupt does not abandon the wait: get is retried, and the interrupt
                    // flag is restored before map returns or throws.
                    interrupted = true;
                } catch (ExecutionException e) {
                    if (first == null) first = e.getCause() == null ? e : e.getCause();
                    break;
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        if (first instanceof RuntimeException re) throw re;
        if (first instanceof Error er) throw er;
        // Unchecked throwables are rethrown as they are; any other cause is wrapped.
        if (first != null) throw new RuntimeException(first);
        return out;
    }
}
