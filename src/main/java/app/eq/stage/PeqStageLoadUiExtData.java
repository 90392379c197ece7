/*
 * Requests extended UI data under command 2560 and accepts only a reply of exactly 26 bytes,
 * decoding five fields from offsets 8 to 25 into a UiExtData. On that path the result goes to the
 * callback when notifyListener is true, and is then added to the queue before the step completes.
 * Longer replies are ignored without counting a retry. Shorter ones count toward giving up after
 * the fourth, when the callback, if enabled, gets null.
 */
package app.eq.stage;

import util.ByteUtils;
import util.Log2;
import app.packet.BasePacket;
import java.util.Arrays;
import lorvevel.peq.PeqManager;
import lorvevel.peq.model.UiExtData;

public class PeqStageLoadUiExtData extends Command
{
    public int retryCount = 0;
    /**
     * When this is false, the callback is skipped on both the success and the give-up paths; the
     * queue still receives parsed data.
     */
    public boolean notifyListener = true;
    public byte[] payload;

    public PeqStageLoadUiExtData(PeqManager manager, byte[] payload) {
        super(manager);
        this.tag = "PeqStageLoadUiExtData";
        this.payload = payload;
        this.commandId = 2560;
        this.responseCode = 91;
    }

    public PeqStageLoadUiExtData(PeqManager manager, byte[] payload, boolean notifyListener) {
        super(manager);
        this.tag = "PeqStageLoadUiExtData";
        this.payload = payload;
        this.notifyListener = notifyListener;
        this.commandId = 2560;
        this.responseCode = 91;
    }

    @Override
    public final BasePacket buildRequest() {
        return buildUiDataRequest(this.payload);
    }

    @Override
    public final void handleResponse(int commandId,
                                     byte[] payload, byte status, int synchIdentifier)
    {
        try
        {
            Log2.debug(this.tag, "rx packet: " + ByteUtils.toHexString(payload));
            // A reply over 26 bytes returns without counting a retry or finishing, so the step
            // keeps waiting for another response.
            if (payload.length > 26)
            {
                Log2.debug(this.tag, "packet length > 26");
                return;
            }
            else if (payload.length < 26)
            {
                Log2.debug(this.tag, "packet length < 26");
                this.retryCount++;
                Log2.debug(this.tag, "mRetryCount = " + this.retryCount);
                if (this.retryCount > 3)
                {
                    Log2.debug(this.tag, "mRetryCount > 3, skip");
                    if (this.notifyListener)
                        this.callback.onUiExtData(null);
                    this.done = true;
                }
                return;
            }

            UiExtData uiExtData = new UiExtData();

            // The layout after the 8-byte header is 4-byte fields at offsets 8, 12 and 16, a
            // 2-byte field at 20, and a 4-byte field at 22. Each value goes to the setter it is
            // passed to, whatever its local name.
            byte[] frequency = Arrays.copyOfRange(payload, 8, 12);
            byte[] gain = Arrays.copyOfRange(payload, 12, 16);
            byte[] q = Arrays.copyOfRange(payload, 16, 20);
            byte[] type = Arrays.copyOfRange(payload, 20, 22);
            byte[] scale = Arrays.copyOfRange(payload, 22, 26);
            uiExtData.setCategoryId(ByteUtils.bytesToInt(frequency));
            uiExtData.setIndex(ByteUtils.bytesToInt(gain));
            uiExtData.setSampleRate(ByteUtils.bytesToInt(q));
            // bytesToShort receives type[1] before type[0], the same swapped order the module-id
            // stage uses for payload[7] and payload[6].
            uiExtData.setBandCount(ByteUtils.bytesToShort(type[1], type[0]));
            // The integer is divided by 100 as a double, so a raw value of 250 gives a gain of
            // 2.5.
            uiExtData.setGain(ByteUtils.bytesToInt(scale) / 100d);

            if (this.notifyListener)
                this.callback.onUiExtData(uiExtData);

            // The data is added to the queue even when notifyListener is false.
            this.queue.addUiExtData(uiExtData);
            this.done = true;
        }
        catch (Exception e)
        {
            Log2.error(e);
        }
    }
}
