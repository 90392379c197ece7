/*
 * An abstract list node for a waiting receiver. Subclasses try a resume, expose a result and
 * handle closing, while onCancel does nothing unless overridden.
 */
package channel;

import org.jetbrains.annotations.Nullable;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class ReceiveElement extends LockFreeLinkedListNode {
    @Nullable
    public abstract Symbol tryResumeReceive(@Nullable LockFreeLinkedListNode.PrepareOp otherOp);

    @Nullable
    public abstract Object getResult();

    public abstract void resumeReceiveClosed();

    public void onCancel() {
    }


}
