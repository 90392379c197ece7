/*
 * Reads two 20-byte identifier strings from the agent at offset 0xF500 and passes them to
 * notifyFwInfo with the agent role. The packet comes from buildPacket, and no command or response
 * id is set in this class.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

import java.util.Arrays;

public class GetDeviceInfoStage extends MmiStage {
	public Role role;
	public int readOffset;

	public GetDeviceInfoStage(MmiManager manager) {
		super(manager);

		role = Role.AGENT;
		readOffset = 0xF500;
	}

	@Override
	public final void sendRequest() {
		byte[] readParam = ByteUtils.toBytes((short) readOffset);
		BasePacket commandPacket = buildPacket(readParam);

		queue.offer(commandPacket);
		pending.put(stageName, commandPacket);
	}

	@Override
	public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
		// Only a size of exactly 44 in bytes 2–3 is accepted, and the strings are then taken from
		// bytes 8–27 and 28–47; other sizes leave the stage untouched.
		short dataSize = ByteUtils.toShort(responsePayload[3], responsePayload[2]);
		logger.d(stageName, "resp length: " + dataSize);
		if (dataSize != 44) {
			return;
		}

		BasePacket requestPacket = pending.get(stageName);

		if (dataSize > 40) {
			byte[] shortIdBytes = Arrays.copyOfRange(responsePayload, 8, 8 + 20);
			byte[] longIdBytes = Arrays.copyOfRange(responsePayload, 28, 28 + 20);
			String shortId = ByteUtils.toText(shortIdBytes);
			String longId = ByteUtils.toText(longIdBytes);

            done = true;
            result = 0;
			requestPacket.setStatus(MmiStatus.Success);

			listenerManager.notifyFwInfo(role, shortId, longId);
		} else {
			requestPacket.setStatus(MmiStatus.NotSend);
		}
	}
}
