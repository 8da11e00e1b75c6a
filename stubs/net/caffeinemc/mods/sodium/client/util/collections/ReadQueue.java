// Stand-in for Sodium's read side of a traversal queue.
package net.caffeinemc.mods.sodium.client.util.collections;

public interface ReadQueue<E> {
    /** The next element, or null when the queue is empty. */
    E dequeue();
}
