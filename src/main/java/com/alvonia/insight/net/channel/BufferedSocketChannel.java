package com.alvonia.insight.net.channel;

import java.io.IOException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Socket channel that serves reads from an internal buffer first. Unread data lies between
 * position and limit, and the buffer stays in read mode between calls.
 */
public class BufferedSocketChannel implements ChannelWrapper {

	boolean locked = false;
	boolean endOfStream = false;

	private SocketChannel channel;
	private ByteBuffer readBuffer;

	public BufferedSocketChannel(SocketChannel channel) throws SocketException {
		this.channel = channel;
		readBuffer = ByteBuffer.allocate(channel.socket().getReceiveBufferSize());
		// An empty limit makes the first fill() read from the channel.
		readBuffer.limit(0);
	}

	/**
	 * Refills the read buffer from the channel if it is empty.
	 * 
	 * @return the number of readable bytes, -1 for end of stream, 0 for no data
	 *         (e.g. non blocking), > 0 for success
	 */
	@Override
	public int fill(boolean block) throws IOException {
		// Buffered bytes are never overwritten. The channel is read only after all of them were
		// consumed.
		if (!readBuffer.hasRemaining()) {
			readBuffer.compact();
			try {
				// With block false the channel is not read at all, so the call only reports what
				// is already known.
				if (block && !endOfStream && getChannel().read(readBuffer) == -1) {
					// the peer just disconnected, so we should disconnect
					endOfStream = true;
					return -1;
				}
			}
			finally {
				// Flipping in finally returns the buffer to read mode even when read() throws or
				// hits end of stream. Left in write mode, its free space would look like readable
				// data.
				readBuffer.flip();
			}

			if (!readBuffer.hasRemaining()) {
				// nothing buffered, report end of stream if we reached it
				if (endOfStream) {
					readBuffer.limit(0);
					return -1;
				}
				return 0;
			}
		}
		return readBuffer.remaining();
	}

	@Override
	public ChannelKey register(ChannelSelector selector, int ops) throws IOException {
		ChannelKey key = new ChannelKey(selector,
				getChannel().register(selector.getSelector(), ops), this);
		selector.addKey(key);
		return key;
	}

	@Override
	public ChannelKey register(ChannelSelector selector, int ops, Object attach) throws IOException {
		ChannelKey k = register(selector, ops);
		k.attach(attach);
		return k;
	}

	@Override
	public SocketChannel getChannel() {
		return channel;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isReadyFor(boolean write) {
		return true;
	}

	@Override
	public ByteBuffer getReadBuffer() {
		return readBuffer;
	}

	@Override
	public void close() throws IOException {
		// reject further reads
		endOfStream = true;

		// close the underlying channel if there is one
		if (channel != null)
			channel.close();
	}

	@Override
	public void onSelected() {
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void clearReadBuffer() {
		// Dropping the limit discards buffered bytes, so the next fill() reads from the channel
		// again.
		readBuffer.limit(0);
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	/**
	 * Reads buffered data first, then reads directly from the channel.
	 */
	@Override
	public int read(ByteBuffer src) throws IOException {
		int numberOfBytesRead = 0;

		// do we have buffered data
		if (readBuffer.hasRemaining()) {
			// yes, move as much as 'src' can handle
			int x = Math.min(readBuffer.remaining(), src.remaining());

			// Copying exactly x bytes keeps src from overflowing; put(readBuffer) would try to
			// move everything remaining.
			byte[] tmp = new byte[x];
			readBuffer.get(tmp);
			src.put(tmp);

			numberOfBytesRead += x;
		}

		// check for end of stream
		if (endOfStream) {
			return -1;
		}

		// not end of stream

		// check if our buffer is empty
		if (!readBuffer.hasRemaining()) {
			// buffer is empty

			// check if 'src' is full, so there is no room for more data
			if (!src.hasRemaining()) {
				return numberOfBytesRead;
			}

			// The lock only blocks direct channel reads; buffered bytes are still handed out while
			// locked.
			if (locked) {
				throw new IllegalStateException("The Channel is in illegal state! R/W are locked");
			}
			
			// read directly into 'src'
			int chanelRead = channel.read(src);

			// Check if we got an end of stream
			if (chanelRead == -1) {
				// End of stream is remembered and the bytes gathered so far are returned; -1 comes
				// from the next call.
				endOfStream = true;
				chanelRead = 0;
			}
			numberOfBytesRead += chanelRead;
		}
		return numberOfBytesRead;
	}

	/**
	 * Write to the channel
	 */
	@Override
	public int write(ByteBuffer buffer) throws IOException {
		if (getChannel().isOpen()) {
			if (locked) {
				throw new IllegalStateException("The Channel is in illegal state! R/W are locked");

			}
			return channel.write(buffer);
		}
		else
			throw new IOException("not connected");
	}
}
