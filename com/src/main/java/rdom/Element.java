/*
 * Holds one node of an in-memory XML tree, with children kept in order and attributes held as
 * further Element objects in their own list. Paths built by getPath resolve back to the same node
 * through getElementByPath. A node finds its Document by walking up its parents to the first one
 * that has a document set. That lets isValid and dataChanged hand off to the document's callbacks,
 * and lets sync send each changed value that has a known device index through the document. output
 * writes the subtree as tab-indented XML text in UTF-8.
 */
package rdom;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/*
 * XML node of an rdom document. Attributes are kept as Element nodes holding
 * the attribute name and value (name/text pairs).
 *
 * Paths (getPath/getElementByPath) leave the root out and join the element
 * names with '/'; "name[n]" picks the n-th (from 0) of several children with
 * the same name, and ":attr" names an attribute, e.g. "unit_cfg[1]/chn_cfg:name"
 * or ":name" for an attribute of the root.
 */
public class Element {

	/**
	 * Default callbacks a Document can hold: every value is accepted and a change does nothing, so
	 * a subclass overrides only what it needs.
	 */
	public static class ElementFcn {
		public boolean isValid(Element e, String val) {
			return true;
		}

		public void dataChanged(Element e) {
		}
	}

	public String name = null;
	public String text = null;
	public String error = null;
	public Element parent = null;
	public LinkedList<Element> children = new LinkedList<Element>();
	public LinkedList<Element> attributes = new LinkedList<Element>();

	private Document document = null;
	private int index = -1;				// element index on the device, -1 = not known
	/**
	 * Set by dataChanged and cleared by sync once the value has been sent to the device.
	 */
	private boolean dirty = false;

	public Element() {}

	public Element(String name) {
		this.name = name;
	}

	public Element(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Element getParentElement() {
		return parent;
	}

	/**
	 * Appends at the end; the position among same-named siblings is what the [n] of a path counts
	 * over.
	 */
	public void addContent(Element e) {
		e.parent = this;
		children.add(e);
	}

	public void addContent(int index, Element e) {
		e.parent = this;
		children.add(index, e);
	}

	public void addContent(String name, String text) {
		addContent(new Element(name, text));
	}

	public boolean removeContent(Element e) {
		// List removal goes by equals, which Element does not override, so only this very object
		// is removed, and its parent link is cleared only when it was found.
		if (e == null || !children.remove(e)) {
			return false;
		}
		e.parent = null;
		return true;
	}

	// removes the first child whose text is the given text
	public boolean removeContent(String text) {
		for (Element e : children) {
			// text.equals is called first, so text must not be null; children whose text is null
			// never match.
			if (text.equals(e.text)) {
				return removeContent(e);
			}
		}
		return false;
	}

	public int indexOf(Element e) {
		return children.indexOf(e);
	}

	public Element getChild(String name) {
		for (Element e : children) {
			if (name.equals(e.name)) {
				return e;
			}
		}
		return null;
	}

	public LinkedList<Element> getChildren() {
		// Returns a copy, so a caller may add or remove children while walking the list it got.
		return new LinkedList<Element>(children);
	}

	public LinkedList<Element> getChildren(String name) {
		LinkedList<Element> list = new LinkedList<Element>();
		for (Element e : children) {
			if (name.equals(e.name)) {
				list.add(e);
			}
		}
		return list;
	}

	public Element[] getChildArray(String name) {
		LinkedList<Element> list = getChildren(name);
		return list.toArray(new Element[list.size()]);
	}

	public String getChildText(String name) {
		Element e = getChild(name);
		return (e == null) ? null : e.text;
	}

	public void setChildText(String name, String text) {
		Element e = getChild(name);
		if (e == null) {
			addContent(name, text);
		} else {
			e.text = text;
		}
	}

	public Element getAttribute(String name) {
		for (Element a : attributes) {
			if (name.equals(a.name)) {
				return a;
			}
		}
		return null;
	}

	public String getAttributeValue(String name) {
		Element a = getAttribute(name);
		return (a == null) ? null : a.text;
	}

	/**
	 * A new attribute node gets this element as parent, which getPath needs to emit ":name" for
	 * it.
	 */
	public void setAttribute(String name, String value) {
		Element a = getAttribute(name);
		if (a == null) {
			a = new Element(name, value);
			a.parent = this;
			attributes.add(a);
		} else {
			a.text = value;
		}
	}

	public void removeAttribute(String name) {
		Element a = getAttribute(name);
		if (a != null) {
			attributes.remove(a);
		}
	}

	public String getPath() {
		// The root has an empty path, so its direct children get no leading '/'.
		if (parent == null) {
			return "";
		}
		String path = parent.getPath();
		if (parent.attributes.contains(this)) {
			return path + ":" + name;
		}
		// n is the position among same-named siblings and is written only when count > 1. For
		// children a, b, a, the second a gives "a[1]" while b gives plain "b".
		int n = 0;
		int count = 0;
		for (Element e : parent.children) {
			if (name.equals(e.name)) {
				if (e == this) {
					n = count;
				}
				count++;
			}
		}
		String segment = (count > 1) ? name + "[" + n + "]" : name;
		return (path.length() == 0) ? segment : path + "/" + segment;
	}

	public Element getElementByPath(String path) {
		Element e = this;
		String attr = null;
		// Everything after the first ':' is taken as the attribute name, so ":name" alone looks up
		// an attribute of this element itself.
		int colon = path.indexOf(':');
		if (colon >= 0) {
			attr = path.substring(colon + 1);
			path = path.substring(0, colon);
		}
		for (String segment : path.split("/")) {
			// Empty segments from a leading, doubled or trailing '/' are skipped, and so is the
			// one segment of an empty path, so "" returns this element.
			if (segment.length() == 0) {
				continue;
			}
			int n = 0;
			int bracket = segment.indexOf('[');
			if (bracket >= 0) {
				// A segment without '[' means index 0, the first same-named child; a '[' without
				// ']' or a non-numeric index throws.
				n = Integer.parseInt(segment.substring(bracket + 1, segment.indexOf(']')));
				segment = segment.substring(0, bracket);
			}
			LinkedList<Element> list = e.getChildren(segment);
			// A missing child or an index past the last one gives null instead of throwing.
			if (n >= list.size()) {
				return null;
			}
			e = list.get(n);
		}
		return (attr == null) ? e : e.getAttribute(attr);
	}

	public void setDocument(Document doc) {
		document = doc;
	}

	private Document getDocument() {
		Element e = this;
		// Only the element given setDocument needs a document; its descendants reach it through
		// their parents.
		while (e.document == null && e.parent != null) {
			e = e.parent;
		}
		return e.document;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isValid(String s) {
		Document doc = getDocument();
		// Without a document or callbacks, every value passes.
		if (doc == null || doc.eFcn == null) {
			return true;
		}
		return doc.eFcn.isValid(this, s);
	}

	public void dataChanged() {
		Document doc = getDocument();
		// The element is marked even when no document is reachable, so a later sync can still send
		// it.
		dirty = true;
		if (doc != null) {
			doc.dirty = true;
			if (doc.eFcn != null) {
				doc.eFcn.dataChanged(this);
			}
		}
	}

	// sends the changed values of this element and its children to the device
	public int sync() {
		Document doc = getDocument();
		// Only changed elements with a known device index are sent. A non-zero result from
		// Document.setText, or no document, stops the walk with -1 and leaves the flag set, so the
		// next sync sends the value again.
		if (dirty && index >= 0) {
			if (doc == null || doc.setText(index, text) != 0) {
				return -1;
			}
			dirty = false;
		}
		for (Element e : children) {
			if (e.sync() != 0) {
				return -1;
			}
		}
		// Only a sync started at an element without a parent clears the document's flag, and only
		// after every child returned 0.
		if (parent == null && doc != null) {
			doc.dirty = false;
		}
		return 0;
	}

	public void output(OutputStream os, int indent) {
		StringBuilder sb = new StringBuilder();
		write(sb, indent);
		try {
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Write failures are not thrown; the message is left in error for the caller to check.
			error = e.getMessage();
		}
	}

	private void write(StringBuilder sb, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append('\t');
		}
		sb.append('<').append(name);
		for (Element a : attributes) {
			sb.append(' ').append(a.name).append("=\"").append(escape(a.text, true)).append('"');
		}
		boolean hasText = (text != null) && (text.length() != 0);
		// Elements with neither children nor text are written self-closing, attributes included,
		// e.g. <unit/>.
		if (children.size() == 0 && !hasText) {
			sb.append("/>\n");
			return;
		}
		sb.append('>');
		if (hasText) {
			sb.append(escape(text, false));
		}
		// Text and children can both appear. The closing tag is indented to match the opening tag
		// only when children have put it on its own line.
		if (children.size() != 0) {
			sb.append('\n');
			for (Element c : children) {
				c.write(sb, indent + 1);
			}
			for (int i = 0; i < indent; i++) {
				sb.append('\t');
			}
		}
		sb.append("</").append(name).append(">\n");
	}

	private static String escape(String s, boolean attr) {
		// A null value is written as an empty string. Double quotes are escaped only inside
		// attribute values, since those are the ones enclosed in double quotes.
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(attr ? "&quot;" : "\""); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
