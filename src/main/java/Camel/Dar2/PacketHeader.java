/*
 * Builds and parses the fixed 12-byte packet header: three check bytes, a flags byte holding the
 * endian bit and version, a 32-bit body length and a 32-bit message ID. MakeHeader fills these
 * fields from an outgoing message and must run before WriteStream, which emits them through Stream
 * in big-endian order. InitHeader decodes received bytes, choosing the byte order from the flags
 * byte.
 */
package Camel.Dar2;

public class PacketHeader
{//3+1+4+4=12
    public static final int packet_header_check_len = 3;
    public static final int packet_header_body_len = 4;
    public static final int packet_header_msgid_len = 4;
    public static final int packet_header_reserved_len = 1;
    public static final int packet_header_len = packet_header_check_len + packet_header_body_len + packet_header_msgid_len + packet_header_reserved_len;

    public static final String packet_header_check_str = "DAR";
    /**
     * Only the first three slots are ever written, by MakeHeader; until then WriteStream emits
     * zeros for them.
     */
    private byte[] arrCheck = new byte[packet_header_len];
    public static final int BigEndian = 1;
    public static final int LittleEndian = 0;
    public static final int VERSION = 2;
    public static final int EndianCheck = 1 << 7;
    /**
     * Bit 7 marks big-endian; the low three bits hold the version.
     */
    private int reserved = 0;
    private int bodylength = 0;
    private long msgid = 0;

    /**
     * Rejects any buffer not exactly 12 bytes long; the three check bytes are not read here. Each
     * byte is masked because Java sign-extends it: byte 0xFF becomes -1, shifted by 8 gives
     * 0xFFFFFF00, and masking with 0xFF00 leaves 0xFF00.
     */
    public boolean InitHeader(byte[] InputBuffer)
    {
        if (packet_header_len != InputBuffer.length)
            return false;
        reserved = InputBuffer[packet_header_check_len];
        // A packet flagged little-endian is read low byte first: length bytes 00 00 01 02 give
        // 0x02010000, while the big-endian branch gives 258.
        if (GetSystemEndianType() != GetPacketEndianType())
        {
            bodylength = (InputBuffer[packet_header_check_len + 1] & 0xFF);
            bodylength += ((InputBuffer[packet_header_check_len + 2] <<8) & 0xFF00);
            bodylength += ((InputBuffer[packet_header_check_len + 3] <<16) & 0xFF0000);
            bodylength += ((InputBuffer[packet_header_check_len + 4] <<24) & 0xFF000000);
            msgid = (InputBuffer[packet_header_check_len + packet_header_reserved_len + packet_header_body_len + 0] & 0xFFL);
            msgid += (((long) InputBuffer[packet_header_check_len + packet_header_reserved_len + packet_header_body_len + 1] << 8) & 0xFF00L);
            msgid += (((long) InputBuffer[packet_header_check_len + packet_header_reserved_len + packet_header_body_len + 2] << 16) & 0xFF0000L);
            msgid += (((long) InputBuffer[packet_header_check_len + packet_header_reserved_len + packet_header_body_len + 3] << 24) & 0xFF000000L);
        }
        else
        {
            bodylength = ((InputBuffer[packet_header_check_len + 1] << 24) & 0xFF000000);
            bodylength += ((InputBuffer[packet_header_check_len + 2] << 16) & 0xFF0000);
            bodylength += ((InputBuffer[packet_header_check_len + 3] << 8) & 0xFF00);
            bodylength += (InputBuffer[packet_header_check_len + 4] & 0xFF);
            msgid = (((long) InputBuffer[packet_header_check_len + packet_header_reserved_len + packet_header_body_len + 0] << 24) & 0xFF000000L);
            msgid += (((long) InputBuffer[packet_header_check_len + packet_header_reserved_len + packet_header_body_len + 1] << 16) & 0xFF0000L);
            msgid += (((long) InputBuffer[packet_header_check_len + packet_header_reserved_len + packet_header_body_len + 2] << 8) & 0xFF00L);
            msgid += (InputBuffer[packet_header_check_len + packet_header_reserved_len + packet_header_body_len + 3] & 0xFFL);
        }
        return true;
    }

    /**
     * On a fresh header this leaves the flags at 0x82: bit 7 for big-endian plus version 2.
     */
    public void MakeHeader(IDarMsg msg)
    {
        arrCheck[0] = (byte) packet_header_check_str.charAt(0);
        arrCheck[1] = (byte) packet_header_check_str.charAt(1);
        arrCheck[2] = (byte) packet_header_check_str.charAt(2);
        _SetEndianType();
        _SetVERSION();
        bodylength = msg.GetLength();
        msgid = msg.GetMessageID();
    }

    public int GetPacketBodyLength()
    {
        return bodylength;
    }

    public long GetPacketMsgId()
    {
        return msgid;
    }

    public  void WriteStream(Stream outputstream)
    {
        outputstream.WriteByte(arrCheck[0]);
        outputstream.WriteByte(arrCheck[1]);
        outputstream.WriteByte(arrCheck[2]);
        outputstream.WriteByte((byte)reserved);
        outputstream.WriteInt32(bodylength);
        // Only the low 32 bits of the ID fit in the packet.
        outputstream.WriteInt32((int)msgid);
    }

    public int GetPacketEndianType(){
        if ((reserved & EndianCheck) == 0)
            return LittleEndian;
        else
            return BigEndian;
    }

    public  int GetVERSION()
    {
        return reserved & 7;
    }

    private void _SetEndianType()
    {
        if (GetSystemEndianType() == BigEndian)
            reserved = reserved | EndianCheck;
    }

    private void _SetVERSION()
    {
        // Clears the three version bits but keeps the endian bit set just before.
        reserved &= 0xF8;
        reserved |= VERSION;
    }

    /**
     * Fixed to big-endian, matching Stream's writers, so received packets with bit 7 clear take
     * the reversed-order path.
     */
    public static int GetSystemEndianType()
    {
        return BigEndian;
    }

    public static int GetSystemVERSION()
    {
        return VERSION;
    }
}
