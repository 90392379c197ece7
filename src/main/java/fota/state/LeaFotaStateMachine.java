/*
 * Runs a firmware update over BLE as a flat state machine driven by the controller's events. The
 * controller reports each FotaEvent through a StateListener. Each event becomes message 0x10, and
 * the current state reacts by setting exitMsgId and calling transitionTo. A single-device run goes
 * Idle, AgentQuery, AgentFota, AgentCommit, Reconnection, Final. With isTws set,
 * ConnectLeaPartner, PartnerQuery and PartnerFota come between AgentFota and AgentCommit. Finish
 * returns to Idle from every other state. configure must set isTws before Initialize, because
 * states read it on entry.
 */
package fota.state;

import android.os.Message;

import lorvevel.statemachine.State;
import lorvevel.statemachine.StateMachine;

import app.ble.gatt.BleGattManager;
import app.fota.FotaManager2;
import app.role.Role;

import com.lorvevel.liblogger.LorvevelLogger;

import fota.event.FotaEvent;

public class LeaFotaStateMachine extends StateMachine {
    private static String TAG = "LorvevelLeaFotaStateMachine";

    /**
     * The controller does all device work and reports progress back through listener.
     */
    private FotaManager2 controller;
    private State idleState;
    private State agentQueryState;
    private State agentFotaState;
    private State connectPartnerState;
    private State partnerQueryState;
    private State partnerFotaState;
    private State agentCommitState;
    private State reconnectionState;
    private State finalState;
    private LorvevelLogger mLorvevelLogger;
    /**
     * Set by configure and read by the states on entry and when routing events, so it picks the
     * single or dual path for the whole run.
     */
    private boolean isTws = false;
    /**
     * Set only when AgentFotaState receives PartnerFota and cleared by configure. In
     * AgentCommitState it lets an agent disconnect alone lead to reconnection.
     */
    private boolean isTwsResume = false;
    private StateListener listener;

    public LeaFotaStateMachine(String name, FotaManager2 controller) {
        super(name);
        this.idleState = new IdleState();
        this.agentQueryState = new AgentQueryState();
        this.agentFotaState = new AgentFotaState();
        this.connectPartnerState = new ConnectLeaPartnerState();
        this.partnerQueryState = new PartnerQueryState();
        this.partnerFotaState = new PartnerFotaState();
        this.agentCommitState = new AgentCommitState();
        this.reconnectionState = new ReconnectionState();
        this.finalState = new FinalState();
        this.mLorvevelLogger = LorvevelLogger.getInstance();
        // Each controller event becomes message 0x10 with the FotaEvent as obj. Every state
        // switches on that code and compares obj by identity.
        this.listener = new StateListener() {
            @Override
            public void onStateUpdate(FotaEvent action) {
                mLorvevelLogger.d(TAG, "onStateUpdate action: " + action);
                Message msg = new Message();
                msg.what = 0x10;
                msg.obj = action;
                sendMessage(msg);
            }
        };

        this.controller = controller;
        this.controller.addStateListener(listener);
        this.controller.initHosts();

        // Every state is added with a null parent, so there is no hierarchy. Each state handles
        // every message itself, and every processMessage returns true.
        addState(idleState, null);
        addState(agentQueryState, null);
        addState(agentFotaState, null);
        addState(connectPartnerState, null);
        addState(partnerQueryState, null);
        addState(partnerFotaState, null);
        addState(agentCommitState, null);
        addState(reconnectionState, null);
        addState(finalState, null);

        // The machine waits in IdleState until an Initialize event arrives.
        setInitialState(idleState);
        start();

    }

    /**
     * Holds the shared entry and exit logic. A state picks its successor by setting exitMsgId
     * before transitionTo. onExit then posts that id as a new message, and the next onEnter sets
     * it back to -1.
     */
    public class BaseState extends State {
        public volatile String stateName = "BaseState";
        public volatile int stepCount = 0;
        /**
         * -1 means no exit message, 0 is used for Finish, and 1 to 8 are used for forward
         * transitions. Any positive value makes processMessage defer incoming messages until the
         * state is left.
         */
        public volatile int exitMsgId = -1;

        @Override
        public void onEnter() {
            mLorvevelLogger.d(TAG, "enter " + stateName);
            exitMsgId = -1;
            stepCount = 0;
        }

        @Override
        public final void onExit() {
            mLorvevelLogger.d(TAG, "exit " + stateName);
            // The test includes 0, so a Finish transition also posts message 0. No state acts on
            // codes other than 0x10, so these exit messages are received and returned as handled.
            if (exitMsgId >= 0) {
                mLorvevelLogger.d(TAG, "sendMessage " + exitMsgId);
                sendMessage(obtainMessage(exitMsgId));
            }
        }
    }

    public class PartnerQueryState extends BaseState {
        public PartnerQueryState() {
            stateName = "PartnerQueryState";
        }

        @Override
        public final void onEnter() {
            super.onEnter();
            // Switches the controller to the partner role first, then runs the single-device query
            // there.
            controller.switchHost(Role.PARTNER);
            ((BleGattManager) controller.getConnection().getGattManager()).setConnectionPriority(2);
            ((BleGattManager) controller.getConnection().getGattManager()).setConnectionPriority(0);
            controller.querySingleFotaInfo();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "PartnerQueryState message: " + msg.what);
            // Once a transition with a positive exitMsgId is pending, later messages are deferred
            // instead of handled. exitMsgId 0 from Finish does not defer, because the test is > 0.
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    Object action = msg.obj;
                    // PartnerQuery moves on to the partner update, and Finish goes back to idle.
                    // Any other event is ignored.
                    if (action == FotaEvent.PartnerQuery) {
                        exitMsgId = 4;
                        transitionTo(partnerFotaState);
                    } else if (action == FotaEvent.Finish) {
                        exitMsgId = 0;
                        transitionTo(idleState);
                    }
                    break;
            }

            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public class ConnectLeaPartnerState extends BaseState {
        public ConnectLeaPartnerState() {
            stateName = "ConnectLeaPartnerState";
        }

        @Override
        public final void onEnter() {
            super.onEnter();
            // Starts the partner connection; the state waits for PartnerConnect before querying
            // the partner.
            controller.connectLeaPartnerDevice();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "ConnectLeaPartnerState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    Object action = msg.obj;
                    if (action == FotaEvent.PartnerConnect) {
                        exitMsgId = 4;
                        transitionTo(partnerQueryState);
                    } else if (action == FotaEvent.Finish) {
                        exitMsgId = 0;
                        transitionTo(idleState);
                    }
                    break;

            }
            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public class AgentQueryState extends BaseState {
        public AgentQueryState() {
            stateName = "AgentQueryState";
        }

        @Override
        public final void onEnter() {
            super.onEnter();
            ((BleGattManager) controller.getConnection().getGattManager()).setConnectionPriority(2);
            ((BleGattManager) controller.getConnection().getGattManager()).setConnectionPriority(0);
            // TWS runs use the dual query and all others the single query, matching what
            // FinalState repeats later.
            if (isTws) {
                controller.queryDualFotaInfo();
            } else {
                controller.querySingleFotaInfo();
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "AgentQueryState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    Object action = msg.obj;
                    if (action == FotaEvent.AgentQuery) {
                        exitMsgId = 2;
                        transitionTo(agentFotaState);
                    } else if (action == FotaEvent.AgentFota) {
                        if (isTws) {
                            exitMsgId = 3;
                            transitionTo(connectPartnerState);
                        }
                    } else if (action == FotaEvent.Finish) {
                        exitMsgId = 0;
                        transitionTo(idleState);
                    }
                    break;

            }
            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public class PartnerFotaState extends BaseState {
        public PartnerFotaState() {
            stateName = "PartnerFotaState";

        }

        @Override
        public final void onEnter() {
            super.onEnter();
            ((BleGattManager) controller.getConnection().getGattManager()).setConnectionPriority(2);
            ((BleGattManager) controller.getConnection().getGattManager()).setConnectionPriority(0);
            // Set before startSingleFota so the flag is already true when that call runs.
            // AgentFotaState and AgentCommitState set it back to false.
            controller.isPartnerDevice = true;
            controller.startSingleFota();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "PartnerFotaState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    Object action = msg.obj;
                    if (action == FotaEvent.PartnerFota) {
                        exitMsgId = 6;
                        transitionTo(agentCommitState);
                    } else if (action == FotaEvent.Finish) {
                        exitMsgId = 0;
                        transitionTo(idleState);
                    }
                    break;
            }
            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public class AgentFotaState extends BaseState {
        public AgentFotaState() {
            stateName = "AgentFotaState";

        }

        @Override
        public final void onEnter() {
            super.onEnter();
            ((BleGattManager) controller.getConnection().getGattManager()).setConnectionPriority(2);
            ((BleGattManager) controller.getConnection().getGattManager()).setConnectionPriority(0);
            controller.isPartnerDevice = false;
            // TWS runs start the dual update from file and others the single update.
            // isPartnerDevice is cleared first because an earlier PartnerFotaState may have left
            // it true.
            if (isTws) {
                controller.startDualFotaFromFile();
            } else {
                controller.startSingleFota();
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "AgentFotaState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    Object action = msg.obj;
                    // Example: with isTws false, AgentFota goes to AgentCommitState with exitMsgId
                    // 6. With isTws true, it goes to ConnectLeaPartnerState with exitMsgId 3 so
                    // the partner is handled next.
                    if (action == FotaEvent.AgentFota) {
                        if (isTws) {
                            exitMsgId = 3;
                            transitionTo(connectPartnerState);
                        } else {
                            exitMsgId = 6;
                            transitionTo(agentCommitState);
                        }
                    } else if (action == FotaEvent.PartnerFota) {
                        mLorvevelLogger.d(TAG, "mIsTwsResume:" + isTwsResume);
                        isTwsResume = true;
                        exitMsgId = 6;
                        transitionTo(agentCommitState);
                    } else if (action == FotaEvent.Finish) {
                        exitMsgId = 0;
                        transitionTo(idleState);
                    }
                    break;
            }
            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public class IdleState extends BaseState {
        public IdleState() {
            stateName = "IdleState";
        }

        @Override
        public final void onEnter() {
            super.onEnter();
            // In a TWS run the host goes back to the agent, since PartnerQueryState switched it to
            // the partner.
            if (isTws) {
                controller.switchHost(Role.AGENT);
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "IdleState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    Object action = msg.obj;
                    // Only Initialize leaves idle; Finish and other events are ignored here.
                    if (action == FotaEvent.Initialize) {
                        exitMsgId = 1;
                        transitionTo(agentQueryState);
                    }
                    break;
            }
            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public class AgentCommitState extends BaseState {

        public AgentCommitState() {
            stateName = "AgentCommitState";
        }

        /**
         * onEnter clears these flags, so values from an earlier visit do not carry over, even
         * though the state object is created once.
         */
        public boolean agentDisconnected = false;
        public boolean partnerDisconnected = false;

        @Override
        public final void onEnter() {
            super.onEnter();
            agentDisconnected = false;
            partnerDisconnected = false;
            // For TWS, the agent becomes host again and the partner flag is cleared before the
            // ping timer starts.
            if (isTws) {
                controller.switchHost(Role.AGENT);
                controller.isPartnerDevice = false;
            }
            controller.startPingTimer();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "AgentCommitState message: " + msg.what + ", obj: " + msg.obj);
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    // Disconnect events only record a flag. The check below then runs for every
                    // message, including ones that are not 0x10.
                    if (msg.obj == FotaEvent.AgentDisconnect) {
                        agentDisconnected = true;
                    } else if (msg.obj == FotaEvent.PartnerDisconnect) {
                        partnerDisconnected = true;
                    }
            }
            // TWS needs both disconnects, or only the agent's after a resume; a single run needs
            // only the agent's. Example: TWS without resume, AgentDisconnect sets one flag and
            // nothing happens. A later PartnerDisconnect completes the first clause and moves to
            // ReconnectionState with exitMsgId 7.
            if ((isTws && agentDisconnected && partnerDisconnected)
                    || (isTws && isTwsResume && agentDisconnected)
                    || (!isTws && agentDisconnected)) {
                exitMsgId = 7;
                transitionTo(reconnectionState);
            }

            switch (msg.what) {
                case 0x10:
                    Object action = msg.obj;
                    // Checked after the disconnect test. A Finish message is never a disconnect,
                    // and a met condition has already led to deferral, so at most one transition
                    // is requested per message.
                    if (action == FotaEvent.Finish) {
                        exitMsgId = 0;
                        transitionTo(idleState);
                    }
                    break;
            }

            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public class ReconnectionState extends BaseState {
        public ReconnectionState() {
            stateName = "ReconnectionState";
        }

        /**
         * Entry only resets the shared fields; the state then waits for AgentReconnect, which
         * leads to FinalState, or for Finish.
         */
        @Override
        public final void onEnter() {
            super.onEnter();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "ReconnectionState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    Object action = msg.obj;
                    if (action == FotaEvent.AgentReconnect) {
                        exitMsgId = 8;
                        transitionTo(finalState);
                    } else if (action == FotaEvent.Finish) {
                        exitMsgId = 0;
                        transitionTo(idleState);
                    }
                    break;
            }
            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public class FinalState extends BaseState {
        public FinalState() {
            stateName = "FinalState";
        }

        @Override
        public final void onEnter() {
            super.onEnter();
            exitMsgId = -1;
            // After reconnection the same query as in AgentQueryState runs again: dual for TWS,
            // single otherwise.
            if (isTws) {
                controller.queryDualFotaInfo();
            } else {
                controller.querySingleFotaInfo();
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            mLorvevelLogger.d(TAG, "FinalState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                mLorvevelLogger.d(TAG, stateName + " _exitMsgID:" + exitMsgId);
                return true;
            }
            switch (msg.what) {
                case 0x10:
                    // Only Finish leaves this state, returning the machine to IdleState for
                    // another run.
                    if (msg.obj == FotaEvent.Finish) {
                        exitMsgId = 0;
                        transitionTo(idleState);
                    }
                    break;
            }
            mLorvevelLogger.d(TAG, stateName + " msg HANDLED");
            return true;
        }
    }

    public FotaManager2 getController() {
        return this.controller;
    }

    /**
     * Sets the mode for the next run: isTws, and isTwsResume cleared. The other arguments go
     * straight to controller.init. States read isTws on entry, so call this before the Initialize
     * event.
     */
    public void configure(int lowBatteryThreshold, boolean isBackground, boolean isTws, boolean isMaui, int fileSystemEncrypt) {
        this.mLorvevelLogger.d(TAG, "lowBatteryThreshold = " + lowBatteryThreshold);
        this.mLorvevelLogger.d(TAG, "isBackground = " + isBackground);
        this.mLorvevelLogger.d(TAG, "mIsTws = " + isTws);
        this.isTws = isTws;
        isTwsResume = false;
        controller.init(lowBatteryThreshold, isBackground, isTws, isMaui, fileSystemEncrypt);
    }
}
