/*
 * Reads NV key 4098 through genReadNvKeyPacket, copies the data that follows offset 8 and passes
 * it to the listener as a chip name string built through ByteUtils; an empty reply is retried as
 * the NVDM version stage does.
 */
package com.lorvevel.libcommon.stage;

import util.ByteUtils;

import com.lorvevel.libcommon.LorvevelCommonMgr;

import app.role.Role;

import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CommonStageReadChipName extends CommonStage {
    public int mNvKeyID = 4098;
    public Role mRole;
    /**
     * Hides CommonStage.mRetryCount, so doRetry does not affect this counter.
     */
    private int mRetryCount = 0;

    public CommonStageReadChipName(LorvevelCommonMgr commonManager) {
        super(commonManager);
        TAG = "CommonStageReadChipName";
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
        if (payload.length < 8) {
            mIsRespSuccess = false;
            mStatusCode = 1; //error
            return;
        }
        byte[] nv_data_len = new byte[] {payload[7], payload[6]};

        short data_len = ByteUtils.toShort(nv_data_len[0], nv_data_len[1]);
        gLogger.d(TAG, "resp length: " + data_len);

        BasePacket cmd = mCmdPacketMap.get(TAG);
        if(data_len == 0 && mRetryCount < mMaxRetry) {
            mRetryCount++;
            gLogger.d(TAG, "mRetryCount= " + mRetryCount);

            cmd.setStatus(MmiStatus.NotSend);
            mIsRespSuccess = false;
            mStatusCode = 1; //error
            return;
        }

        // Rejects a negative length or one longer than the bytes after offset 8, so a 20-byte
        // payload allows at most 12. Once the retries are used up, a length of 0 passes this check
        // and reports success with text built from an empty array.
        if (data_len < 0 || data_len > payload.length - 8) {
            mIsRespSuccess = false;
            mStatusCode = 1; //error
            return;
        }

        byte[] data = new byte[data_len];
        System.arraycopy(payload, 8, data, 0, data_len);

        String name = ByteUtils.toText(ByteUtils.toUnicodeBytes(data));

        cmd.setStatus(MmiStatus.Success);
        mIsRespSuccess = true;
        mStatusCode = 0; //success

        gLorvevelCommonListenerMgr.notifyReadChipName(true, name);
    }
}
