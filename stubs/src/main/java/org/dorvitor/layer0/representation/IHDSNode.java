// Stand-in for the DorviTor server's API.
package org.dorvitor.layer0.representation;

import java.util.List;

/**
 * A node of a tree of named nodes with values. A path is names separated by "/", "*" matching any
 * name; a leading "/" starts from the node asked, which callers use on a root.
 */
public interface IHDSNode
{
	String getName();

	Object getFirstValue(String aPath);

	List<IHDSNode> getNodes(String aPath);
}
