/*
 * Reads one NV item whose id is given to the constructor, using race id 2560; the reply's byte 8
 * is reported as the device type together with an AWS mode byte.
 */
package com.lorvevel.libcommon.stage;

import util.ByteUtils;

import com.lorvevel.libcommon.LorvevelCommonMgr;

import app.packet.BasePacket;
import app.packet.MmiStatus;

public class CommonStageGetDeviceType extends CommonStage {

    private short mNvId;

    public CommonStageGetDeviceType(LorvevelCommonMgr commonManager, short nvId) {
        super(commonManager);
        TAG = "CommonStageGetDeviceType";
        mRaceId = 2560;
        mRaceRespType = 91;
        mNvId = nvId;
    }

//  generate Race Packet
    @Override
    public final void genRacePackets() {

        // Low byte first, worked out here without ByteUtils: nvId 0x1234 gives {0x34, 0x12}.
        byte nvId[] = new byte[2];
        nvId[0] = (byte) (mNvId & 0xFF);
        nvId[1] = (byte) ((mNvId >> 8) & 0xFF);

        byte [] length = ByteUtils.toBytes((short) 1000);

        byte cmdData[] = new byte[] {nvId[0], nvId[1], length[0], length[1]};

        BasePacket cmd = new BasePacket((byte) 90, mRaceId, cmdData);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte payload[], byte statusCode, int resp_type) {

        int datalength  = payload.length;
        gLogger.d(TAG, "resp packet: " + ByteUtils.toHexString(payload));

        // The status code is not checked here; any reply with id 2560 and at least 9 bytes is
        // accepted, and mStatusCode is then forced to 0 so that handleResp counts it as a success.
        if(raceID != 2560) {
            return;
        }

        if(datalength < 9) {
            return;
        }

        byte AwsMode = 0;
        // Replies shorter than 48 bytes report AWS mode 0.
        if(payload.length >= 48) {
            AwsMode = payload[47];
        }

        mCmdPacketMap.get(TAG).setStatus(MmiStatus.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;

        gLogger.d(TAG, "Device type= " + ByteUtils.toHexString(payload[8]) + ", AWS mode= " + ByteUtils.toHexString(AwsMode));
        gLorvevelCommonListenerMgr.notifyReadDeviceType(payload[8], AwsMode);
    }
}
