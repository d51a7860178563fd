/*
 * Holds the configuration tree it is given and finds the icon entry that covers a path: it scans
 * every icon under /config/icon and keeps the one whose path is the longest prefix of the
 * argument.
 */
package org.dorvitor.cp;

import org.dorvitor.layer0.representation.IHDSNode;

/**
 * The control panel's configuration: under config, panel entries (id, title), the tabs, and icon
 * entries (panel, path, title, subtitle, icon images) that place paths under a panel.
 */
public class ControlPanelConfig
{
	private final IHDSNode mConfig;

	public ControlPanelConfig(IHDSNode aConfig)
	{
		mConfig = aConfig;
	}

	public IHDSNode getPanels()
	{
		// Returns the whole tree passed to the constructor, icons as well as panels.
		return mConfig;
	}

	/**
	 * The icon entry whose path is the longest prefix of aPath, or null when none is.
	 */
	public IHDSNode getIconForPath(String aPath)
	{
		IHDSNode result = null;
		int longest = -1;
		for (IHDSNode icon : mConfig.getNodes("/config/icon"))
		{
			String path = (String) icon.getFirstValue("path");
			// The match is a plain string prefix, so /tools also covers /toolsbox. When two
			// matching paths have the same length, the strict greater-than keeps the earlier icon.
			if (path != null && aPath.startsWith(path) && path.length() > longest)
			{
				result = icon;
				longest = path.length();
			}
		}
		return result;
	}
}
