/*
 * Routes incoming packets to handlers by message ID: callers register a prototype message with a
 * listener, then DoDispatcher decodes a packet body into a fresh instance of that prototype and
 * hands it to the listener.
 */
package Camel.Dar2;

import android.util.Log;

import java.util.HashMap;

public class Dar2Dispatcher
{
    private HashMap<Long, DispatcherItem> dispatchermap = new HashMap<Long, DispatcherItem>();

    /**
     * Registering again with the same message ID replaces the earlier entry; the result is always
     * true.
     */
    public boolean AddDispatcherFunc(IDarMsg msg, IDispatcherListener listener)
    {
        if(dispatchermap.containsKey(msg.GetMessageID()))
            dispatchermap.remove(msg.GetMessageID());
        DispatcherItem item = new DispatcherItem();
        item.msg = msg;
        item.listener = listener;
        dispatchermap.put(msg.GetMessageID(), item);
        return true;
    }

    public boolean RemoveDispatcherFunc(IDarMsg msg)
    {
        if(!dispatchermap.containsKey(msg.GetMessageID()))
            return false;
        dispatchermap.remove(msg.GetMessageID());
        return true;
    }

    public boolean ContainDispatcherFunc(IDarMsg msg)
    {
        return dispatchermap.containsKey(msg.GetMessageID());
    }

    public boolean DoDispatcher(PacketHeader header, Stream stream, int bodylens)
    {
        if(!dispatchermap.containsKey(header.GetPacketMsgId()))
            return false;
        DispatcherItem item = dispatchermap.get(header.GetPacketMsgId());
        Log.e("item", "GetPacketMsgId: "+header.GetPacketMsgId() );
        IDarMsg newMsgInst = item.msg.NewInstance();
        // True when the packet's endian flag differs from this side's, telling Load to read
        // multi-byte values in reversed order.
        boolean isother = (PacketHeader.GetSystemEndianType() == header.GetPacketEndianType()) ? false : true;
        int oldStreamLenth = stream.GetLength();
        if(!newMsgInst.Load(stream, isother))   //binary-->message
            return false;
        // Load must consume exactly the header's body length; bytes it already read stay consumed
        // even when this check fails.
        if(oldStreamLenth - stream.GetLength() != bodylens)
            return false;
        return item.listener.ProcessMsg(newMsgInst);
    }
}
