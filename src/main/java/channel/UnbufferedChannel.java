package channel;

import org.jetbrains.annotations.Nullable;

public class UnbufferedChannel<E> extends AbstractChannel<E> {


    public UnbufferedChannel(@Nullable l3.l_2<? super E, b3.n_2> onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    public final boolean isBufferAlwaysFull() {
        return true;
    }

    @Override
    public final boolean isBufferEmpty() {
        return true;
    }
}
