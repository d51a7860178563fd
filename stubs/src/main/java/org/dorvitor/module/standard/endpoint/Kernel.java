// Stand-in for the DorviTor server's kernel, with a start: one flat space of endpoints by
// identifier, also their endpoint id, serving res:/ from the classpath, active:xslt and active:xrl2.
package org.dorvitor.module.standard.endpoint;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.container.ISpaceListener;
import org.dorvitor.cp.ControlPanelConfig;
import org.dorvitor.cp.WrapperAccessor;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.request.IRequestScopeLevel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// The kernel is its own kernel context and top request scope.
public class Kernel implements IRequestScopeLevel
{
	private final List<ISpaceListener> mListeners = new ArrayList<>();
	private final Map<String, StandardAccessorImpl> mEndpoints = new HashMap<>();
	private final StandardAccessorImpl mWrapper = new WrapperAccessor();

	public Kernel(String aConfig) throws Exception
	{
		register("active:controlPanelWrapperPre", mWrapper);
		register("active:controlPanelWrapperPost", mWrapper);
		mWrapper.postCommission(new Context(null));
		register("active:controlPanelConfig", answer(new ControlPanelConfig((IHDSNode) convert(aConfig, IHDSNode.class))));
	}

	// CONFIG IDENTIFIER CONTENT [NAME=VALUE...], -Dgatekeeper=ID: prints the mime and the page.
	public static void main(String[] aArgs) throws Exception
	{
		Kernel kernel = new Kernel(Files.readString(Path.of(aArgs[0])));
		kernel.register(aArgs[1], answer(Files.readString(Path.of(aArgs[2])), Arrays.copyOfRange(aArgs, 3, aArgs.length)));
		if (System.getProperty("gatekeeper") != null) kernel.registerGatekeeper(System.getProperty("gatekeeper"));
		INKFResponseReadOnly page = kernel.overlay(aArgs[1]);
		System.out.println(page.getMimeType());
		System.out.println(page.getRepresentation());
	}

	// Answers aValue with headers NAME=VALUE: true is Boolean.TRUE, a value starting with < a tree.
	public static StandardAccessorImpl answer(Object aValue, String... aHeaders)
	{
		return new StandardAccessorImpl()
		{
			public void onSource(INKFRequestContext aContext) throws Exception
			{
				INKFResponse response = aContext.createResponseFrom(aValue);
				for (String header : aHeaders)
				{
					int i = header.indexOf('=');
					String value = header.substring(i + 1);
					response.setHeader(header.substring(0, i), value.equals("true") ? Boolean.TRUE : value.startsWith("<") ? convert(value, IHDSNode.class) : value);
				}
			}
		};
	}

	// A gatekeeper sending every request to aTarget, a page naming that request.
	public void registerGatekeeper(String aTarget)
	{
		register("cp:gatekeeper", answer(aTarget));
		register(aTarget, new StandardAccessorImpl()
		{
			public void onSource(INKFRequestContext aContext) throws Exception
			{
				Object request = aContext.source("arg:request", INKFRequestReadOnly.class);
				aContext.createResponseFrom("<p>Sign in to reach " + ((INKFRequestReadOnly) request).getIdentifier() + "</p>").setMimeType("text/html");
			}
		});
	}

	public void register(String aId, StandardAccessorImpl aEndpoint)
	{
		mEndpoints.put(aId, aEndpoint);
		for (ISpaceListener listener : mListeners) listener.spaceChanged();
	}

	// Issues aIdentifier as the server's control panel overlay does: through pre, then post.
	public INKFResponseReadOnly overlay(String aIdentifier) throws NKFException
	{
		Context context = new Context(null);
		Request request = new Request(aIdentifier);
		Request pre = new Request("active:controlPanelWrapperPre");
		pre.addArgumentByValue("request", request);
		Request post = new Request("active:controlPanelWrapperPost");
		post.addArgumentByValue("request", request);
		post.addArgumentFromResponse("response", context.issueRequestForResponse(pre));
		post.setRepresentationClass(String.class);
		return context.issueRequestForResponse(post);
	}

	public Kernel getKernel()
	{
		return this;
	}

	public IRequestScopeLevel getRequestScope()
	{
		return this;
	}

	public IRequestScopeLevel getParent()
	{
		return this;
	}

	public void addSpaceListener(ISpaceListener aListener)
	{
		mListeners.add(aListener);
	}

	public void removeSpaceListener(ISpaceListener aListener)
	{
		mListeners.remove(aListener);
	}

	// Between String, Document and IHDSNode; a value that already is aClass, or null, stays.
	static Object convert(Object aRep, Class aClass) throws NKFException
	{
		try
		{
			if (aRep == null || aClass.isInstance(aRep)) return aRep;
			if (aRep instanceof String)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				aRep = factory.newDocumentBuilder().parse(new InputSource(new StringReader((String) aRep)));
			}
			if (aRep instanceof IHDSNode)
			{
				Document doc = XMLUtils.newDocument();
				toDocument(doc, doc, (IHDSNode) aRep);
				aRep = doc;
			}
			if (aClass == String.class)
			{
				StringWriter out = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Node) aRep), new StreamResult(out));
				return out.toString();
			}
			if (aClass == IHDSNode.class)
			{
				HDSBuilder builder = new HDSBuilder();
				toHDS(builder, (Node) aRep);
				return builder.getRoot();
			}
			return aClass.cast(aRep);
		}
		catch (Exception e)
		{
			throw new NKFException(e);
		}
	}

	private static void toDocument(Document aDoc, Node aParent, IHDSNode aNode)
	{
		for (IHDSNode child : aNode.getNodes("*"))
		{
			Element element = aDoc.createElement(child.getName());
			Object value = child.getFirstValue("");
			if (value != null) element.setTextContent(value.toString());
			aParent.appendChild(element);
			toDocument(aDoc, element, child);
		}
	}

	// An element with child elements becomes a node holding them, any other its text as value.
	private static void toHDS(HDSBuilder aBuilder, Node aParent)
	{
		for (Node node = aParent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (!(node instanceof Element)) continue;
			if (((Element) node).getElementsByTagName("*").getLength() == 0) aBuilder.addNode(node.getNodeName(), node.getTextContent());
			else
			{
				aBuilder.pushNode(node.getNodeName());
				toHDS(aBuilder, node);
				aBuilder.popNode();
			}
		}
	}

	private class Context implements INKFRequestContext
	{
		private final Request mRequest;
		private Response mResponse;

		Context(Request aRequest)
		{
			mRequest = aRequest;
		}

		public INKFRequestReadOnly getThisRequest()
		{
			return mRequest;
		}

		public Kernel getKernelContext()
		{
			return Kernel.this;
		}

		public Object source(String aIdentifier, Class aClass) throws NKFException
		{
			return transrept(sourceForResponse(aIdentifier).getRepresentation(), aClass);
		}

		// arg:NAME is this request's argument NAME.
		public Response sourceForResponse(String aIdentifier) throws NKFException
		{
			if (aIdentifier.startsWith("arg:"))
			{
				Object arg = mRequest.mArgs.get(aIdentifier.substring(4));
				if (arg == null) throw new NKFException("No argument " + aIdentifier);
				if (arg instanceof Response) return (Response) arg;
				aIdentifier = (String) arg;
			}
			return issueRequestForResponse(createRequest(aIdentifier));
		}

		// Meta requests (verb 32) are answered by resolution alone.
		public Object meta(String aIdentifier) throws NKFException
		{
			if (!mEndpoints.containsKey(aIdentifier)) throw new NKFException("Nothing resolves " + aIdentifier);
			return mEndpoints.get(aIdentifier);
		}

		public INKFRequest createRequest(String aIdentifier)
		{
			return new Request(aIdentifier);
		}

		public INKFRequest createRequestToEndpoint(String aEndpointId)
		{
			return new Request(aEndpointId);
		}

		public Object issueRequest(INKFRequest aRequest) throws NKFException
		{
			return issueRequestForResponse(aRequest).getRepresentation();
		}

		public Response issueRequestForResponse(INKFRequest aRequest) throws NKFException
		{
			Request request = (Request) aRequest;
			Context context = new Context(request);
			String id = request.mIdentifier;
			try
			{
				if (mEndpoints.containsKey(id)) mEndpoints.get(id).onSource(context);
				else if (id.equals("active:xslt")) context.xslt();
				else if (id.equals("active:xrl2")) context.xrl2();
				else if (id.startsWith("res:/")) context.createResponseFrom(convert(new String(getClass().getResourceAsStream(id.substring(4)).readAllBytes()), Document.class));
				else throw new NKFException("Nothing resolves " + id);
			}
			catch (Exception e)
			{
				throw e instanceof NKFException ? (NKFException) e : new NKFException(e);
			}
			context.mResponse.mRepresentation = transrept(context.mResponse.mRepresentation, request.mClass);
			return context.mResponse;
		}

		public INKFResponse createResponseFrom(Object aValue) throws NKFException
		{
			mResponse = new Response(aValue instanceof INKFRequest ? issueRequestForResponse((INKFRequest) aValue) : aValue);
			return mResponse;
		}

		public Object transrept(Object aRepresentation, Class aClass) throws NKFException
		{
			return convert(aRepresentation, aClass);
		}

		// operator applied to operand; every other argument is a parameter, trees as documents.
		private void xslt() throws Exception
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new DOMSource((Node) source("arg:operator", Document.class)));
			for (String name : mRequest.mArgs.keySet())
			{
				Object value = source("arg:" + name, Object.class);
				if (!name.startsWith("oper")) transformer.setParameter(name, value instanceof IHDSNode ? transrept(value, Document.class) : value);
			}
			DOMResult result = new DOMResult();
			transformer.transform(new DOMSource((Node) source("arg:operand", Document.class)), result);
			createResponseFrom(result.getNode());
		}

		// Each xrl:include is replaced by the value of its href, or dropped if it has none (tolerant).
		private void xrl2() throws Exception
		{
			Document page = (Document) source("arg:template", Document.class);
			NodeList includes = page.getElementsByTagName("xrl:include");
			while (includes.getLength() > 0)
			{
				Node include = includes.item(0);
				Object value;
				try
				{
					value = source(((Element) include).getAttribute("href"), Object.class);
				}
				catch (NKFException e)
				{
					value = null;
				}
				if (value == null) include.getParentNode().removeChild(include);
				else include.getParentNode().replaceChild(value instanceof Document ? page.importNode(((Document) value).getDocumentElement(), true) : page.createTextNode(value.toString()), include);
			}
			createResponseFrom(page).setMimeType(mRequest.getArgumentValue("mimetype"));
		}
	}

	private static class Request implements INKFRequest
	{
		private final String mIdentifier;
		// By reference an identifier, by value a Response holding the value.
		private final Map<String, Object> mArgs = new HashMap<>();
		private Class mClass = Object.class;

		Request(String aIdentifier)
		{
			mIdentifier = aIdentifier;
		}

		public String getIdentifier()
		{
			return mIdentifier;
		}

		public String getResolvedElementId()
		{
			return mIdentifier;
		}

		// activeType is NAME of active:NAME; else the identifier an argument refers to.
		public String getArgumentValue(String aName)
		{
			if (aName.equals("activeType")) return mIdentifier.substring(mIdentifier.indexOf(':') + 1);
			return mArgs.get(aName) instanceof String ? (String) mArgs.get(aName) : null;
		}

		public INKFRequest getIssuableClone()
		{
			Request clone = new Request(mIdentifier);
			clone.mArgs.putAll(mArgs);
			clone.mClass = mClass;
			return clone;
		}

		public int getVerb()
		{
			return 1;
		}

		public Class getRepresentationClass()
		{
			return mClass;
		}

		public void addArgument(String aName, String aIdentifier)
		{
			mArgs.put(aName, aIdentifier);
		}

		public void addArgumentByValue(String aName, Object aValue)
		{
			mArgs.put(aName, new Response(aValue));
		}

		public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse)
		{
			mArgs.put(aName, aResponse);
		}

		public void setRepresentationClass(Class aClass)
		{
			mClass = aClass;
		}

		// One flat space: every scope reaches the same endpoints.
		public void setRequestScope(IRequestScopeLevel aScope)
		{
		}
	}

	private static class Response implements INKFResponse
	{
		private Object mRepresentation;
		private String mMimeType;
		private final Map<String, Object> mHeaders = new HashMap<>();

		Response(Object aValue)
		{
			mRepresentation = aValue;
			if (aValue instanceof Response)
			{
				Response response = (Response) aValue;
				mRepresentation = response.mRepresentation;
				mMimeType = response.mMimeType;
				mHeaders.putAll(response.mHeaders);
			}
		}

		public boolean hasHeader(String aName)
		{
			return mHeaders.containsKey(aName);
		}

		public Object getHeader(String aName)
		{
			return mHeaders.get(aName);
		}

		public Object getRepresentation()
		{
			return mRepresentation;
		}

		public String getMimeType()
		{
			return mMimeType;
		}

		public void setMimeType(String aMimeType)
		{
			mMimeType = aMimeType;
		}

		public void setHeader(String aName, Object aValue)
		{
			mHeaders.put(aName, aValue);
		}
	}
}
