// Stand-in for the Sedona library's XML parser (sedona.xml.XParser): reads an
// XML file into a DOM tree; used for manifests, .sax files and kits.xml.
package sedona.xml;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XParser
{
  public static Element parse(File file) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
  }

  public static Element parse(InputStream in) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
  }

  // child elements with that name (all child elements when name is null)
  public static List<Element> elems(Element parent, String name)
  {
    List<Element> list = new ArrayList<Element>();
    if (parent == null) return list;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
        list.add((Element)n);
    return list;
  }

  public static Element elem(Element parent, String name)
  {
    List<Element> list = elems(parent, name);
    return list.isEmpty() ? null : list.get(0);
  }

  // attribute value, or def when the attribute is missing
  public static String get(Element e, String name, String def)
  {
    return e.hasAttribute(name) ? e.getAttribute(name) : def;
  }
}
