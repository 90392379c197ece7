/*
 * Fetches two 20-byte identifier strings from the partner. It wraps a read at offset 0xF500,
 * allowing up to 1000 bytes, in a relay command, then passes the strings to notifyFwInfo with the
 * partner role.
 */
package app.mmi;

import app.listener.MmiManager;
import app.packet.BasePacket;
import app.packet.MmiStatus;
import app.role.Role;
import util.ByteUtils;

import java.util.Arrays;

public class GetDeviceInfoRelayStage extends MmiStage {
	public Role role;
	public int readOffset;

	public GetDeviceInfoRelayStage(MmiManager mgr) {
		super(mgr);

		cmdId = 0x0D01;
		respId = 0x5D;
		relayCmdId = 0x0A00;
		relayRespId = 0x5B;
		isRelay = true;

		role = Role.PARTNER;
		readOffset = 0xF500;
	}

	@Override
	public final void sendRequest() {
		byte[] readParam = ByteUtils.toBytes((short) readOffset);

		final int MAX_SIZE = 1000;
		byte[] maxSizeNameBytes = ByteUtils.toBytes((short) MAX_SIZE);

		// Partner command
		byte[] rawCommand = new byte[8-4];
		rawCommand[0] = readParam[0];
		rawCommand[1] = readParam[1];
		rawCommand[2] = maxSizeNameBytes[0];
		rawCommand[3] = maxSizeNameBytes[1];
		// The inner command id 0x0A00 is written as a literal and matches relayCmdId.
		BasePacket commandPacket = new BasePacket((byte) 0x5A, 0x0A00, rawCommand);

		// Agent wrapper
		BasePacket wrappedCommand = this.toRelay(commandPacket);
		queue.offer(wrappedCommand);
		pending.put(stageName, wrappedCommand);
	}

	@Override
	public final void onResponse(int responseType, byte[] responsePayload, byte status, int aux) {
		// The size in bytes 2–3 must be exactly 44; any other size returns without changing done,
		// result or the request status.
		short dataSize = ByteUtils.toShort(responsePayload[3], responsePayload[2]);
		logger.d(stageName, "resp length: " + dataSize);
		if (dataSize != 44) {
			return;
		}

		BasePacket requestPacket = pending.get(stageName);

		if (dataSize > 40) {
			// With a size of 44, the first string spans bytes 8–27 and the second spans bytes
			// 28–47, each decoded by ByteUtils.toText.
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
