package com.lanlaza.app.general.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A unit of work that signals events to listeners. Events are sticky: a listener added after its
 * event was signalled runs at once. Each listener runs once, on the thread that signals.
 */
public class Task {

    public enum Event {
        COMPLETE, RESULT_AVAILABLE, FAIL, CANCEL
    }

    public interface TaskError {
        String getMessage();

        String getLocalizedMessage(Context context);

        Exception getException();
    }

    public static class SimpleTaskError implements TaskError {
        private final Exception mException;
        private final String mMessage;

        /**
         * @param message the message, or null to use the exception's message
         */
        public SimpleTaskError(Exception exception, String message) {
            mException = exception;
            mMessage = message;
        }

        @Override
        public String getMessage() {
            if (mMessage == null && mException != null) {
                return mException.getMessage();
            }
            return mMessage;
        }

        @Override
        public String getLocalizedMessage(Context context) {
            return getMessage();
        }

        @Override
        public Exception getException() {
            return mException;
        }
    }

    public interface OnTaskEventListener {
        void onTaskEvent(Task task, Task.Event event);
    }

    public interface OnFailListener {
        void onFail(Task task, Task.Event event, Task.TaskError error);
    }

    private final Set<Event> mSignalledEvents = EnumSet.noneOf(Event.class);
    private final Map<Event, List<Runnable>> mPendingActions = new EnumMap<>(Event.class);
    private volatile TaskError mError;
    private volatile int mProgress;
    private volatile int mProgressMax;

    public Task() {
    }

    /**
     * Records the event and runs the actions waiting for it. Signalling an event again runs
     * nothing more, as every waiting action has already run.
     */
    public void signalEvent(Task.Event event) {
        List<Runnable> actions;
        synchronized (this) {
            mSignalledEvents.add(event);
            actions = mPendingActions.remove(event);
        }
        if (actions != null) {
            for (Runnable action : actions) {
                action.run();
            }
        }
    }

    public synchronized boolean didSignalEvent(Task.Event event) {
        return mSignalledEvents.contains(event);
    }

    /**
     * Stores the error and signals FAIL, which runs only the failure listeners.
     */
    public void sendFailure(Task.TaskError error) {
        mError = error;
        signalEvent(Event.FAIL);
    }

    public void setProgress(int current, int max) {
        mProgress = current;
        mProgressMax = max;
    }

    public Task onComplete(final OnTaskEventListener listener) {
        whenSignalled(Event.COMPLETE, () -> listener.onTaskEvent(this, Event.COMPLETE));
        return this;
    }

    public Task onFailure(final OnFailListener listener) {
        whenSignalled(Event.FAIL, () -> listener.onFail(this, Event.FAIL, mError));
        return this;
    }

    /**
     * Runs the action now if the event was signalled, otherwise when it is.
     */
    void whenSignalled(Task.Event event, Runnable action) {
        synchronized (this) {
            if (!mSignalledEvents.contains(event)) {
                List<Runnable> actions = mPendingActions.get(event);
                if (actions == null) {
                    actions = new ArrayList<>();
                    mPendingActions.put(event, actions);
                }
                actions.add(action);
                return;
            }
        }
        action.run();
    }
}
