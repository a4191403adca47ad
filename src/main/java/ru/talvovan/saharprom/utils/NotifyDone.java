/*
 * Delivers a completion callback to one registered listener, either at once or after a delay
 * through OneThread.
 */
package ru.talvovan.saharprom.utils;

public class NotifyDone {
    //интерфейс для сообщения о выполнении процедуры
    public interface OnDoneEvent {
        void doOnDone(NotifyDone subj);
    }

    /**
     * volatile, so a listener set on one thread is seen by doNotifyDone running on another; while
     * it is null, done events are dropped.
     */
    private volatile OnDoneEvent listener = null;
    private Runnable doNotifyDonePostponeRunnable = null;

    protected void doNotifyDoneSynch() {
        doNotifyDone();
    }

    protected void doNotifyDone() {
        if (listener != null)
            listener.doOnDone(this);
    }

    public void setNotifyDoneListener(OnDoneEvent new_listener) {
        listener = new_listener;
    }

    //для постановки runnable с задержкой
    public void doNotifyDonePostpone(int delay) {
        if (doNotifyDonePostponeRunnable == null) {
            // Created once and reused for every postponed call; it reads the listener when it
            // runs, not when it is scheduled.
            doNotifyDonePostponeRunnable = new Runnable() {
                @Override
                public void run() {
                    doNotifyDone();
                }
            };
        }
        OneThread.addTaskPostpone(doNotifyDonePostponeRunnable, delay);
    }
}
