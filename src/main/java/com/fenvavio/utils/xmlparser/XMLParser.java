package com.fenvavio.utils.xmlparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a tree of elements made by a factory.
 * XIncludes are resolved, external DTDs are not read. Unsupported elements are
 * left out, their content goes to the enclosing element.
 */
public class XMLParser {
	/**
	 * Prefix of the Xerces feature names set below.
	 */
	private static final String XERCES = "http://apache.org/xml/features/"; //$NON-NLS-1$

	public XMLParser() {
	}

	/** @return the root elements; a read or parse error is thrown as a RuntimeException */
	protected Object[] parseXML(URL url, IXMLElementFactory factory) {
		try (InputStream in = url.openStream()) {
			return parseXML(in, url.toExternalForm(), factory);
		}
		catch (IOException e) {
			throw new RuntimeException(url + ": " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * @param name system id of the stream; an absolute URI is the base of relative includes
	 * @return the root elements; a parse error is thrown as a RuntimeException
	 */
	protected Object[] parseXML(InputStream stream, String name, IXMLElementFactory factory) {
		List<Object> roots = new ArrayList<>();
		try {
			SAXParserFactory spf = SAXParserFactory.newDefaultInstance();
			spf.setNamespaceAware(true);
			spf.setXIncludeAware(true);
			// External DTDs are never fetched, so parsing needs no DTD file.
			spf.setFeature(XERCES + "nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			// Without these two features, included elements would get xml:base and xml:lang
			// attributes, which would reach the factory like any other attribute.
			spf.setFeature(XERCES + "xinclude/fixup-base-uris", false); //$NON-NLS-1$
			spf.setFeature(XERCES + "xinclude/fixup-language", false); //$NON-NLS-1$
			InputSource source = new InputSource(factory.filterStream(stream));
			// Only a scheme of two or more characters before ':' counts as a URI: "file:/a/b.xml"
			// becomes the system id, but "C:\a.xml" does not.
			if (name != null && name.matches("[a-zA-Z][\\w+.-]+:.*")) { //$NON-NLS-1$
				source.setSystemId(name);
			}
			spf.newSAXParser().parse(source, new Handler(factory, roots));
		}
		catch (Exception e) {
			throw new RuntimeException(name + ": " + e.getMessage(), e); //$NON-NLS-1$
		}
		Object[] result = roots.toArray();
		// The factory gets the roots only after a successful parse.
		factory.setRoot(result);
		return result;
	}

	/**
	 * One per open element. element is null for an unsupported or skipped element; skip drops the
	 * element and everything inside it.
	 */
	private static class Frame {
		IXMLElement element;
		boolean skip;
		final StringBuilder text = new StringBuilder();
	}

	private static class Handler extends DefaultHandler {
		private final IXMLElementFactory factory;
		private final List<Object> roots;
		private final Deque<Frame> stack = new ArrayDeque<>();

		Handler(IXMLElementFactory factory, List<Object> roots) {
			this.factory = factory;
			this.roots = roots;
		}

		/**
		 * Nearest enclosing created element; frames without one are passed over, so children of an
		 * unsupported element attach to its ancestor.
		 */
		private IXMLElement parent() {
			for (Frame f : stack) {
				if (f.element != null) {
					return f.element;
				}
			}
			return null;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			Frame frame = new Frame();
			// Every descendant of a skipped element is skipped too, without asking the factory.
			if (!stack.isEmpty() && stack.peek().skip) {
				frame.skip = true;
			}
			else {
				String name = factory.mapElementName(qName);
				if (factory.ignoreElement(name, attributes)) {
					frame.skip = true;
				}
				else if (factory.elementSupported(name)) {
					frame.element = factory.newElement(name);
					for (int i = 0; i < attributes.getLength(); i++) {
						// The new frame is not pushed yet, so parent() here is the enclosing
						// element.
						if (!factory.expandAttribute(attributes.getQName(i), frame.element, parent())) {
							frame.element.setProperty(attributes.getQName(i), attributes.getValue(i));
						}
					}
				}
				else {
					// An unsupported element that is not skipped keeps its content, which goes to
					// the enclosing element.
					frame.skip = factory.ignoreUnsupported(name);
				}
			}
			stack.push(frame);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			Frame frame = stack.peek();
			if (frame != null && !frame.skip) {
				// Text goes to the nearest frame that holds an element, so the text of unsupported
				// elements joins the enclosing element's text.
				for (Frame f : stack) {
					if (f.element != null) {
						f.text.append(ch, start, length);
						break;
					}
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			Frame frame = stack.pop();
			if (frame.element != null) {
				String text = frame.text.toString().trim();
				if (!text.isEmpty()) {
					frame.element.setProperty(AbstractXMLElement.CHARACTERS, text);
				}
				// The frame is already popped, so parent() below is the enclosing element. A null
				// from postProcess drops the element with its subtree.
				IXMLElement element = factory.postProcess(frame.element);
				IXMLElement parent = parent();
				if (element == null) {
					return;
				}
				if (parent != null) {
					parent.addChild(element);
				}
				else {
					roots.add(element);
				}
			}
		}
	}
}
