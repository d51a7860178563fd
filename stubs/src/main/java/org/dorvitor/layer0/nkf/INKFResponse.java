// Stand-in for the DorviTor server's API.
package org.dorvitor.layer0.nkf;

public interface INKFResponse extends INKFResponseReadOnly
{
	void setMimeType(String aMimeType);

	void setHeader(String aName, Object aValue);
}
