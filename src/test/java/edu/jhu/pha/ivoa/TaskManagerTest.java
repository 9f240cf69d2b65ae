package edu.jhu.pha.ivoa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaskManagerTest {
    /** Waits until the task has ended. */
    static void await(Task task) throws Exception {
        for (int i = 0; i < 200 && task.getStatus() < 2; i++) {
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
        tm.addTask(new Task("a") {
            public void execute() {
                tm.addTask(c);
                log.append(Thread.currentThread().getName());
            }
        });
        tm.addTask(logging("b", log));
        await(c);
        assertEquals("TaskManagerbc", log.toString());
        assertEquals(2, c.getStatus());
    }
}
