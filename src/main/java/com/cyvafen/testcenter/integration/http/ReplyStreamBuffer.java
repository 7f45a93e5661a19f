/*
 * Holds a reply as a doubly linked chain of 1500-byte ByteBuffers that grows on demand. A writer
 * calls getBytes to receive the next unused buffer, setRead then flips every buffer for reading,
 * and getCompact joins all the readable bytes into one array. The done flags link the two phases,
 * so each buffer is handed out once per phase.
 */
package com.cyvafen.testcenter.integration.http;

import java.nio.ByteBuffer;

public class ReplyStreamBuffer {
    private ReplyStreamBuffer prev;
    public ByteBuffer buffer;
    private ReplyStreamBuffer next;
    private boolean done = false;

    public ReplyStreamBuffer(){
        this.prev = null;
        this.buffer = ByteBuffer.allocate(1500);
        this.next = null;
    }

    public ReplyStreamBuffer(ReplyStreamBuffer previous){
        this.prev = previous;
        this.buffer = ByteBuffer.allocate(1500);
        previous.next = this;
        this.next = null;
    }

    /**
     * If this buffer was already handed out, the call moves to the next node, creating one at the
     * end of the chain, so repeated calls on the head yield consecutive buffers.
     */
    public ByteBuffer getBytes(){
        if(this.done)
            return this.getNext().getBytes();
        this.done = true;
        return this.buffer;
    }

    public ReplyStreamBuffer getNext(){
        if(this.next != null)
            return this.next;
        else
            return new ReplyStreamBuffer(this);
    }

    public ReplyStreamBuffer getFirst(){
        if(this.prev != null)
            return this.prev.getFirst();
        return this;
    }

    public int getCount(){
        ReplyStreamBuffer current;
        int count = 1;
        current = this.getFirst();
        while(current.next != null){
            current = current.next;
            count++;
        }
        return count;
    }

    public ReplyStreamBuffer setRead(){
        ReplyStreamBuffer current;
        // Goes to the tail first, then flips each node back to the head and clears its done flag,
        // so getBytes hands out the buffers again from the start.
        for( current = this; current.next != null; current = current.next);
        current.buffer.flip();
        current.done = false;
        while(current.prev != null){
            current = current.prev;
            current.buffer.flip();
            current.done = false;
        }

        return current;
    }

    public byte[] getCompact(){
        int size = 0;
        final int count = this.getCount();
        ReplyStreamBuffer compactor = this.setRead();

        // For three nodes holding 1500, 1500 and 200 bytes, size ends at 3200.
        for(int c = 0; c < count; c++ ){
            size += compactor.buffer.remaining();
            if(compactor.next != null)
                compactor = compactor.next;
        }


        final byte[] data = new byte[size];

        int position = 0;

        compactor = compactor.getFirst();
        ByteBuffer bytes;

        // each flipped buffer is read from position 0, so its position afterwards is the number of bytes copied
        while(position < size){
            // Calls on the head return the first buffer, then the second and so on, through the
            // done flags that setRead cleared.
            bytes = compactor.getBytes();
            bytes.get(data, position, bytes.remaining());
            position += bytes.position();
        }

        return data;
    }
}
