/*
 * A growable circular buffer used as a blocking FIFO between threads: put writes at putPos, get
 * blocks while the buffer is empty and reads at getPos, and next() wraps both indexes by the
 * current capacity. When put finds the array full, expand doubles it and lays the items out in
 * FIFO order from slot 0.
 */
package com.cisco.jasmin.impl.util;

public class Queue {

    private int   capacity;
    private int   size   = 0;
    private Object[] buff   = null;
    private int   getPos = 0;
    private int   putPos = 0;

    public Queue() {
        this(10);
    }

    public Queue(int capacity) {
        this.capacity = capacity;
        this.buff     = new Object[capacity];
        for (int i = 0; i < capacity; i++) {
            this.buff[i] = null;
        }
    }

    public final int getSize() {
        return(this.size);
    }

    private final int next(int i) {
        return((i + 1) % this.capacity);
    }

    public synchronized void put(Object o) {
        if (this.size == this.capacity) {
            expand();
        }
        this.buff[this.putPos] = o;
        this.putPos            = next(this.putPos);
        this.size++;
        // Readers wait only while size is 0, so they need waking only when the queue goes from
        // empty to one item.
        if (this.size == 1) {
            notifyAll();
        }
    }

    public synchronized Object get() throws InterruptedException {
        // This is a loop because notifyAll may wake several readers for a single item.
        while (size == 0) {
            wait();
        }
        Object o = this.buff[this.getPos];
        // Clears the buffer's reference to the item that was taken.
        this.buff[this.getPos] = null;
        this.getPos            = next(this.getPos);
        this.size--;
        return(o);
    }

    public boolean isEmpty() {
        return(this.size == 0);
    }

    public synchronized void clear() {
        for (int i = 0; i < this.capacity; i++) {
            this.buff[i] = null;
        }
        this.getPos = 0;
        this.putPos = 0;
        this.size    = 0;
    }

    private void expand() {
        int new_capacity = this.capacity*2;
        Object[] new_buff = new Object[new_capacity];
        // copy with the old capacity still in place so next() wraps correctly
        for (int i = 0; i < this.size; i++) {
            new_buff[i] = this.buff[this.getPos];
            this.buff[this.getPos] = null;
            this.getPos            = next(this.getPos);
        }
        for (int i = this.size; i < new_capacity; i++) {
            new_buff[i] = null;
        }
        // Example: a full queue with capacity 4 and getPos 2 fills new slots 0..3 from old slots
        // 2, 3, 0, 1, then sets getPos 0, putPos 4 and capacity 8.
        this.getPos = 0;
        this.putPos = this.size;
        this.capacity = new_capacity;
        this.buff   = new_buff;
    }

}
