/*
 * Builds a command 2557 packet whose payload is a zero byte followed by the queue's coefficient
 * data. The step completes on status 0 and fails otherwise.
 */
package app.eq.stage;

import app.packet.BasePacket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import lorvevel.peq.PeqManager;

public class PeqStageHostAudioSaveStatus extends Command {
    public PeqStageHostAudioSaveStatus(PeqManager manager) {
        super(manager);
        this.tag = "PeqStageHostAudioSaveStatus";
        this.commandId = 2557;
        this.responseCode = 91;
    }

    @Override
    public final BasePacket buildRequest()
    {
        ByteArrayOutputStream audioOutputStream = new ByteArrayOutputStream();
        audioOutputStream.write(0);

        try
        {
            // The catch is needed because OutputStream.write(byte[]) declares IOException; writing
            // to an in-memory stream does not throw it.
            audioOutputStream.write(this.queue.getCoefData());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        byte[] payload = audioOutputStream.toByteArray();
        BasePacket request;
        // Byte 90 is the same first argument the other stages pass when they build a BasePacket
        // directly.
        request = new BasePacket((byte) 90, this.commandId, payload);

        return request;
    }

    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int synchIdentifier)
    {
        if (status == 0)
            this.done = true;
        else
            this.failed = true;
    }
}
