// Stand-in for the DorviTor server's API.
package org.dorvitor.layer0.nkf;

public class NKFException extends Exception
{
	public NKFException(String aMessage)
	{
		super(aMessage);
	}

	public NKFException(Throwable aCause)
	{
		super(aCause);
	}
}
