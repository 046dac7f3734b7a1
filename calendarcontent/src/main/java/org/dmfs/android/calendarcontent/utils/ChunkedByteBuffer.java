package org.dmfs.android.calendarcontent.utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A buffer that stores the data in chunks of a fixed size.
 * 
 */
public final class ChunkedByteBuffer
{

	/**
	 * Holds byte[] chunks of exactly chunkSize bytes. Only the last one, currentChunk, is partly
	 * filled, up to position.
	 */
	private final List chunks = new LinkedList();

	private final int chunkSize;

	private byte[] currentChunk;
	private int position = 0;


	public ChunkedByteBuffer()
	{
		this(1024);
	}


	public ChunkedByteBuffer(int capacity)
	{
		if (capacity <= 0)
		{
			throw new IllegalArgumentException("capacity must be greater than 0 (" + capacity + " <= 0)");
		}

		chunkSize = capacity;
		allocateChunk();
	}


	/**
	 * Stores length bytes from bytes[offset] onwards and copies them into as many chunks as
	 * needed. Example: with chunkSize 1024, appending 2500 bytes to an empty buffer fills two
	 * chunks and leaves position at 452.
	 */
	public ChunkedByteBuffer append(byte[] bytes, int offset, int length)
	{
		int next = offset;
		int left = length;

		do
		{
			// A new chunk is started only when more bytes arrive, so a full last chunk keeps
			// position == chunkSize. size() depends on that.
			if (position == chunkSize)
			{
				allocateChunk();
			}

			int chunkLeft = chunkSize - position;
			int writable = Math.min(left, chunkLeft);

			System.arraycopy(bytes, next, currentChunk, position, writable);
			left -= writable;
			position += writable;
			next += writable;

		}
		while (left > 0);

		return this;
	}


	private void allocateChunk()
	{
		currentChunk = new byte[chunkSize];
		chunks.add(currentChunk);
		position = 0;
	}


	/**
	 * Get the buffer's bytes as byte array.
	 * 
	 * @return This buffer's bytes.
	 */
	public byte[] toByteArray()
	{
		byte[] result = new byte[size()];
		int next = 0;

		for (Iterator it = chunks.iterator(); it.hasNext();)
		{
			byte[] buffer = (byte[]) it.next();
			// Every chunk except the last is full. Only the last is copied up to position.
			int writable = it.hasNext() ? chunkSize : position;
			System.arraycopy(buffer, 0, result, next, writable);
			next += chunkSize;
		}

		return result;
	}


	/**
	 * Get this buffer's size.
	 * 
	 * @return The buffer's size in bytes.
	 */
	public int size()
	{
		// Example: 3 chunks of 1024 with position 452 gives 2*1024 + 452 = 2500.
		return ((chunks.size() - 1) * chunkSize) + position;
	}


	/**
	 * Get a String representing the buffer's content using the default character set of the current JVM.
	 */
	@Override
	public String toString()
	{
		// With a single chunk, the String is built straight from it and the extra copy is skipped.
		return chunks.size() == 1 ? new String(currentChunk, 0, position) : new String(toByteArray());
	}

}
