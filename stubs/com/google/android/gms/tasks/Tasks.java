// Stand-in for Play services' com.google.android.gms.tasks.Tasks: waiting on tasks.
package com.google.android.gms.tasks;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        // No main-thread check here, whereas Play services' await throws IllegalStateException on
        // the main thread.
        return task.future.get(timeout, unit);
    }

    /** Completes, successfully, once every task has succeeded or failed. */
    public static Task<List<Task<?>>> whenAllComplete(Task<?>... tasks) {
        CompletableFuture<?>[] all = Arrays.stream(tasks)
                .map(task -> task.future.handle((value, error) -> null)).toArray(CompletableFuture[]::new);
        return new Task<>(CompletableFuture.allOf(all).thenApply(ignored -> Arrays.asList(tasks)));
    }
}
