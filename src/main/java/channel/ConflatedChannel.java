/*
 * A channel holding at most one buffered element in value, where the EMPTY sentinel marks that
 * none is held. One lock guards both value and the receiver queue. An offer on an empty buffer
 * first tries to hand the element straight to a waiting receiver; otherwise it overwrites the
 * buffered element and reports the dropped one to the undelivered-element callback. A poll removes
 * and returns the buffered element.
 */
package channel;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.AbstractChannel;
import kotlinx.coroutines.channels.AbstractChannelKt;
import kotlinx.coroutines.channels.Closed;
import kotlinx.coroutines.channels.Receive;
import kotlinx.coroutines.channels.ReceiveOrClosed;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;
import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.UndeliveredElementException;

public class ConflatedChannel<E> extends AbstractChannel<E> {


    /**
     * Taken by offerInternal, pollInternal and enqueueReceiveInternal; replaceValue does not lock
     * and depends on its caller holding this lock.
     */
    @NotNull
    public final ReentrantLock lock = new ReentrantLock();
    @Nullable
    public Object value;



    public ConflatedChannel(@Nullable Function1<? super E, Unit> onUndeliveredElement) {
        super(onUndeliveredElement);
        // EMPTY rather than null marks absence, so a null element still counts as a stored value.
        this.value = AbstractChannelKt.EMPTY;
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

        ReceiveOrClosed<E> receive;
        resumed: {
            try {
                // The close check comes before any handoff, so a channel closed for send returns
                // its Closed token even while receivers wait.
                Closed<?> token = getClosedForSend();
                if (token != null) {
                    return token;
                }

                buffer: {
                    // Receivers are consulted only when nothing is buffered; when a value is
                    // present, the new element simply replaces it.
                    if (value == AbstractChannelKt.EMPTY) {
                        // A null from tryResumeReceive means that receiver did not take the
                        // element, so the loop moves on to the next one. Running out of receivers
                        // falls through to buffering.
                        do {
                            receive = takeFirstReceiveOrPeekClosed();
                            if (receive == null) {
                                break buffer;
                            }

                            // A Closed node at the head of the queue ends the offer, with that
                            // node as the result.
                            if (receive instanceof Closed) {
                                return receive;
                            }
                        } while (receive.tryResumeReceive(element, null) == null);

                        break resumed;
                    }
                }

                // Example: value holds A and B is offered, so the callback runs for A and value
                // becomes B. If the callback fails, its exception is thrown after the replacement,
                // and finally still releases the lock.
                UndeliveredElementException exception = this.replaceValue(element);
                if (exception != null) {
                    throw exception;
                }

                return AbstractChannelKt.OFFER_SUCCESS;
            } finally {
                lock.unlock();
            }
        }

        // a waiting receiver took the element; complete it outside the lock
        receive.completeResumeReceive(element);
        return receive.getOfferResult();
    }



    @Override
    public boolean enqueueReceiveInternal(@NotNull Receive<? super E> receive) {
        Lock lock = this.lock;
        lock.lock();

        boolean enqueued;
        try {
            // This uses the offer lock, so a receiver cannot join the queue between an offer's
            // look at the queue and its store into value.
            enqueued = super.enqueueReceiveInternal(receive);
        } finally {
            lock.unlock();
        }

        return enqueued;
    }


    @Override
    public final boolean isBufferAlwaysEmpty() {
        return false;
    }

    @Override
    public final boolean isBufferFull() {
        return false;
    }

    @Override
    public final boolean isBufferAlwaysFull() {
        return false;
    }

    @Override
    public final boolean isBufferEmpty() {
        return value == AbstractChannelKt.EMPTY;
    }

    @Nullable
    @Override
    public Object pollInternal() {
        Object result;
        Lock lock = this.lock;
        lock.lock();

        try {
            // With nothing buffered, a channel closed for send yields its Closed token and an open
            // one yields POLL_FAILED.
            if (this.value == AbstractChannelKt.EMPTY) {
                Object closed = this.getClosedForSend();
                if (closed == null) {
                    closed = AbstractChannelKt.POLL_FAILED;
                }

                return closed;
            }

            result = this.value;
            this.value = AbstractChannelKt.EMPTY;
        } finally {
            lock.unlock();
        }

        return result;
    }

    public final UndeliveredElementException replaceValue(Object value) {
        UndeliveredElementException result = null;
        Object previous = this.value;
        Symbol empty = AbstractChannelKt.EMPTY;
        // No callback runs when the slot held EMPTY, since no element is being dropped.
        if (previous != empty) {
            Function1<E, Unit> onUndeliveredElement = this.onUndeliveredElement;
            if (onUndeliveredElement != null) {
                result = OnUndeliveredElementKt.callUndeliveredElementCatchingException(onUndeliveredElement, (E) previous, null);
            }
        }

        this.value = value;
        return result;
    }

}
