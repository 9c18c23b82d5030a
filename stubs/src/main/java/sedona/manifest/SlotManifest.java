// Stand-in for the Sedona library's sedona.manifest.SlotManifest: one <slot> of a
// type manifest: id, name, type, flags (a action, c config, s asStr), default, facets.
package sedona.manifest;

import org.w3c.dom.Element;

import sedona.Bool;
import sedona.Facets;
import sedona.Value;
import sedona.xml.XParser;

public class SlotManifest
{
  SlotManifest(TypeManifest parent, Element x)
  {
    this.parent = parent;
    this.id     = Integer.parseInt(x.getAttribute("id"));
    this.name   = x.getAttribute("name");
    this.type   = x.getAttribute("type");
    this.flags  = XParser.get(x, "flags", "");
    this.def    = XParser.get(x, "default", null);
    this.facets = parseFacets(XParser.elem(x, "facets"));
    if (flags.indexOf('c') >= 0 && facets.get("config") == null) facets.set("config", Bool.TRUE);
    if (flags.indexOf('s') >= 0 && facets.get("asStr") == null) facets.set("asStr", Bool.TRUE);
  }

  // <facets><bool name='config' val='true'/><int name='min' val='0'/>...</facets>
  static Facets parseFacets(Element x)
  {
    Facets f = new Facets();
    for (Element e : XParser.elems(x, null))
    {
      int id = sedona.Type.predefinedId(e.getNodeName().equals("str") ? "Str" : e.getNodeName());
      if (id < 1) throw new IllegalArgumentException("Unknown facet type: " + e.getNodeName());
      f.set(e.getAttribute("name"), Value.defaultForType(id).decodeString(e.getAttribute("val")));
    }
    return f;
  }

  public final TypeManifest parent;
  public final int id;
  public final String name;
  public final String type;    // "int", "float", ... or "sys::Buf"
  public final String flags;
  public final String def;     // default in text form, or null
  public final Facets facets;
}
