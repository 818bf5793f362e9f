/*
 * Growable byte buffer used both to serialise and to deserialise packet data. Writes append at a
 * write cursor, reads consume from a read cursor, and the bytes between the two are what GetLength
 * reports. Every writer emits big-endian order; each multi-byte reader takes a flag that, when
 * true, reads little-endian instead. Strings travel as a 32-bit byte count followed by bytes in a
 * charset held in one static field shared by all streams.
 */
package Camel.Dar2;

import java.io.UnsupportedEncodingException;

public class Stream
{
	/**
	 * Changing this affects every Stream at once, including strings not yet read.
	 */
	private static String s_strEncodeCharset = "utf-8";
	public static String getEncodeCharset()
	{
		return s_strEncodeCharset;
	}

	public static void setEncodeCharset(String s_strEncodeCharset)
	{
		Stream.s_strEncodeCharset = s_strEncodeCharset;
	}

	// /////////////////////
	// 精简版内存堆栈

	private byte[] stream_ = null;
	/**
	 * Must equal stream_.length; the constructor and _ExpandStream keep them in step.
	 */
	private int streamSize_ = 1024;
	/**
	 * startPos_ is the next byte to read and curPos_ the next slot to write; readable data lies
	 * between them.
	 */
	private int startPos_ = 0;
	private int curPos_ = 0;

	public Stream()
	{
		stream_ = new byte[1024];
		return;
	}

	public void Skip(int bytes) throws StreamOutOfBoundException
	{
		if (GetLength() < bytes)
			throw new StreamOutOfBoundException();
		startPos_ += bytes;
	}

	/**
	 * A single byte has no order, so the flag has no effect here or in ReadByte.
	 */
	public boolean ReadBoolean(boolean isReverseByte) throws StreamOutOfBoundException
	{
		if (GetLength() < 1)
			throw new StreamOutOfBoundException();
		return stream_[startPos_++] != 0;
	}

	public byte ReadByte(boolean isReverseByte) throws StreamOutOfBoundException
	{
		if (GetLength() < 1)
			throw new StreamOutOfBoundException();
		return stream_[startPos_++];
	}


	public short ReadInt16(boolean isReverseByte) throws StreamOutOfBoundException{
		short temp = 0;
		if (GetLength() < 2)
			throw new StreamOutOfBoundException();

		// Big-endian by default: bytes 0x12 0x34 give 0x1234; with the flag set they give 0x3412.
		if (!isReverseByte){
			temp += (short)((((short) stream_[startPos_++]) << 8) & 0xFF00);
			temp += (short)(((short) stream_[startPos_++])  & 0x00FF);
		}
		else{
			temp += (short)(((short) stream_[startPos_++])  & 0x00FF);
			temp += (short)((((short) stream_[startPos_++]) << 8) & 0xFF00);
		}
		return temp;
	}
	public int ReadInt32(boolean isReverseByte) throws StreamOutOfBoundException
	{
		int temp = 0;
		if (GetLength() < 4)
			throw new StreamOutOfBoundException();

		if (!isReverseByte)
		{
			// Each byte is masked after shifting because the int cast sign-extends: byte 0x80
			// becomes 0xFFFFFF80, shifted by 8 it is 0xFFFF8000, and the mask leaves 0x8000.
			temp += (((int) stream_[startPos_++]) << 24) & 0xFF000000;
			temp += (((int) stream_[startPos_++]) << 16) & 0x00FF0000;
			temp += (((int) stream_[startPos_++]) << 8) & 0x0000FF00;
			temp += ((int) stream_[startPos_++]) & 0x000000FF;
		}
		else
		{
			temp += ((int) stream_[startPos_++]) & 0x000000FF;
			temp += (((int) stream_[startPos_++]) << 8) & 0x0000FF00;
			temp += (((int) stream_[startPos_++]) << 16) & 0x00FF0000;
			temp += (((int) stream_[startPos_++]) << 24) & 0xFF000000;
		}
		return temp;
	}

	public long ReadInt64(boolean isReverseByte) throws StreamOutOfBoundException
	{
		long temp = 0;
		if (GetLength() < 8)
			throw new StreamOutOfBoundException();
		if (!isReverseByte)
		{
			temp += (((long) stream_[startPos_++]) << 56) & 0xFF00000000000000L;
			temp += (((long) stream_[startPos_++]) << 48) & 0x00FF000000000000L;
			temp += (((long) stream_[startPos_++]) << 40) & 0x0000FF0000000000L;
			temp += (((long) stream_[startPos_++]) << 32) & 0x000000FF00000000L;
			temp += (((long) stream_[startPos_++]) << 24) & 0x00000000FF000000L;
			temp += (((long) stream_[startPos_++]) << 16) & 0x0000000000FF0000L;
			temp += (((long) stream_[startPos_++]) << 8) & 0x000000000000FF00L;
			temp += ((long) stream_[startPos_++]) & 0x00000000000000FFL;
		}
		else
		{
			temp += ((long) stream_[startPos_++]) & 0x00000000000000FFL;
			temp += (((long) stream_[startPos_++]) << 8) & 0x000000000000FF00L;
			temp += (((long) stream_[startPos_++]) << 16) & 0x0000000000FF0000L;
			temp += (((long) stream_[startPos_++]) << 24) & 0x00000000FF000000L;
			temp += (((long) stream_[startPos_++]) << 32) & 0x000000FF00000000L;
			temp += (((long) stream_[startPos_++]) << 40) & 0x0000FF0000000000L;
			temp += (((long) stream_[startPos_++]) << 48) & 0x00FF000000000000L;
			temp += (((long) stream_[startPos_++]) << 56) & 0xFF00000000000000L;
		}
		return temp;
	}

	public float ReadFloat32(boolean isReverseByte) throws StreamOutOfBoundException
	{
		if (GetLength() < 4)
			throw new StreamOutOfBoundException();

		int temp = ReadInt32(isReverseByte);
		return Float.intBitsToFloat(temp);
	}

	public double ReadFloat64(boolean isReverseByte) throws StreamOutOfBoundException
	{
		if (GetLength() < 8)
			throw new StreamOutOfBoundException();

		long temp = ReadInt64(isReverseByte);
		return Double.longBitsToDouble(temp);
	}

	public byte[] ReadBytes(int size) throws StreamOutOfBoundException
	{
		if (GetLength() < size)
			throw new StreamOutOfBoundException();

		byte[] ret = new byte[size];
		for (int i = 0; i < size; i++)
		{
			ret[i] = stream_[startPos_++];
		}
		return ret;
	}

	public byte[] PeekBytes(int bytes) throws StreamOutOfBoundException
	{
		if (GetLength() < bytes)
			throw new StreamOutOfBoundException();

		byte[] ret = new byte[bytes];
		for (int i = 0; i < bytes; i++)
			ret[i] = stream_[startPos_ + i];
		return ret;
	}

	/**
	 * The length prefix is consumed before it is checked, so a zero, negative or oversized count
	 * still advances the read cursor by four bytes; an unsupported charset returns an empty string
	 * after the bytes are consumed.
	 */
	public String ReadString(boolean isReverseByte) throws StreamOutOfBoundException
	{
		int strlen = ReadInt32(isReverseByte);
		if (strlen == 0)
			return "";

		if (strlen < 0 || GetLength() < strlen)
			throw new StreamOutOfBoundException();

		byte[] bytes = ReadBytes(strlen);
		try{
			return new String(bytes, getEncodeCharset());
		}
		catch(UnsupportedEncodingException e){
			return "";
		}

	}

	public boolean WriteBoolean(boolean b)
	{
		if (GetWritableLength() - 1 <= 0)
			_ExpandStream();
		if (true == b)
			stream_[curPos_ + 0] = 1;
		else
			stream_[curPos_ + 0] = 0;
		curPos_ += 1;
		return true;
	}

	public boolean WriteByte(byte c)
	{
		if (GetWritableLength() - 1 <= 0)
			_ExpandStream();
		stream_[curPos_ + 0] = c;
		curPos_ += 1;
		return true;
	}

	public boolean WriteInt16(short i){
		if (GetWritableLength() - 2 <= 0)
			_ExpandStream();
		stream_[curPos_ + 0] = (byte) ((i >> 8) & 0x00FF);
		stream_[curPos_ + 1] = (byte) (i & 0x00FF);
		curPos_ += 2;
		return true;
	}

	public boolean WriteInt32(int i)
	{
		// A single doubling is enough here because capacity never falls below 1024 bytes; at
		// curPos_ 1020 of 1024 the writable length is 3, so this write expands first.
		if (GetWritableLength() - 4 <= 0)
			_ExpandStream();
		stream_[curPos_ + 0] = (byte) ((i >> 24) & 0x000000FF);
		stream_[curPos_ + 1] = (byte) ((i >> 16) & 0x000000FF);
		stream_[curPos_ + 2] = (byte) ((i >> 8) & 0x000000FF);
		stream_[curPos_ + 3] = (byte) (i & 0x000000FF);
		curPos_ += 4;
		return true;
	}

	public boolean WriteInt64(long i)
	{
		if (GetWritableLength() - 8 <= 0)
			_ExpandStream();
		stream_[curPos_ + 0] = (byte) ((i >> 56) & 0x00000000000000FFL);
		stream_[curPos_ + 1] = (byte) ((i >> 48) & 0x00000000000000FFL);
		stream_[curPos_ + 2] = (byte) ((i >> 40) & 0x00000000000000FFL);
		stream_[curPos_ + 3] = (byte) ((i >> 32) & 0x00000000000000FFL);
		stream_[curPos_ + 4] = (byte) ((i >> 24) & 0x00000000000000FFL);
		stream_[curPos_ + 5] = (byte) ((i >> 16) & 0x00000000000000FFL);
		stream_[curPos_ + 6] = (byte) ((i >> 8) & 0x00000000000000FFL);
		stream_[curPos_ + 7] = (byte) (i & 0x00000000000000FFL);
		curPos_ += 8;
		return true;
	}

	public boolean WriteFloat32(float f)
	{
		if (GetWritableLength() - 4 <= 0)
			_ExpandStream();
		int temp;
		temp = Float.floatToIntBits(f);
		return WriteInt32(temp);
	}

	public boolean WriteFloat64(double d)
	{
		if (GetWritableLength() - 8 <= 0)
			_ExpandStream();
		long temp;
		temp = Double.doubleToLongBits(d);
		return WriteInt64(temp);
	}

	public boolean WriteBytes(byte[] bytes)
	{
		// Loops because a large array may need several doublings: 100 bytes at curPos_ 1000 of
		// 1024 see 23 writable, double to 2048, then fit.
		while (GetWritableLength() - bytes.length <= 0)
			_ExpandStream();
		for (int i = 0; i < bytes.length; i++)
			stream_[curPos_++] = bytes[i];
		return true;
	}

	/**
	 * Copies source from start up to but not including end; a negative span returns false without
	 * writing anything.
	 */
	public boolean WriteBytes(byte[] source, int start, int end)
	{
		int len = end - start;
		if (len < 0 || source.length < len)
			return false;
		while (GetWritableLength() - len <= 0)
			_ExpandStream();
		for (int i = start; i < end; i++)
			stream_[curPos_++] = source[i];
		return true;
	}

	/**
	 * A null string or unknown charset fails inside getBytes before anything is written, so false
	 * leaves the stream unchanged.
	 */
	public boolean WriteString(String c)
	{
		try{
			byte[] bytes = c.getBytes(getEncodeCharset());
			WriteInt32(bytes.length);
			WriteBytes(bytes);
			return true;
		}
		catch (Exception e){
			return false;
		}
	}

	/**
	 * Byte count of str in the shared charset, the same number WriteString puts in its length
	 * prefix; 0 if the charset is unsupported.
	 */
	public static int GetEuckrStringLength(String str)
	{
		try
		{
			return str.getBytes(getEncodeCharset()).length;
		}
		catch (UnsupportedEncodingException e)
		{
			return 0;
		}
	}

	public int GetLength()
	{
		return curPos_ - startPos_;
	}

	private int GetWritableLength()
	{
		return streamSize_ - (curPos_ + 1);
	}

	/**
	 * Doubles capacity and copies every byte, including already-read bytes before startPos_, so
	 * both cursor positions stay valid.
	 */
	private boolean _ExpandStream()
	{
		byte[] newStream = new byte[streamSize_ * 2];
		for (int i = 0; i < streamSize_; i++)
			newStream[i] = stream_[i];
		stream_ = newStream;
		streamSize_ *= 2;
		return true;
	}

	/**
	 * Discards bytes from the front; a count larger than what is readable empties the stream, yet
	 * the requested count is still returned.
	 */
	public int RemoveLeft(int bytes)
	{
		startPos_ += bytes;
		if (startPos_ > curPos_)
			startPos_ = curPos_;
		return bytes;
	}

	/**
	 * Drops the last bytes written by moving the write cursor back; returns the requested count.
	 */
	public int RemoveRight(int bytes)
	{
		curPos_ -= bytes;
		if (curPos_ > streamSize_)
			curPos_ = streamSize_;
		return bytes;
	}

	/**
	 * Resets both cursors but keeps the buffer and its current capacity.
	 */
	public void Clear()
	{
		startPos_ = 0;
		curPos_ = 0;
	}

	/**
	 * Returns the internal array itself, including capacity past the write cursor; a later
	 * expansion swaps in a new array, so a reference taken earlier may no longer reflect the
	 * stream.
	 */
	public byte[] GetBytes()
	{
		return stream_;
	}
}
