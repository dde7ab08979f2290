package org.alvato.syncservice;

/**
 * Raised when a required stored value such as the user name is empty.
 */
public class EmptyFileException extends Exception
{
	/**
	 * Fixed serial version for this Serializable exception.
	 */
	final private static long serialVersionUID = 1L;
	
	private String message;
	
	public EmptyFileException(String message)
	{
		// The message is kept in its own field instead of being passed to super.
		this.message = message;
	}

	/**
	 * Returns the message given at construction, e.g. for display in a Toast
	 *
	 */
	public String getMessage()
	{
		return message;
	}
}
