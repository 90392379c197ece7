/*
 * Sends a two-byte ping and resets a counter shared by every instance whenever a reply with status
 * 0 arrives. raceId is fixed at 7195, the command id the packet is built with. onStart runs the
 * base onStart before queueing the packet and filing it under logTag, and checkResp stops that
 * packet on its first accepted reply.
 */
package fota.stage;

import app.fota.FotaDevice;
import app.packet.BasePacket;
import valritec.ValriTec;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TwsPingStage extends ValriTec {

    public static AtomicInteger counter = new AtomicInteger(0);

    public byte role;

    public TwsPingStage(FotaDevice context, byte role) {
        super(context);
        raceId = 7195;
        this.role = role;
        respRaceType = 93;
        logTag = "ValriTecTwsPing";
    }
    public static void resetCounter() {
        counter.set(0);
    }

    public static int nextCounter() {
        // Returns the incremented value, so the first call after a reset gives 1.
        return counter.addAndGet(1);
    }

    @Override
    public final void onStart() {
        super.onStart();

        BasePacket packet = new BasePacket((byte) 90, 7195);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The payload is [0x01, role]; write keeps only the low byte of its int argument.
        baos.write((byte) 0x01);
        baos.write(role);
        packet.setPayload(baos.toByteArray());

        cmdQueue.offer(packet);
        stepCmds.put(logTag, packet);
    }

    @Override
    public final boolean checkResp(int cmdId, byte[] payload, byte status, int raceType) {
        if (status != 0) {
            return false;
        }

        // The reset comes before the stopped check, so even a refused duplicate reply clears the
        // counter.
        resetCounter();

        BasePacket packet = stepCmds.get(logTag);
        if (packet.isStopped()) {
            return false;
        } else {
            packet.stop();
            return true;
        }
    }
}
