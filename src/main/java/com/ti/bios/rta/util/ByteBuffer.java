package com.ti.bios.rta.util;

import com.ti.bios.rta.RTAFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Simple byte buffer implementation
 */
public class ByteBuffer {

	/**
	 * Producers put whole packets here; retrievedData holds packets moved off the queue plus the
	 * leftover tail of a partly read packet, and read takes from it first so byte order is kept.
	 */
	private LinkedBlockingQueue<byte[]> dataQ = null;
	private LinkedList<byte[]> retrievedData = null;

	public ByteBuffer() {
		dataQ = new LinkedBlockingQueue<byte[]>();
		retrievedData = new LinkedList<byte[]>();
	}

	/**
	 * Return the number of bytes available to be read
	 */
	public int available() throws IOException 
	{
		int ret = 0;
		byte[] dataChunk;

		// Bytes already on the local list count first, then everything currently queued is moved
		// across, so later reads do not block for those bytes.
		for (byte[] dChunk : retrievedData) {
			ret +=	dChunk.length;
		}

		// Move any packets currently on the queue into retrievedData
		// (peek returns null immediately if the queue is empty)
		while ((dataChunk = dataQ.peek())!=null) {
			try{
				dataChunk = dataQ.take();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				// The packet stays queued; the interrupt is kept for the caller.
				Thread.currentThread().interrupt();
				break;
			}
			retrievedData.add(dataChunk); // the additional packet into retrievedData
			ret += dataChunk.length;
		}
		return ret;
	}

	/**
	 * This will block until the specified number of bytes are read, or the
	 * reading thread is interrupted. Up to
	 * "buff.length" bytes can be read.
	 */
	public int read(byte[] buff, int off, int len) throws IOException {
		RTAFactory.debugPrint("DataCollector.read called.");

		int bytesRead = 0;
		int bytesToCopy = len;
		byte[] contents = null;

		// Only len is checked against buff.length; off is not counted, so off + len can still
		// exceed the buffer.
		if (len > buff.length)
			throw new IOException("The size of the request passed to DataCollector.read is larger than the size of the buffer passed to receive it.");

		while (bytesRead < len) {
			int index = off + bytesRead;

			if (retrievedData.size()!=0){ //we can get the data packet from local list.
				contents = retrievedData.removeFirst();
			}
			else {
				try{
					// Blocks until a producer puts a packet; read returns only after exactly len
					// bytes have been copied, or fewer when interrupted.
					contents = dataQ.take();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					// Interrupted: the interrupt is kept and the bytes read so far are returned.
					Thread.currentThread().interrupt();
					return bytesRead;
				}
			}

			// The packet holds more than is still needed: the remainder goes back to the head of
			// the list so the next read starts with it.
			if (bytesToCopy < contents.length) {
				// The requested bytes fit into this packet. So put rest of the
				// packet's bytes in
				// the linked list.
				System.arraycopy(contents, 0, buff, index, bytesToCopy);
				// Example: 10 bytes wanted and a 16-byte packet gives a 6-byte remainder.
				byte[] restOfData = new byte[contents.length - bytesToCopy];
				System.arraycopy(contents, bytesToCopy, restOfData, 0, restOfData.length);
				retrievedData.addFirst(restOfData);
				bytesRead += bytesToCopy; // we've read all the bytes to copy.
			} 
			else {
				System.arraycopy(contents, 0, buff, index, contents.length);
				bytesRead += contents.length;
				// The packet was used whole; bytesToCopy shrinks to what is still missing and the
				// loop takes the next packet.
				bytesToCopy = len - bytesRead;
			}
		}

		return bytesRead;
	}

	/**
	 * Put a byte array onto the queue.
	 */
	public void put(byte[] bytes) throws InterruptedException {
		dataQ.put(bytes);
	}

	public void clear() {
		dataQ.clear();
		retrievedData.clear();
	}
}
