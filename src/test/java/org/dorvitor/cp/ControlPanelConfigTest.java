/*
 * Builds a config tree by hand with two icons, one path nested under the other. It checks that the
 * longer matching prefix wins, that the shorter one still answers paths outside the deeper one,
 * and that an unmatched path gives null.
 */
package org.dorvitor.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.junit.Test;

public class ControlPanelConfigTest
{
	@Test
	public void longestPathPrefixWinsAndNoMatchGivesNull()
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("config");
		b.pushNode("icon");
		b.addNode("path", "/tools");
		// Popping after each icon returns the builder to config, so the second icon is a sibling
		// of the first and /config/icon finds both.
		b.popNode();
		b.pushNode("icon");
		b.addNode("path", "/tools/deep");
		b.popNode();
		ControlPanelConfig config = new ControlPanelConfig(b.getRoot());
		// /tools/deep/x starts with both /tools (6 characters) and /tools/deep (11), so the
		// 11-character path is chosen.
		assertEquals("/tools/deep", config.getIconForPath("/tools/deep/x").getFirstValue("path"));
		assertEquals("/tools", config.getIconForPath("/tools/x").getFirstValue("path"));
		assertNull(config.getIconForPath("/docs"));
	}
}
