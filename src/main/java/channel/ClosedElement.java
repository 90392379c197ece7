package channel;

import t3.m0_2;
import t3.n_2;
import util.x_2;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClosedElement<E> extends ReceiveElement implements SendElement<E> {

    @Nullable
    public Throwable closeCause;

    @NotNull
    @Override
    public x_2 tryResumeReceive(@Nullable y3.m_2.b_2 otherOp) {
        return n_2.a;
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
        return closeCause != null ? closeCause : new ClosedReceiveException("Channel was closed");
    }

    @NotNull
    public final Throwable getReceiveException() {
        Throwable closeCause = this.closeCause;
        return closeCause != null ? closeCause : new IllegalStateClosedException("Channel was closed");
    }



    @Override
    public void resumeSend(E element) {
    }

    @NotNull
    @Override
    public x_2 tryResumeSend(E element, @Nullable y3.m_2.b_2 idempotent) {
        return n_2.a;
    }

    @Override
    public void resumeReceiveClosed() {
    }

    @NotNull
    @Override
    public String toString() {
        return "Closed@" + m0_2.b(this) + '[' + this.closeCause + ']';
    }

}
