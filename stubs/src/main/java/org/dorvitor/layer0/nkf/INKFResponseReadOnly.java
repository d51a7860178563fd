// Stand-in for the DorviTor server's API.
package org.dorvitor.layer0.nkf;

public interface INKFResponseReadOnly
{
	boolean hasHeader(String aName);

	Object getHeader(String aName);

	Object getRepresentation();

	String getMimeType();
}
