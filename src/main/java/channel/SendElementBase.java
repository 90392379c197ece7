package channel;

import org.jetbrains.annotations.NotNull;

import util.x_2;
import util.m_2;

public abstract class SendElementBase<E> extends m_2
        implements SendElement<E> {


    public abstract void resumeSendClosed(@NotNull ClosedElement<?> closed);

    @NotNull
    @Override
    public x_2 resumeToken() {
        return ChannelSymbols.OFFER_SUCCESS;
    }


}
