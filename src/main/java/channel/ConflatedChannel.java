package channel;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import util.f0_2;
import util.x_2;

public class ConflatedChannel<E> extends AbstractChannel<E> {


    @NotNull
    public final ReentrantLock lock = new ReentrantLock();
    @Nullable
    public Object value;



    public ConflatedChannel(@Nullable l3.l_2<? super E, b3.n_2> onUndeliveredElement) {
        super(onUndeliveredElement);
        this.value = ChannelSymbols.EMPTY;
    }

    @NotNull
    @Override
    public String getBufferDebugString() {
        return "(value=" + this.value + ')';
    }


    @NotNull
    @Override
    public Object offerInternal(E element) {
        Lock lock = this.lock;
        lock.lock();

        SendElement<E> receive;
        resumed: {
            try {
                ClosedElement<?> token = getClosedForSend();
                if (token != null) {
                    return token;
                }

                buffer: {
                    if (value == ChannelSymbols.EMPTY) {
                        do {
                            receive = takeFirstReceiveOrPeekClosed();
                            if (receive == null) {
                                break buffer;
                            }

                            if (receive instanceof ClosedElement) {
                                return receive;
                            }
                        } while (receive.tryResumeSend(element, null) == null);

                        b3.n_2 unit = b3.n_2.a;
                        break resumed;
                    }
                }

                f0_2 exception = this.replaceValue(element);
                if (exception != null) {
                    throw exception;
                }

                return ChannelSymbols.OFFER_SUCCESS;
            } finally {
                lock.unlock();
            }
        }

        // a waiting receiver took the element; complete it outside the lock
        receive.resumeSend(element);
        Object result = receive.resumeToken();
        return result;
    }



    @Override
    public boolean enqueueReceive(@NotNull SendElementBase<? super E> receive) {
        Lock lock = this.lock;
        lock.lock();

        boolean enqueued;
        try {
            enqueued = super.enqueueReceive(receive);
        } finally {
            lock.unlock();
        }

        return enqueued;
    }


    @Override
    public final boolean isBufferAlwaysFull() {
        return false;
    }

    @Override
    public final boolean isBufferEmpty() {
        return value == ChannelSymbols.EMPTY;
    }

    @Nullable
    @Override
    public Object pollInternal() {
        Object result;
        Lock lock = this.lock;
        lock.lock();

        try {
            if (this.value == ChannelSymbols.EMPTY) {
                Object closed = this.getClosedForSend();
                if (closed == null) {
                    closed = ChannelSymbols.POLL_FAILED;
                }

                return closed;
            }

            result = this.value;
            this.value = ChannelSymbols.EMPTY;
            b3.n_2 unit = b3.n_2.a;
        } finally {
            lock.unlock();
        }

        return result;
    }

    public final f0_2 replaceValue(Object value) {
        f0_2 result = null;
        Object previous = this.value;
        x_2 empty = ChannelSymbols.EMPTY;
        if (previous != empty) {
            l3.l_2<E, b3.n_2> onUndeliveredElement = this.onUndeliveredElement;
            if (onUndeliveredElement != null) {
                result = y3.s_2.d(onUndeliveredElement, previous, null, 2, null);
            }
        }

        this.value = value;
        return result;
    }

}
