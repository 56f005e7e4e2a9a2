/*
 * Loads an XML file into a DOM Document and answers simple lookups on it: tags by name, a tag that
 * must be unique, attributes, the nearest ancestor with a given name and the id attribute. The
 * lookups that take no node read the Document held in the field, so it must be loaded first,
 * either by the path constructor or by setDocument. The lookups that take a node only walk the
 * node they are given. Every lookup returns null rather than throwing when its input is null,
 * empty or not found.
 */
package com.telsaria.tools.eclipse.common;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Wrapper on w3c.dom.Document, allowing to work with XML easier.
 */
public final class XmlHelper {
	/**
	 * Null until a file is parsed or a Document is set; while it is null, every document-wide
	 * lookup returns null.
	 */
	private Document document;

	public XmlHelper(String path) throws ParserConfigurationException, SAXException, IOException {
		// An empty path leaves the field null instead of throwing.
		document = getDocument(path);
	}

	public XmlHelper() {
		document = null;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public static Document getDocument(String path)
			throws ParserConfigurationException, SAXException, IOException {
		// A null or empty path gives a null document rather than a parse error.
		if (StringUtils.isEmpty(path))
			return null;
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		// do not resolve external entities or DTDs
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builderFactory.setXIncludeAware(false);
		builderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
		// Parse failures reach the caller as SAXException or IOException.
		return documentBuilder.parse(new File(path));
	}

	/**
	 * Returns nodes with a proper name.
	 * 
	 * @param name
	 *            - node name
	 * @return NodeList object
	 */
	public NodeList getElementsByName(String name) {
		if (document == null || StringUtils.isEmpty(name)) {
			return null;
		}

		// Matches elements at any depth in document order, including the root element when its
		// name matches.
		return document.getElementsByTagName(name);
	}

	/**
	 * Returns a single node with a proper name.
	 * 
	 * @param name
	 *            - node name
	 * @return Node object
	 */
	public Node getNodeByName(String name) {
		if (document == null || StringUtils.isEmpty(name)) {
			return null;
		}

		NodeList nodes = document.getElementsByTagName(name);
		// Any count other than one yields null, so two window tags give null just as none do; only
		// a unique tag is returned.
		if (nodes == null || nodes.getLength() != 1) {
			return null;
		}

		return nodes.item(0);
	}

	/**
	 * Returns a single node with a proper name.
	 * 
	 * @param name
	 *            - node name
	 * @return Node object
	 */
	public Node getNodeByName(Element element, String name) {
		if (element == null || StringUtils.isEmpty(name)) {
			return null;
		}

		// Searches only the descendants of the given element, never the element itself.
		NodeList nodes = element.getElementsByTagName(name);
		if (nodes == null || nodes.getLength() != 1) {
			return null;
		}

		return nodes.item(0);
	}

	/**
	 * Returns an attribute by name.
	 */
	public Node getAttributeByName(Node node, String name) {
		if (node == null || StringUtils.isEmpty(name))
			return null;

		NamedNodeMap attributes = node.getAttributes();
		// DOM gives null attributes for nodes that are not elements, such as text nodes.
		if (attributes == null)
			return null;

		return attributes.getNamedItem(name);
	}

	/**
	 * Returns an attribute value by name.
	 */
	public String getAttributeValueByName(Node node, String name) {
		Node attr = getAttributeByName(node, name);
		if (attr != null)
			return attr.getNodeValue();
		return null;
	}

	/**
	 * Returns the nearest parent with the given name.
	 */
	public Node findParentByName(Node node, String parentName) {
		if (node == null || StringUtils.isEmpty(parentName))
			return null;

		Node parent = node;
		while (true) {
			// The walk starts at the parent, so the node itself is never returned even when its
			// name matches. It ends with null after the document node, whose parent is null.
			parent = parent.getParentNode();
			if (parent == null)
				return null;

			if (parentName.equals(parent.getNodeName()))
				return parent;
		}
	}

	/**
	 * Returns value of the "id" attribute.
	 */
	public String getNodeIdValue(Node node) {
		if (node == null)
			return null;

		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null)
			return null;

		Node attr = attributes.getNamedItem("id");
		if (attr == null)
			return null;

		return attr.getNodeValue();
	}

	/**
	 * Returns window 'class' attribute.
	 */
	public String getControllerClassValue() {
		// Gives null when the document has no window element or more than one, because
		// getAttributeValueByName then receives null; a missing class attribute also gives null.
		Node windowTag = getNodeByName("window");
		return getAttributeValueByName(windowTag, "class");
	}
}
