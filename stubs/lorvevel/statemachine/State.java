package lorvevel.statemachine;

import android.os.Message;

/**
 * Stands for the platform's hidden state class (com.android.internal.util.State), which apps
 * cannot compile against: one state of a {@link StateMachine}.
 */
public class State implements NamedState {

    /** Runs on the machine's thread when the state is entered. */
    public void onEnter() {
    }

    /** Runs on the machine's thread when the state is left, before the next state's onEnter. */
    public void onExit() {
    }

    /** Handles one message; returns whether it was handled. */
    public boolean processMessage(Message msg) {
        return false;
    }

    /** The class's simple name, for example "CheckReadyState". */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
