/*
 * Pairs a prototype message with the listener for its message ID.
 */
package Camel.Dar2;

public class DispatcherItem
{
    public IDarMsg msg;
    public IDispatcherListener listener;
}
