/*
 * Callback for each decoded message; its boolean becomes the dispatch result.
 */
package Camel.Dar2;

public interface IDispatcherListener
{
    public boolean ProcessMsg(IDarMsg message);
}
