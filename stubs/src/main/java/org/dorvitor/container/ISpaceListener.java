// Stand-in for the DorviTor server's API.
package org.dorvitor.container;

public interface ISpaceListener
{
	void spaceChanged();
}
