/*
 * Wraps control-panel requests in two phases chosen by the activeType argument: a pre phase that
 * asks an optional gatekeeper endpoint whether the original request may go through or must be
 * redirected, and a post phase that restyles responses carrying the WrappedControlPanel header
 * into a templated page with tabs and a heading. Whether the gatekeeper exists is probed lazily
 * and cached in a field that space-change notifications clear, which is why the accessor registers
 * itself as a space listener on commission. The post phase runs in a fixed order: config lookup,
 * heading build, content clone, heading extraction, button rewriting, XSLT tab rendering, then
 * xrl2 templating.
 */
package org.dorvitor.cp;

import java.util.HashSet;
import java.util.Set;

import org.dorvitor.container.ISpaceListener;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WrapperAccessor extends StandardAccessorImpl implements ISpaceListener
{

	/**
	 * Response headers an inner endpoint sets to opt into wrapping and to steer the title,
	 * subtitle, icon, mime type, width and heading of the wrapped page.
	 */
	public static final String HEADER_CP         = "WrappedControlPanel";
	public static final String HEADER_CP_SUBTITLE   = "WrappedControlPanelSubtitle";
	public static final String HEADER_CP_ICON   = "WrappedControlPanelIcon";
	public static final String HEADER_CP_MIME    = "WrappedControlPanelMime";
	public static final String HEADER_CP_WIDE    = "WrappedControlPanelWide";
	public static final String HEADER_CP_HEADING = "WrappedControlHeading";

	private static final String GATEKEEPER_SERVICE = "cp:gatekeeper";
	/**
	 * Null means not yet probed; TRUE or FALSE records whether the gatekeeper endpoint could be
	 * resolved, until spaceChanged resets it to null.
	 */
	private Boolean mGateKeeperStatus;

	/**
	 * Resolved endpoint ids that skip the gatekeeper check, including the gatekeeper service's own
	 * id.
	 */
	private static final Set sGKExclusions = new HashSet();
	/**
	 * Shared single-div document returned by extractExtraHeading whenever no header elements are
	 * found, so every such call gets the same instance.
	 */
	static Document sEmptyHeading;
	static
	{
		sGKExclusions.add("cp:authdisplay");
		sGKExclusions.add(GATEKEEPER_SERVICE);
		sGKExclusions.add("ControlPanelDiscovery");

		try
		{
			sEmptyHeading = XMLUtils.newDocument();
			sEmptyHeading.appendChild(sEmptyHeading.createElement("div"));
		}
		catch (Exception e)
		{
			//should not happen
		}

	}

	public WrapperAccessor()
	{
		declareThreadSafe();
	}

	protected void postCommission(INKFRequestContext aContext) throws Exception
	{
		super.postCommission(aContext);
		// Registering here is what lets spaceChanged reach this instance; preDecommission
		// unregisters before calling super, mirroring this order.
		aContext.getKernelContext().getKernel().addSpaceListener(this);
	}

	protected void preDecommission(INKFRequestContext aContext) throws Exception
	{
		aContext.getKernelContext().getKernel().removeSpaceListener(this);
		super.preDecommission(aContext);
	}

	/**
	 * Returns null to let the request through, or an identifier to redirect to; with no gatekeeper
	 * present it always returns null.
	 */
	private String securityCheck(INKFRequestContext aContext, INKFRequestReadOnly aInitialRequest) throws Exception
	{
		Boolean status = mGateKeeperStatus;
		if (status == null)
		{
			try
			{
				// A failing meta request throws NKFException, which is taken to mean no gatekeeper
				// is deployed; the result is cached so later calls skip the probe.
				aContext.meta(GATEKEEPER_SERVICE);
				mGateKeeperStatus = status = Boolean.TRUE;
			}
			catch (NKFException e)
			{
				mGateKeeperStatus = status = Boolean.FALSE;
			}

		}

		String result = null;
		if (status)
		{
			//just look at ID's - should be fast.
			String id = aInitialRequest.getResolvedElementId();
			if (!sGKExclusions.contains(id))
			{
				INKFRequest req = aContext.createRequestToEndpoint(GATEKEEPER_SERVICE);
				req.addArgument("endpointId", id);
				req.setRepresentationClass(String.class);
				// A non-null result is an identifier to redirect to; null lets the request through.
				result = (String) aContext.issueRequest(req);
			}
		}
		return result;
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String type = aContext.getThisRequest().getArgumentValue("activeType");
		// Any activeType other than controlPanelWrapperPre is handled as the post phase.
		if (type.equals("controlPanelWrapperPre"))
		{
			pre(aContext);
		}
		else
		{
			post(aContext);
		}
	}
	
	public void pre(INKFRequestContext aContext) throws Exception
	{
		INKFRequestReadOnly initialRequest = (INKFRequestReadOnly) aContext.source("arg:request", INKFRequestReadOnly.class);
		//gatekeepers
		String redirect = securityCheck(aContext, initialRequest);
		if (redirect == null)
		{
			INKFRequest innerRequest = initialRequest.getIssuableClone();
			if (initialRequest.getVerb() != 32)
			{
				innerRequest.setRepresentationClass(Object.class); //bypass any constraints on content as it is now transreptable
			}

			aContext.createResponseFrom(innerRequest);
		}
		else
		{
			// The original request is handed to the redirect target by value under the argument
			// name request.
			INKFRequest redirectReq = aContext.createRequest(redirect);
			redirectReq.addArgumentByValue("request", initialRequest); 
			aContext.createResponseFrom(redirectReq);
		}

	}
	

	public void post(INKFRequestContext aContext) throws Exception
	{
		INKFResponseReadOnly respIn = aContext.sourceForResponse("arg:response");
		// Responses without the WrappedControlPanel header are passed through unchanged by the
		// else branch.
		if (respIn.hasHeader(HEADER_CP))
		{
			//1 extract what we need from the response
			String setTitle = null;
			if (respIn.getHeader(HEADER_CP) instanceof String)
			{
				setTitle = (String) respIn.getHeader(HEADER_CP);
			}
			
			//2 what is our path?
			INKFRequestReadOnly reqIn = (INKFRequestReadOnly) aContext.source("arg:request", INKFRequestReadOnly.class);
			String path = reqIn.getIdentifier();
			// Drops everything up to and including the first colon, e.g. res:/tools/x becomes
			// /tools/x; with no colon indexOf gives -1 and the whole identifier is kept.
			path = path.substring(path.indexOf(":") + 1);

			//3 now make requests to get the panel config
			//config.getPanels() - tabs, config.getIconForPath() - heading
			IRequestScopeLevel configScope = aContext.getKernelContext().getRequestScope();
			configScope = configScope.getParent().getParent().getParent().getParent(); //jump  to kernel scope
			INKFRequest configReq = aContext.createRequest("active:controlPanelConfig");
			configReq.setRepresentationClass(ControlPanelConfig.class);
			configReq.setRequestScope(configScope);
			ControlPanelConfig config = (ControlPanelConfig) aContext.issueRequest(configReq);
			IHDSNode iconNode = config.getIconForPath(path);
			// The heading takes each of title, subtitle and icon from response headers first and
			// falls back to the config icon node.
			IHDSNode heading = buildHeaderInfo(iconNode, respIn);

			//4 get the mime
			String mime;
			// The page itself is rendered as text/html and only relabelled with this mime type on
			// the outgoing response.
			if (respIn.hasHeader(HEADER_CP_MIME) && respIn.getHeader(HEADER_CP_MIME) instanceof String)
			{
				mime = (String) respIn.getHeader(HEADER_CP_MIME);
			}
			else
			{
				mime = "text/html";
			}

			//5 get the content into a clonable form
			Object contentRep = respIn.getRepresentation();
			Document content;
			if (contentRep instanceof Document)
			{
				content = (Document) contentRep;
			}
			else
			{
				content = (Document) aContext.transrept(contentRep, Document.class);
			}
			// The cloned document is the one mutated by the extraction and button steps below, so
			// the incoming response's representation is left as it was.
			Document contentClone = XMLUtils.newDocument();
			contentClone.appendChild(contentClone.importNode(content.getDocumentElement(), true));
			content = contentClone;
			
			//6 grab any separate heading items e.g. breadcrumb or anything inserted by the gatekeeper
			Document extraHeading = extractExtraHeading(content, aContext);
			content = convertButtons(content, aContext);

			// 7 make a tab request - pass in title, panel icons
			boolean wide = respIn.hasHeader(HEADER_CP_WIDE) && Boolean.TRUE.equals(respIn.getHeader(HEADER_CP_WIDE));
			INKFRequest tabReq = aContext.createRequest("active:xslt");
			tabReq.addArgument("operator", "res:/nkse/style/xsl/styleCPTabs.xsl");
			tabReq.addArgumentByValue("operand", config.getPanels());
			if (iconNode != null)
			{
				// Selects the active tab by the icon node's panel child; with no icon node for the
				// path no panelId argument is sent.
				String panelId = (String) iconNode.getFirstValue("panel");
				tabReq.addArgumentByValue("panelId", panelId);
			}
			tabReq.addArgumentByValue("wide", wide);
			tabReq.addArgumentByValue("heading", heading);
			tabReq.setRepresentationClass(Document.class);
			INKFResponseReadOnly tabs = aContext.issueRequestForResponse(tabReq);

			//8 make the inner request - add in tabs, content, get back page
			INKFRequest req = aContext.createRequest("active:xrl2");
			req.addArgument("tolerant", "true");
			req.addArgument("template", "res:/nkse/style/template/cp-template.xml");
			// Reads the title from the view node built above, so it follows the same header
			// precedence as the heading.
			String pageTitle = "DorviTor - " + heading.getFirstValue("/*/title");
			req.addArgumentByValue("pagetitle", pageTitle);
			req.addArgumentFromResponse("tabs", tabs);
			req.addArgumentByValue("content", content);
			req.addArgumentByValue("extraHeading", extraHeading);
			req.addArgument("mimetype", "text/html");
			// The page is requested in whatever representation class this request asked for.
			req.setRepresentationClass(aContext.getThisRequest().getRepresentationClass());
			INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
			//9 get the response from page, set the mime
			INKFResponse respOut = aContext.createResponseFrom(resp);
			respOut.setMimeType(mime);
		}
		else
		{
			aContext.createResponseFrom(respIn);
		}

	}

	private IHDSNode buildHeaderInfo(IHDSNode aIconNode, INKFResponseReadOnly aRespIn) throws NKFException
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("view");

		IHDSNode headingHeader = null;
		if (aRespIn.hasHeader(HEADER_CP_HEADING)) headingHeader = (IHDSNode) aRespIn.getHeader(HEADER_CP_HEADING);

		String title = null;
		// The title header is used only when it is a String, whereas the subtitle header below is
		// cast without a type check.
		if (aRespIn.hasHeader(HEADER_CP) && aRespIn.getHeader(HEADER_CP) instanceof String)
		{
			title = (String) aRespIn.getHeader(HEADER_CP);
		}
		else if (headingHeader != null)
		{
			title = (String) headingHeader.getFirstValue("/*/title");
		}
		else if (aIconNode != null)
		{
			title = (String) aIconNode.getFirstValue("title");
		}
		if (title != null) b.addNode("title", title);

		String subtitle = null;
		if (aRespIn.hasHeader(HEADER_CP_SUBTITLE))
		{
			subtitle = (String) aRespIn.getHeader(HEADER_CP_SUBTITLE);
		}
		else if (headingHeader != null)
		{
			subtitle = (String) headingHeader.getFirstValue("/*/subtitle");
		}
		else if (aIconNode != null) subtitle = (String) aIconNode.getFirstValue("subtitle");

		if (subtitle != null) b.addNode("subtitle", subtitle);

		if (aRespIn.hasHeader(HEADER_CP_ICON))
		{
			// A header icon is added as one value, while the other two sources import every icon
			// child node.
			b.addNode("icon", aRespIn.getHeader(HEADER_CP_ICON));
		}
		else if (headingHeader != null)
		{
			for (IHDSNode iconNode : headingHeader.getNodes("/*/icon")) b.importNode(iconNode);
		}
		else if (aIconNode != null)
		{
			for (IHDSNode iconNode : aIconNode.getNodes("icon")) b.importNode(iconNode);
		}

		return b.getRoot();
	}

	/**
	 * This method takes input buttons or a tags with class "btn" and replaces them with span-wrapped button mark up
	 */
	static Document convertButtons(Document content, INKFRequestContext aContext) throws Exception
	{

		Node root = content.getDocumentElement();
		Element e = content.getDocumentElement();
		// After an input is replaced, e is pointed at the new a element so the traversal continues
		// from a node still in the tree.
		while ((e = XMLUtils.inOrderTraversalNext(e, root)) != null)
		{
			// getAttribute yields an empty string for a missing attribute, and only the exact
			// class btn matches, not btn among several classes.
			String classAtt = e.getAttribute("class");
			if (classAtt.equals("btn"))
			{
				String name = e.getNodeName().toLowerCase();
				Node text = null;
				boolean submit = false;
				String onclick = null;
				if (name.equals("input"))
				{
					if (e.getAttribute("type").equals("submit")) submit = true;
					if (e.getAttribute("onclick").length() > 0) onclick = e.getAttribute("onclick");
					text = content.createTextNode(e.getAttribute("value"));
					Element a1 = content.createElement("a");
					// The new class btn2 no longer equals btn, so a converted element is never
					// converted twice.
					a1.setAttribute("class", classAtt + "2");
					String id = e.getAttribute("id");
					if (id.length() > 0) a1.setAttribute("id", id);
					e.getParentNode().replaceChild(a1, e);
					e = a1;
				}
				else if (name.equals("a"))
				{
					// For an a element the class is changed even when it has no child; text is then
					// null and no markup is added.
					text = e.getFirstChild();
					e.setAttribute("class", classAtt + "2");
				}

				// The resulting markup is the element's existing children, then an i holding a
				// space, then a span holding an i, a span and the button text; for an a element
				// its first child is moved into that span.
				if (text != null)
				{
					System.out.println("crazy button stuff in WrapperAccessor");
					Element i1 = content.createElement("i");
					i1.appendChild(content.createTextNode(" "));
					Element i2 = content.createElement("i");
					i2.appendChild(content.createTextNode(" "));
					Element s1 = content.createElement("span");
					Element s2 = content.createElement("span");
					s2.appendChild(content.createTextNode(" "));
					e.appendChild(s1);
					s1.appendChild(i1);
					s1.appendChild(s2);
					s1.appendChild(text);
					e.insertBefore(i2, s1);
					// An onclick copied from the input is set after submitForm(this) and so
					// overrides it.
					if (submit) e.setAttribute("onclick", "submitForm(this)");
					if (onclick != null) e.setAttribute("onclick", onclick);
				}

			}

		}
		return content;
	}

	static Document extractExtraHeading(Document aDoc, INKFRequestContext aContext) throws Exception
	{
		Document result = null;
		Node root = aDoc.getDocumentElement();
		Element e = aDoc.getDocumentElement();
		while ((e = XMLUtils.inOrderTraversalNext(e, root)) != null)
		{
			String classAtt = e.getAttribute("class");
			// contains matches the marker anywhere in the class value, so it works alongside other
			// classes.
			if (classAtt.contains("cpWrapperHeader"))
			{
				if (result == null)
				{
					result = XMLUtils.newDocument();
					result.appendChild(result.createElement("div"));
				}
				// The whole subtree is copied into the result and then removed from the content; the
				// traversal goes on from its parent.
				result.getDocumentElement().appendChild(result.importNode(e, true));
				Node parent = e.getParentNode();
				parent.removeChild(e);
				e = (Element) parent;
			}
		}

		if (result == null)
		{
			// The shared static document is returned, so callers receive the same instance on
			// every call without header elements.
			result = sEmptyHeading;
		}
		return result;
	}

	public void spaceChanged()
	{
		// Forces the next securityCheck to probe again, so a gatekeeper added or removed later is
		// noticed.
		mGateKeeperStatus = null;

	}

}
