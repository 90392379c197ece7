/*
 * Requests UI data for the given payload under command 2560, turns the reply bytes after offset 8
 * into a PeqBandSet, passes it to the callback and completes. Short replies count as retries:
 * after the fourth reply under 21 bytes, the callback gets null and the step completes.
 */
package app.eq.stage;

import util.ByteUtils;
import util.Log2;
import app.packet.BasePacket;
import lorvevel.peq.PeqManager;
import lorvevel.peq.model.PeqBandSet;

public class PeqStageLoadUiData extends Command
{
    /**
     * Counts short replies; the step gives up once this count exceeds 3.
     */
    public int retryCount = 0;
    public byte[] payload;

    public PeqStageLoadUiData(PeqManager manager, byte[] payload)
    {
        super(manager);
        this.tag = "PeqStageLoadUiData";
        this.payload = payload;
        this.commandId = 2560;
        this.responseCode = 91;
    }

    @Override
    public final BasePacket buildRequest()
    {
        return buildUiDataRequest(this.payload);
    }

    @Override
    public final void handleResponse(int commandId, byte[] payload, byte status, int synchIdentifier)
    {
        Log2.debug(this.tag, "rx packet: " + ByteUtils.toHexString(payload));

        try
        {
            // A reply under 21 bytes leaves the step not done so another response can arrive; for
            // example, four short replies in a row raise retryCount to 4 and end the step with a
            // null band set.
            if (payload.length < 21)
            {
                Log2.debug(this.tag, "packet.length < 21");
                this.retryCount++;
                Log2.debug(this.tag, "mRetryCount = " + this.retryCount);
                if (this.retryCount > 3)
                {
                    Log2.debug(this.tag, "mRetryCount > 3, skip");
                    this.callback.onBandSet(null);
                    this.done = true;
                }
                return;
            }

            // band data follows the 8-byte header
            int dataLength = payload.length - 8;
            byte[] data = new byte[dataLength];
            System.arraycopy(payload, 8, data, 0, data.length);

            PeqBandSet bandSet = new PeqBandSet(data);
            Log2.debug(this.tag, bandSet.describe());
            this.callback.onBandSet(bandSet);
            this.done = true;
        }
        catch (Exception e)
        {
            // Any parsing error is only logged, and the step stays not done.
            Log2.error(e);
        }
    }
}
