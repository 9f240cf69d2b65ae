/*
 * Base class for queued work. It holds the name, status and message that TaskManager shows. Each
 * change through setMessage or setStatus notifies the owning manager, which redraws the table on
 * the event thread.
 */
package edu.jhu.pha.ivoa;

/**
 * One unit of work for a TaskManager. Its name, status and message show in the manager's window.
 */
public abstract class Task {
    public Task(String name) {
        this(name, "");
    }

    public Task(String name, String message) {
        _name = name;
        _message = message;
    }

    /**
     * The work. It runs on the manager's thread; it may mark itself failed with setStatus.
     */
    public abstract void execute();

    public String getName() {
        return _name;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
        changed();
    }

    /**
     * WAITING, RUNNING, DONE, FAILED or CANCELLED.
     */
    public int getStatus() {
        return _status;
    }

    protected void setStatus(int status) {
        _status = status;
        changed();
    }

    protected void changed() {
        if (_manager != null) {
            _manager.taskChanged();
        }
    }

    /**
     * The values double as indices into TaskManager.STATUS_NAMES, so their order must match that
     * array.
     */
    protected static final int WAITING = 0, RUNNING = 1, DONE = 2, FAILED = 3, CANCELLED = 4;

    protected String _name;
    /**
     * Message and status are volatile because the worker thread writes them and the event thread
     * reads them when the table repaints.
     */
    protected volatile String _message;
    protected volatile int _status = WAITING;
    protected TaskManager _manager;
}
