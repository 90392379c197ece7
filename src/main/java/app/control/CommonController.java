/*
 * Turns device info requests into queued flows and their replies into listener callbacks. Each
 * public getter wraps a request in a PendingCommand and adds it to the SdkManager queue. When the
 * manager runs that flow, dispatch starts the matching read on the shared LorvevelCommonMgr.
 * Replies, stops and timeouts arrive on mCommonListener, which builds a LorvevelBaseMsg for
 * updateResult. updateResult takes the manager lock, hands the message to mManager.runningFlow on
 * a new thread, and then asks the manager to run the next flow. A reply carries no reference to
 * its request, so its message id is the only marker of which read produced it.
 */
package app.control;

import com.lorvevel.libcommon.LorvevelCommonListener;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import host.Connection;
import link.BleLink;
import link.SppLink;
import link.Transport;

/**
 * Controller for device info reads. Requests are queued on SdkManager as flows. dispatch() starts
 * the matching LorvevelCommonMgr read, and the LorvevelCommonListener callbacks turn each reply into a
 * message that updateResult() hands back to the waiting flow.
 */
public class CommonController extends SdkBaseControl implements DeviceInfoControl {

    // Member fields
    public String mTag = "LorvevelCommonControl";
    /**
     * Shared with DeviceConnector. Its runningFlow decides which listener receives a reply, and
     * its lock guards that hand-off.
     */
    public SdkManager mManager;
    public app.control.DeviceConnector mConnector;
    public LorvevelDevice mLorvevelDevice;
    public String mTargetAddr;
    public LorvevelLogger lorvevelLogger = LorvevelLogger.getInstance();
    public Connection mSession;

    /**
     * Built once in the constructor and bound to one address, session and transport. Every read in
     * this class goes through it.
     */
    public LorvevelCommonMgr commonMgr;

    /**
     * Receives the manager's replies. Each handler builds a fresh message with a message id and a
     * status and ends in updateResult, which also advances the flow queue. So every reply, stop or
     * timeout moves the queue on.
     */
    public LorvevelCommonListener mCommonListener =  new LorvevelCommonListener(){

        @Override
        public void OnRespSuccess(String flowName)  {
        }

        @Override
        public void onStopped(String reason)  {
            // Stops carry no data, so the running flow's own message id is copied in to tell its
            // listener which request ended. With no running flow, the id stays unset.
            LorvevelBaseMsg commonMsg = new LorvevelBaseMsg();
            if (mManager.runningFlow != null) {
                commonMsg.setMessageId(mManager.runningFlow.getMessageId());
            }
            LorvevelStatusCode status = LorvevelStatusCode.STATUS_FAIL;
            updateResult(status, commonMsg);
        }

        @Override
        public void onResponseTimeout()  {
            // Handled like onStopped, except the status is STATUS_TIMEOUT instead of STATUS_FAIL.
            LorvevelBaseMsg commonMsg = new LorvevelBaseMsg();
            if (mManager.runningFlow != null) {
                commonMsg.setMessageId(mManager.runningFlow.getMessageId());
            }
            LorvevelStatusCode status = LorvevelStatusCode.STATUS_TIMEOUT;
            updateResult(status, commonMsg);
        }

        @Override
        public void onNotifyReadChipName(boolean isSuccess, String ChipName)  {

            LorvevelBaseMsg commonMsg = new LorvevelBaseMsg();
            commonMsg.setMessageId(LorvevelMessageID.GET_CHIP_SETTING);
            commonMsg.setMsgContent(ChipName);
            // A false isSuccess still forwards the chip name as content, with STATUS_FAIL as the
            // status.
            LorvevelStatusCode status = isSuccess ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
            updateResult(status, commonMsg);

        }

        @Override
        public void onNotifyReadDeviceType(byte disableMaa, byte deviceType) {
            LorvevelBaseMsg commonMsg = new LorvevelBaseMsg();
            commonMsg.setMessageId(LorvevelMessageID.DEVICE_TYPE);
            // The type is EARBUDS only when disableMaa is nonzero and deviceType is 0x00 or 0x02.
            // For example, disableMaa 1 with type 0x02 gives EARBUDS. disableMaa 0 with any type,
            // or disableMaa 1 with type 0x01, gives HEADSET.
            if ((disableMaa != 0x00) && ((deviceType == 0x00) || (deviceType == 0x02))) {
                commonMsg.setMsgContent(DeviceType.EARBUDS);
            } else {
                commonMsg.setMsgContent(DeviceType.HEADSET);
            }

            LorvevelStatusCode status = LorvevelStatusCode.STATUS_SUCCESS;
            updateResult(status, commonMsg);
        }

        @Override
        public void onNotifyReadDeviceRole(boolean isSuccess, byte deviceRole)  {
            LorvevelBaseMsg commonMsg = new LorvevelBaseMsg();
            commonMsg.setMessageId(LorvevelMessageID.DEVICE_ROLE);
            // The raw role byte is passed on unchanged; DeviceConnector compares it against a
            // fixed value.
            commonMsg.setMsgContent(deviceRole);
            LorvevelStatusCode status = LorvevelStatusCode.STATUS_SUCCESS;
            updateResult(status, commonMsg);
        }

        @Override
        public void onNotifyReadNvdmVersion(boolean isSuccess, byte nvdmVersion)  {
            LorvevelBaseMsg commonMsg = new LorvevelBaseMsg();
            commonMsg.setMessageId(LorvevelMessageID.NVDM_VERSION);
            // The raw byte becomes the content, and DeviceConnector's nvdmListener casts it back
            // to byte.
            commonMsg.setMsgContent(nvdmVersion);
            LorvevelStatusCode status = LorvevelStatusCode.STATUS_SUCCESS;
            updateResult(status, commonMsg);
        }

        @Override
        public void onNotifyAvailableDstId(byte dstId, byte nvdmVersion) {

            LorvevelBaseMsg commonMsg = new LorvevelBaseMsg();
            commonMsg.setMessageId(LorvevelMessageID.AVAILABLE_DST_ID);
            // Only dstId is forwarded, as content under AVAILABLE_DST_ID.
            commonMsg.setMsgContent(dstId);
            LorvevelStatusCode status = LorvevelStatusCode.STATUS_SUCCESS;
            updateResult(status, commonMsg);

        }
    };


    /**
     * Must run after the connector holds a device, because getDevice() is dereferenced
     * immediately. A null device throws on getTargetAddr.
     */
    public CommonController(SdkManager manager, DeviceConnector connector) {
        mManager = manager;
        mConnector = connector;
        mLorvevelDevice = mConnector.getDevice();
        mTargetAddr = mLorvevelDevice.getTargetAddr();
        // Reuses the session the connector's factory holds for this address instead of opening a
        // new one.
        mSession = mConnector.getConnectionFactory().getSession(mTargetAddr);

        Transport mTransport;
        // BLE and LEA both use a BleLink that carries the related MAC. Every other protocol falls
        // back to SppLink.
        if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            mTransport = new BleLink(mLorvevelDevice.getTargetAddr());
            mTransport.setRelatedMac(mLorvevelDevice.getRelatedDeviceMAC());
        }else{
            mTransport = new SppLink(mLorvevelDevice.getTargetAddr());
        }
        commonMgr = new LorvevelCommonMgr(mTargetAddr, mSession, mTransport);
        // Registers mCommonListener under mTag so that replies from commonMgr reach the handlers
        // above.
        commonMgr.addListener(mTag,mCommonListener);
        commonMgr.setMgrStopWhenFail(true);
    }

    /**
     * Called when the queue runs a flow. It starts the read for a known command and returns at
     * once, without waiting for the reply. Any other command returns false, so the caller can tell
     * it was not handled here.
     */
    @Override
    public final boolean dispatch(PendingCommand flow) {
        lorvevelLogger.d(mTag, "function = execFlow");
        lorvevelLogger.d(mTag, "variable = " + new Gson().toJson(flow));
        boolean isExecuted = true;
        switch(flow.getCallback()) {
            case GET_CHIP_NAME :
                doGetChipName(flow);
                break;
            case GET_DEVICE_TYPE:
                doGetDeviceType(flow);
                break;
            case GET_NVDM_VERSION:
                doGetNvdmVersion(flow);
                break;
            case GET_DEVICE_ROLE:
                doGetDeviceRole(flow);
                break;
            default:
                isExecuted = false;
                break;
        }
        return isExecuted;
    }

    ///////////////////////////////////////////////////////////////
    // Device Read / Write actions
    ///////////////////////////////////////////////////////////////
    public final void dispatchRead(final PendingCommand flow, final LorvevelStatusCode status, final LorvevelBaseMsg msg) {

        // Delivers the result on a new thread, so a listener that queues the next read does not
        // run inside updateResult. Exceptions from notifyRead or the listener are logged and
        // dropped.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Commands not listed here are dropped silently. A new read type therefore
                    // needs a case both here and in dispatch.
                    switch (flow.getCallback()) {
                        case GET_DEVICE_TYPE:
                        case GET_CHIP_NAME:
                        case GET_NVDM_VERSION:
                        case GET_DEVICE_ROLE:{
                            // notifyRead runs before the flow's own listener receives onRead.
                            notifyRead(status, msg);
                            lorvevelLogger.d(mTag, "state = updateOnRead: " + flow.getCallback());
                            flow.getListener().onRead(status, msg);
                        }
                        break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    lorvevelLogger.e(ex);
                }
            }
        });
        t.start();

    }

    ///////////////////////////////////////////////////////////////
    // Managers
    ///////////////////////////////////////////////////////////////
    public final LorvevelCommonMgr getCommonMgr() {
        return commonMgr;
    }
    /**
     * Each do* method only starts the read. Its reply arrives later on mCommonListener.
     */
    public final void doGetChipName(PendingCommand flow) {
        lorvevelLogger.d(mTag, "function = doGetChipName-begin");
        getCommonMgr().readChipName();
        lorvevelLogger.d(mTag, "function = doGetChipName-end");
    }
    public final void doGetDeviceType(PendingCommand flow) {
        lorvevelLogger.d(mTag, "function = doGetDeviceType-begin");
        getCommonMgr().getDeviceType();
        lorvevelLogger.d(mTag, "function = doGetDeviceType-end");
    }

    public final void doGetNvdmVersion(PendingCommand flow) {
        lorvevelLogger.d(mTag, "function = doGetNvdmVersion-begin");
        getCommonMgr().getNvdmVersion();
        lorvevelLogger.d(mTag, "function = doGetNvdmVersion-end");
    }

    public final void doGetDeviceRole(PendingCommand flow) {
        lorvevelLogger.d(mTag, "function = doGetDeviceRole-begin");
        getCommonMgr().getDeviceRole();
        lorvevelLogger.d(mTag, "function = doGetDeviceRole-end");
    }
    ///////////////////////////////////////////////////////////////
    // Response
    ///////////////////////////////////////////////////////////////
    public final void updateResult(LorvevelStatusCode status, LorvevelBaseMsg outputMsg) {

        lorvevelLogger.d(mTag, "function = updateResult");
        lorvevelLogger.d(mTag, "result = " + new Gson().toJson(outputMsg));

        boolean acquired = false;
        try {

            // Tries the lock at once and, if it is busy, waits up to 3000 ms. Because || binds
            // tighter than =, acquired is true if either attempt succeeds. finally then unlocks
            // only when this thread got the lock.
            if (acquired = mManager.lock.tryLock()
                    || mManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                // If the wait fails or no flow is running, the message is dropped. The queue still
                // moves on below.
                if (mManager.runningFlow != null) {
                    dispatchRead(mManager.runningFlow, status, outputMsg);
                }
            }
        } catch (Exception ex) {
            lorvevelLogger.e(ex);
        } finally {
            if (acquired) mManager.lock.unlock();
        }
        // Runs whether or not delivery happened, so the queue advances even when the reply was
        // dropped.
        SdkManager.getInstance().runNextFlow();
    }

    public final LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }
    ///////////////////////////////////////////////////////////////
    // Device Read / Write actions
    ///////////////////////////////////////////////////////////////
    @Override
    public final void getChipName(LorvevelDeviceListener listener) {
        // Requests become flows rather than direct reads. The listener is called later, on its own
        // thread, once the flow runs and a reply arrives. GET_CHIP_SETTING matches the id that
        // onNotifyReadChipName sets on the reply.
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_CHIP_NAME, LorvevelMessageID.GET_CHIP_SETTING, listener);
        SdkManager.getInstance().addFlow(flow);
    }
    @Override
    public final void getDeviceType(LorvevelDeviceListener listener) {
        PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_DEVICE_TYPE, LorvevelMessageID.DEVICE_TYPE, listener);
        SdkManager.getInstance().addFlow(flow);
    }
	@Override
	public final void getNvdmVersion(LorvevelDeviceListener listener) {
		PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_NVDM_VERSION, LorvevelMessageID.NVDM_VERSION, listener);
		SdkManager.getInstance().addFlow(flow);
	}
	@Override
	public void getDeviceRole(LorvevelDeviceListener listener) {
		PendingCommand flow = new PendingCommand(SdkManager.FlowCommand.GET_DEVICE_ROLE, LorvevelMessageID.DEVICE_ROLE, listener);
		SdkManager.getInstance().addFlow(flow);
	}

}
