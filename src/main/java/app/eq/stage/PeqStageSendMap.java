/*
 * Packs every PeqCoefs value in the map into one command 3587 payload, and marks the step done on
 * status 0 or failed otherwise.
 */
package app.eq.stage;

import util.ByteUtils;
import app.packet.BasePacket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import lorvevel.peq.PeqManager;
import lorvevel.peq.model.PeqCoefs;
import audio.SampleRate;

public class PeqStageSendMap extends Command
{
    /**
     * Only the values are sent; the SampleRate keys are never written, so the entry order follows
     * the map's iteration order.
     */
    public Map<SampleRate, PeqCoefs> filterMap;

    public PeqStageSendMap(PeqManager manager,
                           Map<SampleRate, PeqCoefs> map)
    {
        super(manager);
        this.filterMap = map;
        this.commandId = 3587;
        this.responseCode = 91;
    }

    // payload: leading zero byte, entry count, two padding bytes, then every entry's bytes
    @Override
    public final BasePacket buildRequest()
    {
        BasePacket packet = new BasePacket((byte) 90, this.commandId);
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x00);
        // The count is written as a short; for example, a 3-entry map gives a 2-byte count of 3,
        // then two zero padding bytes, for a 5-byte header with the leading zero.
        byte[] numBytes = ByteUtils.shortToBytes((short) filterMap.size());
        byte[] numPad = new byte[]{0, 0};
        for (byte b : numBytes)
        {
            dataList.add(b);
        }
        for (int i = 0; i < 2; i++) {
            dataList.add(numPad[i]);
        }
        // Entry bytes are appended back to back, with no per-entry length or separator.
        for (PeqCoefs value : this.filterMap.values())
        {
            byte[] peqArray = value.toBytes();
            for (byte b : peqArray)
            {
                dataList.add(b);
            }
        }
        // Unboxes the list into the plain byte array the packet needs.
        byte[] data = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++)
        {
            data[i] = dataList.get(i).byteValue();
        }
        packet.setPayload(data);
        return packet;
    }

    @Override
    public final void handleResponse(int commandId, byte[] payload, byte status, int synchIdentifier)
    {
        if (status == 0)
            this.done = true;
        else
            this.failed = true;
    }
}
