/*
 * Declares, without implementing, the per-device state that a FOTA update works with. It covers
 * enable, ready, verified and paused flags, the current ValriTec2 stage, payload and segment
 * settings, and index, count, progress, retry and size values. It also holds result, error and
 * status bytes and the final FotaStatus2. Implementations expose the Connection, input and
 * response streams and a ReentrantLock for the update to use.
 */
package app.fota;

import valritec.ValriTec2;

import app.role.Role;

import host.Connection;

import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

import settings.DisplaySettings;

public interface FotaDevice {

    boolean isEnabled();
    void setActive(boolean active);
    boolean isReady();

    void setVerified(boolean value);
    void setPhase(ValriTec2.StageType stageType);
    ValriTec2.StageType getPhase();

    boolean isComplete();
    DisplaySettings getSegment();
    void advance();

    /**
     * Takes an int code, unlike setErrorCode below, which takes the code as a short.
     */
    void recordResult(byte result, int code);

    void setTimeout(int timeout);
    void setOption(Role role);

    InputStream getInputStream();

    void setErrorCode(byte result, short code);
    int getIndex();

    DisplaySettings getPayload();
    void setPayload(byte[] state);
    int getTotalSize();
    void setRetryCount(int retryCount);

    void appendData(byte[] version);
    void setStatus(FotaStatus2 status);

    byte getStatusByte();

    void setVersion(String s);

    int getProgress();
    void setProgress(int code);
    int getPartnerStartAddress();

    void setIndex(int index);

    int getCount();

    void setPaused(boolean value);

    void resetState();

    Connection getConnection();

    ReentrantLock getLock();

    int getBufferSize();

    InputStream getResponseStream();

    void setCommand(byte status);

    void setAck(byte ack);

    int getChecksum();

    boolean isTransferring();

    void writeBuffer(byte[] version);

    /**
     * Sets the agent and partner state in one call, unlike setPayload, which takes a single array.
     */
    void setPayloadAndMac(byte[] agentState, byte[] partnerState);

    /**
     * Blocks the calling stage until the link drops or a role handover is done, at most 15 s.
     */
    void waitForDisconnect();

}
