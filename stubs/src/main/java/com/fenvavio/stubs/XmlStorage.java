// Implementation behind the stand-in for CDT's ICStorageElement: an element of the .cproject DOM.
package com.fenvavio.stubs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XmlStorage implements ICStorageElement {
	private final XmlDescription desc;
	private final Element element;

	XmlStorage(XmlDescription desc, Element element) {
		this.desc = desc;
		this.element = element;
	}

	/** @return the child elements of parent with this tag name, all of them when name is null */
	static List<Element> elements(Node parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && (name == null || name.equals(e.getTagName()))) {
				list.add(e);
			}
		}
		return list;
	}

	private ICStorageElement[] wrap(List<Element> list) {
		return list.stream().map(e -> new XmlStorage(desc, e)).toArray(ICStorageElement[]::new);
	}

	@Override
	public String getName() {
		return element.getTagName();
	}

	@Override
	public String getValue() {
		StringBuilder sb = null;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Text t) {
				sb = (sb == null ? new StringBuilder() : sb).append(t.getData());
			}
		}
		return sb == null ? null : sb.toString();
	}

	@Override
	public void setValue(String value) {
		desc.checkWrite();
		for (Node n = element.getFirstChild(), next; n != null; n = next) {
			next = n.getNextSibling();
			if (n instanceof Text) {
				element.removeChild(n);
			}
		}
		if (value != null) {
			element.appendChild(element.getOwnerDocument().createTextNode(value));
		}
	}

	@Override
	public ICStorageElement[] getChildren() {
		return wrap(elements(element, null));
	}

	@Override
	public ICStorageElement[] getChildrenByName(String name) {
		return wrap(elements(element, name));
	}

	@Override
	public ICStorageElement createChild(String name) {
		desc.checkWrite();
		return new XmlStorage(desc, (Element) element.appendChild(element.getOwnerDocument().createElement(name)));
	}

	@Override
	public void removeChild(ICStorageElement child) {
		desc.checkWrite();
		element.removeChild(((XmlStorage) child).element);
	}
}
