/*
 * Declares the sender side of a pending send: a resume attempt with a prepare op, the resume
 * itself, and the token it yields.
 */
package channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public interface SendElement<E> {


    @Nullable
    Symbol tryResumeSend(E element, @Nullable LockFreeLinkedListNode.PrepareOp prepareOp);


    public void resumeSend(E element);

    @NotNull
    Object resumeToken();


}
