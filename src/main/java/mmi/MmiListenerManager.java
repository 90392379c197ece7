/*
 * Fans device events out to every registered MmiListener. Listeners sit in a map keyed by tag;
 * addListener adds them and clearListeners removes them all at once. Each notify method walks the
 * current values and calls one callback on each, logging some events in hex first. Only
 * addListener and clearListeners take the object's monitor, so a notify can run while listeners
 * are added or cleared and sees a weakly consistent view of the map.
 */
package mmi;

import util.ByteUtils;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * MMI回调监听管理
 */
public class MmiListenerManager {
    public LorvevelLogger logger;
    /**
     * Keyed by tag. A ConcurrentHashMap lets notify loops iterate while another thread adds or
     * clears entries, without a ConcurrentModificationException.
     */
    public ConcurrentHashMap<String, MmiListener> listeners;

    public MmiListenerManager() {
        logger = LorvevelLogger.getInstance();
        listeners = new ConcurrentHashMap<>();
    }

    /**
     * 增加回调监听
     *
     * @param tag      tag
     * @param listener 监听者
     */
    public final void addListener(String tag, MmiListener listener) {
        // The check and the put run under one monitor, so two calls with the same tag cannot both
        // add. A null tag or listener is ignored, and so is a tag already present, which keeps the
        // first listener registered for that tag.
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            if (listeners.containsKey(tag)) {
                return;
            }
            logger.d("LorvevelMmiListenerMgr", "addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }


    /**
     * 清除所有回调监听
     */
    public final void clearListeners() {
        // A notify loop that is already running may still reach some of the listeners removed
        // here.
        logger.d("LorvevelMmiListenerMgr", "clearListener");
        synchronized (this) {
            listeners.clear();
            logger.d("LorvevelMmiListenerMgr", "cleared");
        }
    }


    /// 进阶直通
    public final void notifyAdvancedPassthroughOnOff(byte status) {
        logger.d("LorvevelMmiListenerMgr", "notifyAdvancedPassthroughOnOff: " + ByteUtils.byteToHexString(status));
        // Delivery follows the map's iteration order, not the order of addListener calls. An
        // exception from a listener ends the loop and reaches the caller, so later listeners miss
        // the event; the same holds for every notify method here.
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdvancedPassthroughOnOff(status);
            }
        }
    }

    /**
     * Receives the simple name of the stage whose response succeeded.
     */
    public final void notifyRespSuccess(String command) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(command);
            }
        }
    }
    //自动关机状态
    public final void notifyAutoPowerOffStatus(byte status, int time) {
        logger.d("LorvevelMmiListenerMgr", "notifyAutoPowerOffStatus: status" + ByteUtils.byteToHexString(status) + ", time = " + time);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAutoPowerOffStatus(status, time);
            }
        }
    }

    public void notifyGameChatMixRatio(byte ratio) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onGameChatMixRatio(ratio);
            }
        }
    }

    /**
     * Forwards the byte to onGameMicVolume.
     */
    public void notifyStateChange(byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onGameMicVolume(status);
            }
        }
    }

    public final void notifyIrOnOff(byte status) {
        logger.d("LorvevelMmiListenerMgr", "notifyIrOnOff: " + ByteUtils.byteToHexString(status));
        // Forwards the byte to onAutoPlayPauseStatus.
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAutoPlayPauseStatus(status);
            }
        }
    }

    public final void notifyRawData(byte[] rawData) {
        // Every listener gets the same array, so a listener that changes it changes what later
        // listeners see.
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAncData(rawData);
            }
        }
    }

    public final void notifySetAutoPowerOffStatus(byte status) {
        logger.d("LorvevelMmiListenerMgr", "notifySetAutoPowerOffStatus: " + ByteUtils.byteToHexString(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onSetAutoPowerOffStatus(status);
            }
        }
    }

    public final void notifySetShareModeStatus(byte status) {
        logger.d("LorvevelMmiListenerMgr", "notifySetShareModeStatus: status= " + ByteUtils.byteToHexString(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onSetShareModeStatus(status);
            }
        }
    }

    /// 设备通知当前共享模式在线的状态变化
    /// \param status 状态
    public final void notifyShareModeState(byte status) {
        logger.d("LorvevelMmiListenerMgr", "notifyShareModeState: state= " + ByteUtils.byteToHexString(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onShareModeState(status);
            }
        }
    }

    public final void notifySidetoneLevel(short level) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onSidetoneLevel(level);
            }
        }
    }

    public final void notifySidetoneState(byte state) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onSidetoneState(state);
            }
        }
    }

    public final void notifyTouchOnOff(byte status) {
        logger.d("LorvevelMmiListenerMgr", "notifyTouchOnOff: " + ByteUtils.byteToHexString(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onTouchStatus(status);
            }
        }
    }

    /// 模块更新状态
    /// \param module 模块
    /// \param state 状态
    public final void notifyModuleStatus(int module, int state) {
        // MmiManager passes module ids here with 200 added; onPairInt receives both values
        // unchanged.
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onPairInt(module, state);
            }
        }
    }

    /// Mmi响应超时
    public final void notifyResponseTimeout() {
        // MmiManager calls this when a stage times out with no retries left and neither stop flag
        // is set.
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    /// 停止发送指令
    /// \param command 命令
    public final void notifyStopped(String command) {
        // command is the simple name of the stage that was stopped.
        logger.d("LorvevelMmiListenerMgr", "onStopped: " + command);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onStopped(command);
            }
        }
    }

}
