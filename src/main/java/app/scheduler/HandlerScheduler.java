/*
 * Adapts an Android Handler to RxJava's Scheduler, so scheduled tasks run as callbacks on that
 * Handler's thread. Each task passes through RxJavaPlugins.onSchedule and is wrapped in a
 * DelayedRunnable. That wrapper is both the posted Runnable and the Disposable returned to the
 * caller, so disposing it removes the pending post. Workers tag their messages with themselves, so
 * one dispose cancels every task they queued. Errors thrown by a task go to RxJavaPlugins.onError
 * instead of propagating into the looper.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Message;

import io.reactivex.Scheduler;

import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposables;

final class HandlerScheduler extends Scheduler {
    private final Handler handler;

    HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public io.reactivex.disposables.Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        if (run == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        } else {
            run = io.reactivex.plugins.RxJavaPlugins.onSchedule(run);
            HandlerScheduler.DelayedRunnable delayedRunnable = new HandlerScheduler.DelayedRunnable(handler, run);
            // The delay is converted to milliseconds, so a delay of 500 microseconds truncates to
            // 0 and is posted without delay.
            handler.postDelayed(delayedRunnable, unit.toMillis(delay));
            return delayedRunnable;
        }
    }

    @Override
    public Scheduler.Worker createWorker() {
        // Each worker has its own disposed flag but shares this scheduler's Handler.
        return new HandlerScheduler.Worker(handler);
    }

    private static final class Worker extends Scheduler.Worker {
        private final Handler handler;
        /**
         * Volatile so that a dispose made on another thread is seen by schedule.
         */
        private volatile boolean disposed;

        Worker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public io.reactivex.disposables.Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (run == null) {
                throw new NullPointerException("run == null");
            } else if (unit == null) {
                throw new NullPointerException("unit == null");
            } else if (this.disposed) {
                return Disposables.disposed();
            } else {
                run = io.reactivex.plugins.RxJavaPlugins.onSchedule(run);
                HandlerScheduler.DelayedRunnable delayedRunnable = new HandlerScheduler.DelayedRunnable(handler, run);
                Message message = Message.obtain(handler, delayedRunnable);
                // The worker is the message token, so dispose() can remove all of its pending messages
                message.obj = this;
                handler.sendMessageDelayed(message, unit.toMillis(delay));
                // If dispose ran between the first check and sendMessageDelayed, its
                // removeCallbacksAndMessages may have missed this message, so the message is
                // removed here instead.
                if (disposed) {
                    handler.removeCallbacks(delayedRunnable);
                    return Disposables.disposed();
                } else {
                    return delayedRunnable;
                }
            }
        }

        @Override
        public void dispose() {
            disposed = true;
            handler.removeCallbacksAndMessages(this);
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }
    }

    private static final class DelayedRunnable implements Runnable, io.reactivex.disposables.Disposable {
        private final Handler handler;
        private final Runnable delegate;
        private volatile boolean disposed;

        DelayedRunnable(Handler handler, Runnable delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        @Override
        public void dispose() {
            disposed = true;
            // This removes only this runnable's pending post; a run that has already started is
            // not interrupted.
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            try {
                this.delegate.run();
            } catch (Throwable e) {
                io.reactivex.plugins.RxJavaPlugins.onError(e);
            }

        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }
    }
}
