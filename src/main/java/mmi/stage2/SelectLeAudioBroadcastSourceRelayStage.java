/*
 * Sends an address, a mode byte and a channel byte to the partner role as inner command 8705,
 * wrapped for relay under outer command 3329, and records the reply. start builds the payload,
 * wraps it, queues it and stores it under name; onResponse reads that entry back, so start must
 * run first. Only a zero status notifies listenerMgr through notifyDeviceAction for the partner
 * role.
 */
package mmi.stage2;

import util.Log2;
import app.role.Role;
import java.io.ByteArrayOutputStream;
import lorvevel.mmi.MmiStageManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import util.ByteUtils;

public class SelectLeAudioBroadcastSourceRelayStage extends MmiStage2 {
    public byte mode;
    public byte channel;
    public byte[] address;
    public Role role;

    public SelectLeAudioBroadcastSourceRelayStage(MmiStageManager manager, byte[] address, byte mode, byte channel) {
        super(manager);
        this.cmdId = 3329;
        this.ackId = 93;
        this.innerCmdId = 8705;
        this.innerAckId = 91;
        this.isRelay = true;
        this.name = "MmiStageSelectLeAudioBroadcastSourceRelay";
        this.role = Role.PARTNER;
        this.address = address;
        this.mode = mode;
        this.channel = channel;
    }


    @Override
    public final void start() {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The address bytes go out last to first, then mode and channel: for address {1, 2, 3} the
		// payload is 3, 2, 1, mode, channel, so its length is address.length + 2.
		for(int i = address.length-1; i >=0; i--) {
			bos.write(address[i]);
		}
    	bos.write(mode);
    	bos.write(channel);
    	byte[] data = bos.toByteArray();
    	BasePacket command = new BasePacket((byte) 90, innerCmdId, data);
		// Wrapping happens after the payload is built; only the wrapped packet is queued and
		// stored under name.
		BasePacket relayCommand = wrapRelay(command);
		queue.offer(relayCommand);
    	packets.put(name, relayCommand);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte statusCode, int type) {
    	short responseLength = ByteUtils.toShort(packet[3], packet[2]);
        Log2.d(name, "resp length: " + responseLength);
		BasePacket cmd = packets.get(name);
        if (statusCode == 0) {
            success = true;
            resultCode = 0;
            cmd.setStatus(MmiStatus.Success);
            listenerMgr.notifyDeviceAction(role, statusCode);
        } else {
            success = false;
            resultCode = -1;
            cmd.setStatus(MmiStatus.NotSend);
        }
    }
}
