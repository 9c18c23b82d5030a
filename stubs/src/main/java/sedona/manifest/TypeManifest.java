// Stand-in for the Sedona library's sedona.manifest.TypeManifest: one <type> of a
// kit manifest: id, name, sizeof, base qname, flags, facets and declared slots.
package sedona.manifest;

import java.util.List;

import org.w3c.dom.Element;

import sedona.Facets;
import sedona.xml.XParser;

public class TypeManifest
{
  TypeManifest(KitManifest kit, Element x)
  {
    this.kit    = kit;
    this.id     = Integer.parseInt(x.getAttribute("id"));
    this.name   = x.getAttribute("name");
    this.qname  = kit.name + "::" + name;
    this.sizeof = Integer.decode(XParser.get(x, "sizeof", "0"));
    this.base   = XParser.get(x, "base", null);
    this.flags  = XParser.get(x, "flags", "");
    this.facets = SlotManifest.parseFacets(XParser.elem(x, "facets"));

    List<Element> ss = XParser.elems(x, "slot");
    slots = new SlotManifest[ss.size()];
    for (int i = 0; i < slots.length; ++i)
      slots[i] = new SlotManifest(this, ss.get(i));
  }

  public final KitManifest kit;
  public final int id;
  public final String name;
  public final String qname;
  public final int sizeof;
  public final String base;       // qname of the base type, or null
  public final String flags;      // 'a' abstract
  public final Facets facets;
  public final SlotManifest[] slots;   // declared slots only
}
