/*
 * Reads NV key 4097 through genReadNvKeyPacket and reports payload byte 8 as the NVDM version; an
 * empty reply is retried a limited number of times before the read is reported as failed.
 */
package com.lorvevel.libcommon.stage;

import util.ByteUtils;

import com.lorvevel.libcommon.LorvevelCommonMgr;

import app.role.Role;

import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CommonStageGetNvdmVersion extends CommonStage {
    public int mNvKeyID = 4097;
    public Role mRole;
    /**
     * Hides CommonStage.mRetryCount, so this counter is separate from the one that doRetry
     * increments.
     */
    private int mRetryCount = 0;

    public CommonStageGetNvdmVersion(LorvevelCommonMgr commonManager) {
        super(commonManager);
        TAG = "CommonStageGetNvdmVersion";
        this.mRole = Role.AGENT;
    }

    @Override
    public final void genRacePackets() {

        byte[] nvKey = ByteUtils.toBytes((short) mNvKeyID);

        BasePacket cmd = genReadNvKeyPacket(nvKey);

        mCmdPacketQueue.offer(cmd);

        mCmdPacketMap.put(TAG, cmd);
    }


    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte payload[], byte statusCode, int resp_type) {

        //parse response packet
        byte[] nv_data_len = new byte[] {payload[7], payload[6]};

        // Data length is built by ByteUtils.toShort from payload bytes 7 and 6, in that order.
        short data_len = ByteUtils.toShort(nv_data_len[0], nv_data_len[1]);
        gLogger.d(TAG, "resp length: " + data_len);

        BasePacket cmd = mCmdPacketMap.get(TAG);
        // An empty reply marks the packet NotSend and sets status 1, so isRetryUpToLimit re-queues
        // it, at most mMaxRetry times. After that, the read is reported as failed.
        if(data_len == 0 && mRetryCount < mMaxRetry) {
            mRetryCount++;
            gLogger.d(TAG, "mRetryCount= " + mRetryCount);

            cmd.setStatus(MmiStatus.NotSend);
            mIsRespSuccess = false;
            mStatusCode = 1; //error
            return;
        }

        // Once the retries are used up, the packet is still marked Success so isCompleted can end
        // the stage, while the listener receives failure with version 0.
        if (data_len == 0) {
            cmd.setStatus(MmiStatus.Success);
            mIsRespSuccess = false;
            gLorvevelCommonListenerMgr.notifyReadNvdmVersion(false, (byte) 0);
            return;
        }

        byte nVersion = payload[8];

        cmd.setStatus(MmiStatus.Success);
        mIsRespSuccess = true;
        mStatusCode = 0; //success

        gLorvevelCommonListenerMgr.notifyReadNvdmVersion(true, nVersion);
    }
}
