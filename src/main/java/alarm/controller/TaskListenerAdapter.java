/*
 * No-op implementation of BaseTask.TaskListener, so callers override only the callbacks they need.
 */
package alarm.controller;

public class TaskListenerAdapter<T extends BaseTask, K> implements BaseTask.TaskListener<T, K> {
    @Override
    public void onFailure(T task, String message, boolean dismissible) {
    }

    @Override
    public void onProgress(T task, String message, K data) {
    }

    @Override
    public void onStart(T task) {
    }

    @Override
    public void onSuccess(T task) {
    }
}
