/*
 * Runs queued jobs a slice at a time so large work spreads over many calls. The caller passes a
 * budget to drain, each job reports how much it used, and the head job keeps its place until done.
 * offer refuses new jobs past maxJobs instead of growing.
 */
package com.example.servearms.proj;

import java.util.ArrayDeque;

/**
 * Очередь задач, выполняемых порциями в пределах бюджета действий за вызов.
 * Вызывающий задаёт бюджет, задача сообщает, сколько работы сделала.
 */
public final class BudgetQueue<J extends BudgetQueue.Job> {
    public interface Job {
        /** Выполняет до {@code budget} действий, возвращает число выполненных. */
        int run(int budget);

        boolean done();
    }

    private final ArrayDeque<J> jobs = new ArrayDeque<>();
    private int maxJobs;

    public BudgetQueue(int maxJobs) {
        this.maxJobs = Math.max(1, maxJobs);
    }

    public void setMaxJobs(int max) {
        this.maxJobs = Math.max(1, max);
    }

    /** Ставит задачу в очередь; false, если очередь заполнена. */
    public boolean offer(J job) {
        if (jobs.size() >= maxJobs) {
            return false;
        }
        jobs.addLast(job);
        return true;
    }

    /** Выполняет задачи по порядку, пока хватает {@code budget}. Возвращает число потраченных действий. */
    public int drain(int budget) {
        int left = Math.max(0, budget);
        int spent = 0;
        // With budget 100 and a head job needing 30, that job uses 30 and is removed, and the next
        // one gets the remaining 70.
        while (left > 0 && !jobs.isEmpty()) {
            J job = jobs.peekFirst();
            int used = job.run(left);
            spent += used;
            left -= used;
            // A job that made progress but is unfinished stays first in line for the next drain.
            if (job.done()) {
                jobs.pollFirst();
            } else if (used == 0) {
                // задача не продвинулась — выходим, чтобы не зациклиться
                break;
            }
        }
        return spent;
    }

    public int size() {
        return jobs.size();
    }

    public void clear() {
        jobs.clear();
    }
}
