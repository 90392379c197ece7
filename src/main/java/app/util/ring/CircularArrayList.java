/*
 * A fixed-capacity list stored in a ring buffer: head and tail index into a backing list of
 * capacity slots, and element i lives at slot (head + i) mod capacity. One slot stays empty so
 * that head equal to tail means an empty list, which is why capacity is maxSize + 1. Adding
 * advances tail, then shifts later elements right. Removing shifts earlier elements right, then
 * advances head.
 */
package app.util.ring;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess
{
    public int head = 0;
    public int tail = 0;

    public final int capacity;
    public final List<E> items;

    public CircularArrayList(int maxSize)
    {
        // For example, a maxSize of 4 gives 5 slots, and size can reach 4 at most.
        capacity = maxSize + 1;
        items = new ArrayList<>(Collections.nCopies(capacity, null));
    }

    public final void shiftRight(int min, int max)
    {
        for (int i = max - 1; i >= min; --i) {
            set(i + 1, get(i));
        }
    }

    @Override
    public final void add(int index, E element)
    {
        final int originalSize = size();
        if (originalSize == capacity - 1) {
            throw new IllegalStateException("CircularArrayList is filled to capacity. "
                    + "(You may want to remove from front before adding more to back.)");
        }
        if ((index < 0) || (index > originalSize)) {
            throw new IndexOutOfBoundsException();
        }

        // tail moves first so that size() already counts the new slot when shiftRight and set
        // check their indices.
        tail = wrapIndex(tail + 1);
        if (index < originalSize) {
            // shiftRight walks from the back, so each element is copied before its old position is
            // overwritten.
            shiftRight(index, originalSize);
        }
        set(index, element);
    }

    public final int wrapIndex(int index)
    {
        // Java's % keeps the sign of the dividend, so -1 with a capacity of 5 gives -1, which is
        // then raised to 4.
        final int modIndex = index % capacity;
        if (modIndex < 0) {
            return (modIndex + capacity);
        }
        return modIndex;
    }

    @Override
    public final E get(int index)
    {
        if ((index < 0) || (index >= size())) {
            throw new IndexOutOfBoundsException();
        }
        return items.get(wrapIndex(head + index));
    }

    @Override
    public final E remove(int index)
    {
        final int size = size();
        if ((index < 0) || (index >= size)) {
            throw new IndexOutOfBoundsException();
        }

        final E removed = get(index);
        // Elements before the removed one move one place right over it, then advancing head drops
        // the duplicated front. For example, removing index 2 of [a,b,c,d] gives [a,a,b,d], then
        // [a,b,d].
        if (index > 0) {
            shiftRight(0, index);
        }
        head = wrapIndex(head + 1);

        return removed;
    }

    @Override
    public final E set(int index, E element)
    {
        if ((index < 0) || (index >= size())) {
            throw new IndexOutOfBoundsException();
        }
        return items.set(wrapIndex(head + index), element);
    }

    @Override
    public final int size()
    {
        // When tail has wrapped below head, capacity is added; for example, capacity 5, head 3 and
        // tail 1 give 1 - 3 + 5 = 3.
        return tail - head + (tail < head ? capacity : 0);
    }
}
