/*
 * Runs pages through Kernel.overlay, which issues the wrapper's pre step and feeds its response
 * into the post step, and checks only what comes out. For pre, the tests expect the request to be
 * forwarded, diverted to the gatekeeper's target once one is registered, let through for
 * cp:authdisplay, and made to fail when cp:gatekeeper is null. For post, they expect the mime type
 * to come from a response header, the title and selected tab to come from the config's icon and
 * panel for /tools, and marked headers and input buttons to be rearranged.
 */
package org.dorvitor.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.Kernel;
import org.junit.Test;

public class WrapperAccessorTest
{
	/**
	 * The two panels give the tab list its order, Docs then Tools. The single icon maps /tools to
	 * the tools panel, so res:/tools/x is titled Icon and selects the Tools tab.
	 */
	private static final String CONFIG = "<config><panel><id>docs</id><title>Docs</title></panel><panel><id>tools</id><title>Tools</title></panel>"
		+ "<icon><panel>tools</panel><path>/tools</path><title>Icon</title></icon></config>";

	/**
	 * The fragment holds two cpWrapperHeader paragraphs with an input of class btn between them.
	 * The post test expects the paragraphs gathered together and the input rebuilt as an anchor.
	 */
	private static INKFResponseReadOnly wrap(String... aHeaders) throws Exception
	{
		Kernel kernel = new Kernel(CONFIG);
		kernel.register("res:/tools/x", Kernel.answer("<div><p class='cpWrapperHeader'>a</p><input class='btn' value='Go' onclick='go()'/>"
			+ "<p class='cpWrapperHeader'>b</p></div>", aHeaders));
		return kernel.overlay("res:/tools/x");
	}

	@Test
	public void preForwardsUnlessTheGatekeeperRedirects() throws Exception
	{
		Kernel kernel = new Kernel(CONFIG);
		kernel.register("res:/tools/x", Kernel.answer("<p>tool</p>"));
		kernel.register("cp:authdisplay", Kernel.answer("<p>auth</p>"));
		assertEquals("<p>tool</p>", kernel.overlay("res:/tools/x").getRepresentation());
		// registered after the first request, so only spaceChanged makes the next one see it
		kernel.registerGatekeeper("cp:login");
		// The gatekeeper's target answers with a page naming the original request, so the tool's
		// own content is replaced.
		assertEquals("<p>Sign in to reach res:/tools/x</p>", kernel.overlay("res:/tools/x").getRepresentation());
		// cp:authdisplay must still come through unchanged while the gatekeeper is in place.
		assertEquals("<p>auth</p>", kernel.overlay("cp:authdisplay").getRepresentation());
		// Registering null under cp:gatekeeper must make the overlay throw.
		kernel.register("cp:gatekeeper", null);
		assertThrows(Exception.class, () -> kernel.overlay("res:/tools/x"));
	}

	@Test
	public void postWrapsTheContentInThePage() throws Exception
	{
		// Through Kernel.answer, the value true becomes Boolean.TRUE, while the mime value stays a
		// plain string.
		INKFResponseReadOnly response = wrap("WrappedControlPanel=true", "WrappedControlPanelMime=text/plain");
		// Whitespace is stripped before comparing, so indentation does not matter. This is why the
		// expected strings read liclass and DorviTor-Icon.
		String page = ((String) response.getRepresentation()).replaceAll("\\s", "");
		assertEquals("text/plain", response.getMimeType());
		assertTrue(page, page.contains("<title>DorviTor-Icon</title>"));
		assertTrue(page, page.contains("<li>Docs</li><liclass=\"selected\">Tools</li>"));
		assertTrue(page, page.contains("<div><pclass=\"cpWrapperHeader\">a</p><pclass=\"cpWrapperHeader\">b</p></div><div><aclass=\"btn2\"onclick=\"go()\"><i></i><span><i></i><span></span>Go</span></a></div>"));
	}

	@Test
	public void headingTitleIsTheHeaderThenTheHeadingNodeThenTheIcon() throws Exception
	{
		// Kernel.answer parses a header value that starts with < into a tree, so this header
		// carries a view node with a title.
		String node = "WrappedControlHeading=<view><title>Node</title></view>";
		// A WrappedControlPanel value other than true must be used as the title ahead of the
		// heading node's title. With true, the heading node's title is expected instead.
		assertTrue(wrap("WrappedControlPanel=Header", node).getRepresentation().toString().contains("DorviTor - Header<"));
		assertTrue(wrap("WrappedControlPanel=true", node).getRepresentation().toString().contains("DorviTor - Node<"));
	}
}
