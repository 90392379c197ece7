/*
 * A list node standing for a closed channel, usable wherever either a receiver or a sender is
 * expected. Both try-resume methods always succeed with RESUME_TOKEN and the resume callbacks do
 * nothing. getResult and resumeToken return the node itself, so a caller gets this ClosedElement
 * as its outcome.
 */
package channel;

import kotlinx.coroutines.CancellableContinuationImplKt;
import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClosedElement<E> extends ReceiveElement implements SendElement<E> {

    /**
     * Null means no cause was given; each exception getter then builds a new default exception on
     * every call.
     */
    @Nullable
    public Throwable closeCause;

    @NotNull
    @Override
    public Symbol tryResumeReceive(@Nullable LockFreeLinkedListNode.PrepareOp otherOp) {
        return CancellableContinuationImplKt.RESUME_TOKEN;
    }

    @NotNull
    @Override
    public ClosedElement<E> getResult() {
        return this;
    }

    @NotNull
    @Override
    public ClosedElement<E> resumeToken() {
        return this;
    }

    @NotNull
    public final Throwable getSendException() {
        Throwable closeCause = this.closeCause;
        // Sends fail with the stored cause or a new IllegalStateClosedException. Receives, below,
        // fail with the cause or a ClosedReceiveException; both defaults carry the message
        // "Channel was closed".
        return closeCause != null ? closeCause : new IllegalStateClosedException("Channel was closed");
    }

    @NotNull
    public final Throwable getReceiveException() {
        Throwable closeCause = this.closeCause;
        return closeCause != null ? closeCause : new ClosedReceiveException("Channel was closed");
    }



    @Override
    public void resumeSend(E element) {
    }

    @NotNull
    @Override
    public Symbol tryResumeSend(E element, @Nullable LockFreeLinkedListNode.PrepareOp idempotent) {
        return CancellableContinuationImplKt.RESUME_TOKEN;
    }

    @Override
    public void resumeReceiveClosed() {
    }

    @NotNull
    @Override
    public String toString() {
        return "Closed@" + DebugStringsKt.getHexAddress(this) + '[' + this.closeCause + ']';
    }

}
