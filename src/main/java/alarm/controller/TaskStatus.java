/*
 * Holds a task's phase and its last error message and dismissible flag, which the task sets
 * directly and callers read through getters.
 */
package alarm.controller;

public class TaskStatus {
    private String errorMessage;
    private boolean dismissible;
    private Phase status;

    public TaskStatus() {
        this.status = Phase.IDLE;
    }

    public void setError(final String errorMessage, boolean dismissible) {
        this.errorMessage = errorMessage;
        this.dismissible = dismissible;
    }

    /**
     * Any phase other than COMPLETED_WITH_ERROR clears the message, so callers set the phase
     * before the error; dismissible is kept.
     */
    public void setStatus(final Phase status) {
        this.status = status;
        if (status != Phase.COMPLETED_WITH_ERROR) {
            this.errorMessage = null;
        }
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public Phase getStatus() {
        return this.status;
    }

    public boolean isDismissible() {
        return this.dismissible;
    }

    public enum Phase {
        IDLE,
        IN_PROGRESS,
        COMPLETED_SUCCESS,
        COMPLETED_FAILURE,
        COMPLETED_WITH_ERROR;
    }
}
