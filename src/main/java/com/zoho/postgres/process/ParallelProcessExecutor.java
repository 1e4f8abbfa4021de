package com.zoho.postgres.process;

import com.zoho.postgres.exception.MigrationFailureException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a fixed number of workers.
 */
public class ParallelProcessExecutor implements AutoCloseable {

    private final ExecutorService workers;
    private final List<Future<Boolean>> tasks = new ArrayList<>();

    public ParallelProcessExecutor(int workers) {
        this.workers = Executors.newFixedThreadPool(workers);
    }

    public void submitTaskForWorker(Callable<Boolean> task) {
        tasks.add(workers.submit(task));
    }

    /**
     * Waits for every submitted task; throws when one threw or returned false.
     */
    public void waitForTaskCompletion() throws MigrationFailureException, InterruptedException {
        for (Future<Boolean> task : tasks) {
            try {
                if (!Boolean.TRUE.equals(task.get())) {
                    throw new MigrationFailureException("Task did not complete");
                }
            } catch (ExecutionException e) {
                throw new MigrationFailureException(e.getCause().getMessage(), e.getCause());
            }
        }
    }

    /**
     * Takes no new tasks and waits for the running ones to end.
     */
    public void waitForWorkerPoolShutdown() throws InterruptedException {
        workers.shutdown();
        workers.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }

    @Override
    public void close() {
        workers.shutdownNow();
    }
}
