/*
 * Checks that a TaskManager runs tasks one at a time on its own thread, in the order they were
 * added, including tasks added while another runs. await polls a task's status, and logging makes
 * tasks that record their names.
 */
package edu.jhu.pha.ivoa;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class TaskManagerTest {
    /** Waits until the task has ended. */
    static void await(Task task) throws Exception {
        // Polls up to 200 times 50 ms, 10 seconds in all. It returns quietly on timeout and leaves
        // the failure to the caller's assertions. Statuses at or above DONE count as ended.
        for (int i = 0; i < 200 && task.getStatus() < Task.DONE; i++) {
            Thread.sleep(50);
        }
    }

    static Task logging(final String name, final StringBuffer log) {
        return new Task(name) {
            public void execute() {
                log.append(name);
            }
        };
    }

    @Test
    public void runsTasksInOrderAndAddedOnesAfter() throws Exception {
        final TaskManager tm = new TaskManager();
        final StringBuffer log = new StringBuffer();
        final Task c = logging("c", log);
        // a adds c only once b is queued, so c must come after b.
        final CountDownLatch bAdded = new CountDownLatch(1);
        tm.addTask(new Task("a") {
            public void execute() {
                try {
                    // Blocks the task thread until the test thread has queued b.
                    bAdded.await();
                } catch (InterruptedException e) {
                }
                tm.addTask(c);
                // a logs its thread's name rather than "a".
                log.append(Thread.currentThread().getName());
            }
        });
        tm.addTask(logging("b", log));
        bAdded.countDown();
        await(c);
        // The expected text shows that a ran on a thread named TaskManager, followed by b and then
        // c.
        assertEquals("TaskManagerbc", log.toString());
        assertEquals(Task.DONE, c.getStatus());
    }
}
