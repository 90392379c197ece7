/*
 * Declares a source that hands out a ChannelIterator over its elements.
 */
package channel;

import org.jetbrains.annotations.NotNull;

public interface ChannelIterable<E> {


    @NotNull
    ChannelIterator<E> iterator();
}
