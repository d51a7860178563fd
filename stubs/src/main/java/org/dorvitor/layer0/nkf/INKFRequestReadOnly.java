// Stand-in for the DorviTor server's API.
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly
{
	String getIdentifier();

	String getArgumentValue(String aName);

	String getResolvedElementId();

	INKFRequest getIssuableClone();

	int getVerb();

	Class getRepresentationClass();
}
