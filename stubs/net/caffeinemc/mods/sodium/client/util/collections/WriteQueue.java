// Stand-in for Sodium's write side of a traversal queue.
package net.caffeinemc.mods.sodium.client.util.collections;

public interface WriteQueue<E> {
    void enqueue(E element);
}
