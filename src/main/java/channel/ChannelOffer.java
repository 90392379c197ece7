/*
 * Declares a non-suspending offer of one value that returns a result object.
 */
package channel;

import org.jetbrains.annotations.NotNull;

public interface ChannelOffer<E> {

    @NotNull
    Object tryOffer(E value);
}
