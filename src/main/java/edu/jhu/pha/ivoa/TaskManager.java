/*
 * Runs Tasks strictly one after another on a single daemon thread and shows them in a table
 * window. addTask records the task for display, appends it to a queue, and wakes the worker. The
 * worker takes tasks in order and sets their status around execute. Every status or message change
 * comes back through taskChanged, which repaints the table on the event thread. Tasks stay listed
 * after they finish.
 */
package edu.jhu.pha.ivoa;

import java.awt.Dimension;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Runs tasks one at a time, in the order added, on its own thread, and lists them in a window.
 */
public class TaskManager {
    public TaskManager() {
        JTable table = new JTable(_model);
        table.setPreferredScrollableViewportSize(new Dimension(500, 120));
        _frame.setContentPane(new JScrollPane(table));
        _frame.pack();

        // The worker loops forever, blocking in nextTask when the queue is empty. As a daemon
        // thread it does not keep the JVM alive.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    runTask(nextTask());
                }
            }
        }, "TaskManager");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Queues the task and returns at once.
     */
    public void addTask(Task task) {
        task._manager = this;
        _tasks.add(task);
        synchronized (_queue) {
            _queue.addLast(task);
            // notify wakes the single worker if it is waiting in nextTask.
            _queue.notify();
        }
        // Table and frame are Swing objects, so they are touched only on the event thread. The
        // window appears on the first addTask and again if it was closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _model.fireTableDataChanged();
                if (!_frame.isShowing()) {
                    _frame.setVisible(true);
                }
            }
        });
    }

    protected Task nextTask() {
        synchronized (_queue) {
            // The loop re-checks after each wake-up, so a spurious wake or an interrupt just waits
            // again.
            while (_queue.isEmpty()) {
                try {
                    _queue.wait();
                } catch (InterruptedException e) {
                    // Keep waiting.
                }
            }
            return (Task) _queue.removeFirst();
        }
    }

    /**
     * Done afterwards unless the task marked itself otherwise. A task that throws has failed.
     */
    protected void runTask(Task task) {
        task.setStatus(Task.RUNNING);
        try {
            task.execute();
        } catch (RuntimeException e) {
            e.printStackTrace();
            task.setStatus(Task.FAILED);
        }
        // Only a task still RUNNING becomes DONE. One that set FAILED or CANCELLED itself, or
        // threw a RuntimeException, keeps that status.
        if (task.getStatus() == Task.RUNNING) {
            task.setStatus(Task.DONE);
        }
    }

    protected void taskChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Every row is marked updated, since the changed task's row is not tracked.
                _model.fireTableRowsUpdated(0, _tasks.size() - 1);
            }
        });
    }

    protected static final String[] COLUMNS = {"Name", "Status", "Message"};
    protected static final String[] STATUS_NAMES =
            {"Waiting", "Running", "Done", "Failed", "Cancelled"};

    protected final Vector _tasks = new Vector();
    protected final LinkedList _queue = new LinkedList();
    protected final JFrame _frame = new JFrame("Tasks");
    protected final AbstractTableModel _model = new AbstractTableModel() {
        public int getRowCount() {
            return _tasks.size();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Object getValueAt(int row, int column) {
            Task task = (Task) _tasks.get(row);
            switch (column) {
                case 0: return task.getName();
                case 1: return STATUS_NAMES[task.getStatus()];
                default: return task.getMessage();
            }
        }
    };
}
