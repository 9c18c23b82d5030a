// Stand-in for the Sedona library's sedona.manifest.KitManifest: a kit manifest
// (manifest.xml): name, checksum, version, natives flag, dependencies and types.
package sedona.manifest;

import java.util.List;

import org.w3c.dom.Element;

import sedona.Depend;
import sedona.util.Version;
import sedona.xml.XParser;

public class KitManifest
{
  // parses a <kitManifest> element
  public KitManifest(Element x)
  {
    name       = x.getAttribute("name");
    checksum   = parseChecksum(x.getAttribute("checksum"));
    version    = new Version(XParser.get(x, "version", null));
    hasNatives = XParser.get(x, "hasNatives", "false").equals("true");

    List<Element> ds = XParser.elems(XParser.elem(x, "depends"), "depend");
    depends = new Depend[ds.size()];
    for (int i = 0; i < depends.length; ++i)
      depends[i] = Depend.parse(ds.get(i).getAttribute("on"));

    List<Element> ts = XParser.elems(x, "type");
    types = new TypeManifest[ts.size()];
    for (int i = 0; i < types.length; ++i)
      types[i] = new TypeManifest(this, ts.get(i));
  }

  // a manifest known only by name, checksum and version (no types)
  public KitManifest(String name, int checksum, Version version)
  {
    this.name       = name;
    this.checksum   = checksum;
    this.version    = version;
    this.hasNatives = false;
    this.depends    = new Depend[0];
    this.types      = new TypeManifest[0];
  }

  // a hex checksum with or without 0x
  public static int parseChecksum(String s)
  {
    s = s.trim();
    if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
    return Integer.parseUnsignedInt(s, 16);
  }

  public String toString() { return name + "-" + Integer.toHexString(checksum) + "-" + version; }

  public final String name;
  public final int checksum;
  public final Version version;
  public final boolean hasNatives;
  public final Depend[] depends;
  public final TypeManifest[] types;
}
