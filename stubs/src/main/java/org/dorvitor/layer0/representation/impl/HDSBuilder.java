// Stand-in for the DorviTor server's API.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSBuilder
{
	private final Node mRoot = new Node(null, null, null);
	private Node mCurrent = mRoot;

	public void pushNode(String aName)
	{
		mCurrent = new Node(aName, null, mCurrent);
	}

	public void popNode()
	{
		mCurrent = mCurrent.mParent;
	}

	public void addNode(String aName, Object aValue)
	{
		new Node(aName, aValue, mCurrent);
	}

	public void importNode(IHDSNode aNode)
	{
		mCurrent.mChildren.add(aNode);
	}

	public IHDSNode getRoot()
	{
		return mRoot;
	}

	private static class Node implements IHDSNode
	{
		private final String mName;
		private final Object mValue;
		private final Node mParent;
		private final List<IHDSNode> mChildren = new ArrayList<>();

		Node(String aName, Object aValue, Node aParent)
		{
			mName = aName;
			mValue = aValue;
			mParent = aParent;
			if (aParent != null) aParent.mChildren.add(this);
		}

		public String getName()
		{
			return mName;
		}

		public Object getFirstValue(String aPath)
		{
			List<IHDSNode> nodes = getNodes(aPath);
			return nodes.isEmpty() ? null : ((Node) nodes.get(0)).mValue;
		}

		public List<IHDSNode> getNodes(String aPath)
		{
			List<IHDSNode> found = List.of(this);
			for (String name : aPath.split("/"))
			{
				if (name.isEmpty()) continue;
				List<IHDSNode> next = new ArrayList<>();
				for (IHDSNode node : found)
				{
					for (IHDSNode child : ((Node) node).mChildren)
					{
						if (name.equals("*") || name.equals(child.getName())) next.add(child);
					}
				}
				found = next;
			}
			return found;
		}
	}
}
