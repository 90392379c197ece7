/*
 * Adapts an Android Handler to a java.util.concurrent Executor, so each submitted task runs on the
 * handler's thread through post. A refused post becomes a RejectedExecutionException.
 */
package handler;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutors {
    public static Executor fromHandler(Handler handler) {
        return new HandlerExecutor(handler);
    }

    public static class HandlerExecutor implements Executor {
        public final Handler handler;

        public HandlerExecutor(Handler handler) {
            this.handler = Objects.requireNonNull(handler);
        }

        @Override
        public void execute(Runnable command) {
            // Handler.post returns false when its looper is exiting, and that case is turned into
            // the executor's standard rejection.
            if (!handler.post(Objects.requireNonNull(command))) {
                throw new RejectedExecutionException(handler + " is shutting down");
            }
        }
    }
}
