package com.lanlaza.app.general.task;

/**
 * A Task that delivers a result. sendResult stores it and signals RESULT_AVAILABLE, then COMPLETE.
 */
public class ResultTask<T> extends Task {

    public interface OnResultAvailableListener<T> {
        void onResultAvailable(ResultTask<T> task, Task.Event event, T result);
    }

    private volatile T mResult;

    public ResultTask() {
    }

    public void sendResult(T result) {
        mResult = result;
        signalEvent(Event.RESULT_AVAILABLE);
        signalEvent(Event.COMPLETE);
    }

    /**
     * @return the result, or null until one is sent
     */
    public T getResult() {
        return mResult;
    }

    public ResultTask<T> onResultAvailable(final OnResultAvailableListener<T> listener) {
        whenSignalled(Event.RESULT_AVAILABLE, () -> listener.onResultAvailable(this, Event.RESULT_AVAILABLE, mResult));
        return this;
    }
}
