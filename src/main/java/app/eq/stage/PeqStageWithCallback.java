package app.eq.stage;

import app.packet.BasePacket;
import lorvevel.peq.PeqManager;
import util.ByteUtils;

/**
 * Readies the device for the NV write that follows it: an NV reclaim (0x0A03) of the size of the
 * data that write stores. Once the coefficients are about to be saved (SaveCoef), the path data
 * also gets a record for them when it has none, so that the path save names them.
 */
public class PeqStageWithCallback extends Command {
    /** Which write follows; SaveAudioPath is the host audio save (0x09FD) of the coefficients. */
    public enum SaveKind {
        SaveUiData,
        SaveUiExtData,
        SaveCoef,
        SavePeqPath,
        SaveAudioPath
    }

    public SaveKind kind;

    public PeqStageWithCallback(PeqManager manager, SaveKind kind) {
        super(manager);
        this.kind = kind;
        this.tag = "PeqStageWithCallback" + kind;
        this.commandId = 0x0A03;
    }

    @Override
    public BasePacket buildRequest() {
        int size;
        switch (kind) {
            case SaveUiData:
                size = this.queue.getPeqData().length;
                break;
            case SaveUiExtData:
                size = this.queue.getUiExtDataPayload().length;
                break;
            case SaveCoef:
                size = this.queue.getCoefData().length;
                break;
            case SavePeqPath:
                size = this.queue.getPeqPathData().length;
                break;
            default:
                size = this.queue.getCoefData().length + 1;
                break;
        }
        return new BasePacket((byte) 0x5A, this.commandId, ByteUtils.shortToBytes((short) size));
    }

    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int type) {
        if (status != 0) {
            this.failed = true;
            return;
        }
        if (kind == SaveKind.SaveCoef) {
            this.queue.addCoefRecord();
        }
        this.done = true;
    }
}
