package lorvevel.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;

/**
 * Stands for the platform's hidden state machine (com.android.internal.util.StateMachine), which
 * apps cannot compile against. Flat states only. Messages run one at a time on the machine's own
 * thread; a transition asked for in processMessage is made after it returns: the old state's
 * onExit, then the new state's onEnter, then the deferred messages go to the front of the queue.
 */
public class StateMachine {
    public static LorvevelLogger logger = LorvevelLogger.getInstance();

    private final Handler handler;
    private final ArrayList<Message> deferred = new ArrayList<>();
    private State initialState;
    private volatile State currentState;
    private State destState;

    protected StateMachine(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                currentState.processMessage(msg);
                performTransitions();
            }
        };
    }

    /** States are flat: the parent must be null, and nothing needs to be recorded. */
    public final void addState(State state, State parent) {
    }

    public final void setInitialState(State state) {
        initialState = state;
    }

    /** Enters the initial state before any message already sent is handled. */
    public final void start() {
        handler.postAtFrontOfQueue(() -> {
            currentState = initialState;
            currentState.onEnter();
            performTransitions();
        });
    }

    public final State getCurrentState() {
        return currentState;
    }

    public final void transitionTo(State state) {
        destState = state;
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(handler, what);
    }

    public final void sendMessage(int what) {
        handler.sendMessage(obtainMessage(what));
    }

    public final void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    /** Keeps a copy of the message to be handled again after the next transition. */
    public final void deferMessage(Message msg) {
        deferred.add(Message.obtain(msg));
    }

    /** Hook for subclasses; this small machine never halts, so nothing calls it. */
    public void onHalting() {
    }

    private void performTransitions() {
        while (destState != null) {
            State dest = destState;
            destState = null;
            currentState.onExit();
            currentState = dest;
            currentState.onEnter();
            for (int i = deferred.size() - 1; i >= 0; i--) {
                handler.sendMessageAtFrontOfQueue(deferred.get(i));
            }
            deferred.clear();
        }
    }
}
