// Stand-in for Play services' com.google.android.gms.tasks.Task: a result computed on another
// thread, which either succeeds or fails.
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public class Task<T> {
    final CompletableFuture<T> future;

    Task(CompletableFuture<T> future) { this.future = future; }

    /** Runs work on a background thread; an exception it throws fails the task. */
    public static <T> Task<T> run(java.util.concurrent.Callable<T> work) {
        return new Task<>(CompletableFuture.supplyAsync(() -> {
            try { return work.call(); }
            catch (RuntimeException e) { throw e; }
            catch (Exception e) { throw new java.util.concurrent.CompletionException(e); }
        }));
    }

    public boolean isComplete() { return future.isDone(); }

    public boolean isSuccessful() { return future.isDone() && !future.isCompletedExceptionally(); }

    public T getResult() {
        if (!isSuccessful()) throw new IllegalStateException("Task is not successful");
        return future.join();
    }
}
