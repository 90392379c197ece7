/*
 * Reads the device role with a single packet of race id 3268 and type 90 that has no payload; a
 * reply with status 0 and at least 8 bytes marks the packet Success and passes payload byte 7 to
 * the listener manager.
 */
package com.lorvevel.libcommon.stage;

import util.ByteUtils;

import com.lorvevel.libcommon.LorvevelCommonMgr;

import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CommonStageGetDeviceRole extends CommonStage {

    public CommonStageGetDeviceRole(LorvevelCommonMgr commonManager) {
        super(commonManager);
        TAG = "CommonStageGetDeviceRole";
        mRaceId = 3268;
        mRaceRespType = 91;
    }

//  generate Race Packet
    @Override
    public final void genRacePackets() {

        BasePacket cmd = new BasePacket((byte) 90, mRaceId);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
//  Parse Resp Packet
    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte payload[], byte statusCode, int resp_type) {

        int datalength  = payload.length;
        gLogger.d(TAG, "resp packet: " + ByteUtils.toHexString(payload));

        // On a non-zero status or a short payload the packet keeps its status, so isCompleted
        // stays false and the listener is not called.
        if(statusCode != (byte) 0x00) {
            return;
        }

        if(datalength < 8) {
            return;
        }

        mCmdPacketMap.get(TAG).setStatus(MmiStatus.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        gLorvevelCommonListenerMgr.notifyReadDeviceRole(true, payload[7]);
    }
}
