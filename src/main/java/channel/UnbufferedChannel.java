/*
 * A channel, chosen by ChannelFactory for capacity 0 with SUSPEND, whose buffer flags report it as
 * always empty and always full at once. All send and receive work is left to the superclass.
 */
package channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.AbstractChannel;

import org.jetbrains.annotations.Nullable;

public class UnbufferedChannel<E> extends AbstractChannel<E> {


    public UnbufferedChannel(@Nullable Function1<? super E, Unit> onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    public final boolean isBufferAlwaysEmpty() {
        return true;
    }

    @Override
    public final boolean isBufferFull() {
        return true;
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
