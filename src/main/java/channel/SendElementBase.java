/*
 * A list-node base for senders whose resumeToken is always OFFER_SUCCESS. Subclasses must supply
 * resumeSendClosed, which receives a ClosedElement.
 */
package channel;

import org.jetbrains.annotations.NotNull;

import kotlinx.coroutines.channels.AbstractChannelKt;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class SendElementBase<E> extends LockFreeLinkedListNode
        implements SendElement<E> {


    public abstract void resumeSendClosed(@NotNull ClosedElement<?> closed);

    @NotNull
    @Override
    public Symbol resumeToken() {
        return AbstractChannelKt.OFFER_SUCCESS;
    }


}
