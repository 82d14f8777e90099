/*
 * JUnit tests of the listener rules of Task and ResultTask. A listener added before or after an
 * event runs once for it, a repeated event runs nobody again, a failure reaches only failure
 * listeners, and sendResult both delivers the result and completes the task. The last test adds
 * completion listeners from eight threads while the event is signalled, and checks that all 4000
 * ran exactly once.
 */
package com.lanlaza.app.general.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskTest {

    @Test
    public void completionListenersRunOnceWhetherAddedBeforeOrAfterTheEvent() {
        Task task = new Task();
        AtomicInteger early = new AtomicInteger();
        AtomicInteger late = new AtomicInteger();
        // Registered before the event, so it runs when COMPLETE is signalled.
        task.onComplete((t, e) -> early.incrementAndGet());

        task.signalEvent(Task.Event.COMPLETE);
        // Added after COMPLETE, and it still runs once for the event already signalled.
        task.onComplete((t, e) -> late.incrementAndGet());
        // A second COMPLETE (as BaseAssetManager.dispose sends) runs nobody again.
        task.signalEvent(Task.Event.COMPLETE);

        assertEquals(1, early.get());
        assertEquals(1, late.get());
        // didSignalEvent records that the event happened, whoever was listening.
        assertTrue(task.didSignalEvent(Task.Event.COMPLETE));
    }

    @Test
    public void failureReachesOnlyFailureListenersWithItsErrorAndNoCompletion() {
        Task task = new Task();
        List<String> calls = new ArrayList<>();
        // onComplete returns the task, so listener registrations chain.
        task.onComplete((t, e) -> calls.add("complete"))
                .onFailure((t, e, error) -> calls.add("early " + error.getMessage()));

        task.sendFailure(new Task.SimpleTaskError(new IllegalStateException("unbound"), null));
        // The late listener reads the wrapped exception; getMessage and
        // getException().getMessage() both give "unbound" here.
        task.onFailure((t, e, error) -> calls.add("late " + error.getException().getMessage()));

        assertEquals(2, calls.size());
        assertEquals("early unbound", calls.get(0));
        assertEquals("late unbound", calls.get(1));
        // A failed task is not marked complete.
        assertFalse(task.didSignalEvent(Task.Event.COMPLETE));
    }

    @Test
    public void sentResultReachesEarlyAndLateListenersAndCompletesTheTask() {
        ResultTask<List<String>> task = new ResultTask<>();
        List<String> seen = new ArrayList<>();
        AtomicInteger completed = new AtomicInteger();
        task.onResultAvailable((t, e, result) -> seen.addAll(result));
        task.onComplete((t, e) -> completed.incrementAndGet());
        // Before sendResult there is no result and no RESULT_AVAILABLE.
        assertNull(task.getResult());
        assertFalse(task.didSignalEvent(Task.Event.RESULT_AVAILABLE));

        List<String> result = new ArrayList<>();
        result.add("a");
        task.sendResult(result);
        // The late listener receives the stored result together with the RESULT_AVAILABLE event.
        task.onResultAvailable((t, e, r) -> {
            assertSame(Task.Event.RESULT_AVAILABLE, e);
            seen.add(r.get(0) + " late");
        });

        // The early listener added "a" and the late one added "a late", in that order.
        assertEquals("[a, a late]", seen.toString());
        assertEquals(1, completed.get());
        // getResult returns the very list that was sent, not a copy.
        assertSame(result, task.getResult());
        assertTrue(task.didSignalEvent(Task.Event.RESULT_AVAILABLE));
        assertTrue(task.didSignalEvent(Task.Event.COMPLETE));
    }

    @Test
    public void listenersRegisteredOnOtherThreadsWhileSignallingEachRunOnce() throws Exception {
        Task task = new Task();
        AtomicInteger runs = new AtomicInteger();
        int threads = 8;
        int perThread = 500;
        // One latch releases all threads together, so their registrations overlap the signal.
        CountDownLatch start = new CountDownLatch(1);
        List<Thread> registrars = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            Thread thread = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                for (int j = 0; j < perThread; j++) {
                    task.onComplete((t, e) -> runs.incrementAndGet());
                }
            });
            thread.start();
            registrars.add(thread);
        }

        // Released just before the signal, so some listeners land before COMPLETE and some after
        // it.
        start.countDown();
        task.signalEvent(Task.Event.COMPLETE);
        for (Thread thread : registrars) {
            thread.join();
        }

        // 8 × 500 = 4000: no listener may be lost or run twice, whichever side of the signal it
        // lands on.
        assertEquals(threads * perThread, runs.get());
    }
}
