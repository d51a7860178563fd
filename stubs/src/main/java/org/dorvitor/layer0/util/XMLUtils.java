// Stand-in for the DorviTor server's API.
package org.dorvitor.layer0.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtils
{
	public static Document newDocument() throws ParserConfigurationException
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	// The element after aElement in document order, never leaving aRoot; null at the end.
	public static Element inOrderTraversalNext(Element aElement, Node aRoot)
	{
		Node node = aElement;
		do
		{
			Node next = node.getFirstChild();
			while (next == null && node != aRoot)
			{
				next = node.getNextSibling();
				node = node.getParentNode();
			}
			node = next;
		}
		while (node != null && !(node instanceof Element));
		return (Element) node;
	}
}
