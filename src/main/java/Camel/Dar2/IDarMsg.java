/*
 * Contract for dispatchable messages: Load decodes from a Stream, NewInstance supplies a fresh
 * object per packet.
 */
package Camel.Dar2;

//非Dar生成的消息也可以实现该接口
public interface IDarMsg
{
    public String GetMessageName();
    public boolean Load(Stream inputstream, boolean isother);
    public boolean Save(Stream outputstream);
    public int GetLength();
    public long GetMessageID();
    public IDarMsg NewInstance();
}
