/*
 * Checked exception Stream's readers throw when too few bytes remain.
 */
package Camel.Dar2;

public class StreamOutOfBoundException extends Exception
{
	public static final long serialVersionUID = 3294939434343L;
}
