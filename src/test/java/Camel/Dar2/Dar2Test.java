/*
 * Checks the byte stream, the packet header and the dispatcher. The tests show Stream working
 * first in, first out: writes append, reads consume from the front, and GetLength counts the bytes
 * not yet read. packet writes a header made from a message and then its body into one stream;
 * readHeader consumes the header and leaves only the body. The dispatcher tests register one
 * prototype and listener per message ID and then feed it such packets.
 */
package Camel.Dar2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Dar2Test {
    /** A caller's message: an int and a string. */
    static class Chat implements IDarMsg {
        /**
         * Returned as the message ID and handed on by NewInstance, so each copy answers to its
         * prototype's ID.
         */
        final long id;
        int seat;
        String text = "";

        Chat(long id) {
            this.id = id;
        }

        public String GetMessageName() { return "Chat"; }

        /**
         * Reads in the same order that Save writes; running out of bytes gives false rather than
         * an exception.
         */
        public boolean Load(Stream in, boolean isother) {
            try {
                seat = in.ReadInt32(isother);
                text = in.ReadString(isother);
                return true;
            } catch (StreamOutOfBoundException e) {
                return false;
            }
        }

        public boolean Save(Stream out) {
            return out.WriteInt32(seat) && out.WriteString(text);
        }

        /**
         * Four bytes of seat, then the string's four-byte count prefix, then its encoded bytes;
         * the header's body length must equal this.
         */
        public int GetLength() { return 4 + 4 + Stream.GetEuckrStringLength(text); }

        public long GetMessageID() { return id; }

        public IDarMsg NewInstance() { return new Chat(id); }
    }

    static class Collector implements IDispatcherListener {
        final List<IDarMsg> got = new ArrayList<>();

        public boolean ProcessMsg(IDarMsg message) {
            got.add(message);
            return true;
        }
    }

    private static Stream packet(Chat msg) {
        Stream stream = new Stream();
        PacketHeader header = new PacketHeader();
        // MakeHeader takes the ID and the body length from the message, as
        // headerIsWrittenAndParsed asserts.
        header.MakeHeader(msg);
        header.WriteStream(stream);
        msg.Save(stream);
        return stream;
    }

    private static PacketHeader readHeader(Stream stream) throws StreamOutOfBoundException {
        PacketHeader header = new PacketHeader();
        assertTrue(header.InitHeader(stream.ReadBytes(PacketHeader.packet_header_len)));
        return header;
    }

    @Test
    public void valuesRoundTripInBothByteOrders() throws Exception {
        // Writes one value of each kind and reads them back in the same order with isother false;
        // the stream is empty afterwards, so each read consumed exactly what its write added.
        Stream s = new Stream();
        s.WriteBoolean(true);
        s.WriteByte((byte) -2);
        s.WriteInt16((short) 258);
        s.WriteInt32(-123456);
        s.WriteInt64(0x0102030405060708L);
        s.WriteFloat32(1.5f);
        s.WriteFloat64(-2.25);
        s.WriteString("패킷 ok");
        assertTrue(s.ReadBoolean(false));
        assertEquals(-2, s.ReadByte(false));
        assertEquals(258, s.ReadInt16(false));
        assertEquals(-123456, s.ReadInt32(false));
        assertEquals(0x0102030405060708L, s.ReadInt64(false));
        assertEquals(1.5f, s.ReadFloat32(false), 0f);
        assertEquals(-2.25, s.ReadFloat64(false), 0.0);
        assertEquals("패킷 ok", s.ReadString(false));
        assertEquals(0, s.GetLength());

        // reversed reads take the low byte first
        s.WriteInt16((short) 0x0102);
        s.WriteInt32(0x01020304);
        s.WriteInt64(0x0102030405060708L);
        // 0x0102 read back with isother true comes out as 0x0201; the same byte swap holds for 32
        // and 64 bits.
        assertEquals(0x0201, s.ReadInt16(true));
        assertEquals(0x04030201, s.ReadInt32(true));
        assertEquals(0x0807060504030201L, s.ReadInt64(true));
    }

    @Test
    public void stringsCarryTheirByteCount() throws Exception {
        Stream s = new Stream();
        s.WriteString("한글");
        // Four count bytes plus six text bytes: the count is the encoded byte count, not the
        // string's two characters.
        assertEquals(4 + 6, s.GetLength());
        assertEquals(6, s.ReadInt32(false));
        s.Clear();
        s.WriteString("");
        assertEquals("", s.ReadString(false));
        assertEquals(0, s.GetLength());
    }

    @Test
    public void growsPastItsFirstBuffer() throws Exception {
        Stream s = new Stream();
        byte[] big = new byte[5000];
        big[4999] = 7;
        s.WriteInt32(1);
        s.WriteBytes(big);
        // One int, 5000 bytes and 300 longs make 4 + 5000 + 2400 = 7404 bytes, all read back in
        // order, including the array's last byte.
        for (int i = 0; i < 300; i++) s.WriteInt64(i);
        assertEquals(1, s.ReadInt32(false));
        assertArrayEquals(big, s.ReadBytes(5000));
        for (int i = 0; i < 300; i++) assertEquals(i, s.ReadInt64(false));
        assertEquals(0, s.GetLength());
    }

    @Test
    public void readsPastTheEndThrow() throws Exception {
        Stream s = new Stream();
        s.WriteInt16((short) 1);
        try {
            s.ReadInt32(false);
            fail();
        } catch (StreamOutOfBoundException expected) {
        }
        assertEquals("a failed read consumes nothing", 2, s.GetLength());
        // The short 1 is stored as {0, 1}, high byte first, and PeekBytes returns bytes without
        // consuming them.
        assertArrayEquals(new byte[] {0, 1}, s.PeekBytes(2));
        assertEquals(2, s.GetLength());

        Stream str = new Stream();
        str.WriteInt32(10);
        str.WriteByte((byte) 'x');
        try {
            str.ReadString(false);
            fail();
        } catch (StreamOutOfBoundException expected) {
        }
        // Five bytes were written; the count 10 asks for ten bytes but only one is left, so the
        // four count bytes are gone and 'x' remains.
        assertEquals("the count prefix is consumed", 1, str.GetLength());
        str.WriteInt32(-1); // a negative count is out of bounds too
        // Drops the leftover 'x' so that the next read sees the count -1.
        str.Skip(1);
        try {
            str.ReadString(false);
            fail();
        } catch (StreamOutOfBoundException expected) {
        }
        // This three-argument WriteBytes call on a fresh stream is expected to return false.
        assertFalse(new Stream().WriteBytes(new byte[2], 2, 0));
    }

    @Test
    public void headerIsWrittenAndParsed() throws Exception {
        // An ID above 2^31 checks that the header returns it whole as a positive long.
        Chat msg = new Chat(0xFFFFFFF0L);
        msg.text = "hi";
        Stream stream = packet(msg);
        byte[] raw = stream.PeekBytes(PacketHeader.packet_header_len);
        // The header begins with D, A, R and then 0x82, which the lines below read back as
        // big-endian, version 2.
        assertEquals('D', raw[0]);
        assertEquals('A', raw[1]);
        assertEquals('R', raw[2]);
        assertEquals((byte) 0x82, raw[3]);

        PacketHeader header = readHeader(stream);
        assertEquals(PacketHeader.BigEndian, header.GetPacketEndianType());
        assertEquals(2, header.GetVERSION());
        assertEquals(msg.GetLength(), header.GetPacketBodyLength());
        assertEquals(0xFFFFFFF0L, header.GetPacketMsgId());
        // After the header only the body is left, and its size equals the body length the header
        // announced.
        assertEquals(msg.GetLength(), stream.GetLength());

        // a little-endian header is read low byte first
        byte[] little = {'D', 'A', 'R', 2, 16, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        PacketHeader other = new PacketHeader();
        assertTrue(other.InitHeader(little));
        assertEquals(PacketHeader.LittleEndian, other.GetPacketEndianType());
        // Bytes 16, 0, 0, 0 read low byte first give 16, and the four 0xFF bytes give the ID
        // 4294967295.
        assertEquals(16, other.GetPacketBodyLength());
        assertEquals(4294967295L, other.GetPacketMsgId());

        // An 11-byte array is refused where the 12-byte one parsed, and the values read earlier
        // are kept.
        assertFalse(other.InitHeader(new byte[11]));
        assertEquals(16, other.GetPacketBodyLength());
    }

    @Test
    public void dispatcherHandsEachPacketToItsListener() throws Exception {
        Dar2Dispatcher dispatcher = new Dar2Dispatcher();
        Chat prototype = new Chat(7);
        Collector chats = new Collector();
        assertTrue(dispatcher.AddDispatcherFunc(prototype, chats));

        Chat sent = new Chat(7);
        sent.seat = 3;
        sent.text = "raise";
        Stream stream = packet(sent);
        PacketHeader header = readHeader(stream);
        assertTrue(dispatcher.DoDispatcher(header, stream, header.GetPacketBodyLength()));

        Chat got = (Chat) chats.got.get(0);
        // The listener gets a new instance built from the prototype and filled from the packet,
        // not the prototype itself.
        assertNotSame(prototype, got);
        assertEquals(3, got.seat);
        assertEquals("raise", got.text);
    }

    @Test
    public void dispatcherRefusesUnknownIdsAndWrongLengths() throws Exception {
        Dar2Dispatcher dispatcher = new Dar2Dispatcher();
        Collector first = new Collector();
        Collector second = new Collector();
        dispatcher.AddDispatcherFunc(new Chat(7), first);

        Stream unknown = packet(new Chat(8));
        PacketHeader unknownHeader = readHeader(unknown);
        // No prototype is registered under ID 8, so the packet is refused.
        assertFalse(dispatcher.DoDispatcher(unknownHeader, unknown, unknownHeader.GetPacketBodyLength()));

        Stream wrong = packet(new Chat(7));
        PacketHeader wrongHeader = readHeader(wrong);
        // A body length one more than the header's is refused, and the listener is not called.
        assertFalse(dispatcher.DoDispatcher(wrongHeader, wrong, wrongHeader.GetPacketBodyLength() + 1));
        assertTrue(first.got.isEmpty());

        // registering the ID again replaces the listener; removing it refuses the next packet
        dispatcher.AddDispatcherFunc(new Chat(7), second);
        Stream again = packet(new Chat(7));
        PacketHeader againHeader = readHeader(again);
        assertTrue(dispatcher.DoDispatcher(againHeader, again, againHeader.GetPacketBodyLength()));
        assertEquals(1, second.got.size());
        assertTrue(first.got.isEmpty());

        // Removal goes by the message's ID: true while it is registered, false once it is gone.
        assertTrue(dispatcher.RemoveDispatcherFunc(new Chat(7)));
        assertFalse(dispatcher.ContainDispatcherFunc(new Chat(7)));
        assertFalse(dispatcher.RemoveDispatcherFunc(new Chat(7)));
    }
}
