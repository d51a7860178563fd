// Stand-in for the DorviTor server's API.
package org.dorvitor.request;

public interface IRequestScopeLevel
{
	IRequestScopeLevel getParent();
}
