// Stand-in for the Sedona library's sedona.platform.PlatformManifest: a platform's
// platformManifest.xml: id, code layout (endian, blockSize, refSize, armDouble,
// debug, test) and the kits it has natives for.
package sedona.platform;

import java.util.List;

import org.w3c.dom.Element;

import sedona.Depend;
import sedona.xml.XParser;

public class PlatformManifest
{
  public PlatformManifest(Element x)
  {
    id        = XParser.get(x, "platformId", null);
    endian    = XParser.get(x, "endian", "little");
    blockSize = Integer.parseInt(XParser.get(x, "blockSize", "4"));
    refSize   = Integer.parseInt(XParser.get(x, "refSize", "4"));
    armDouble = XParser.get(x, "armDouble", "false").equals("true");
    debug     = XParser.get(x, "debug", "false").equals("true");
    test      = XParser.get(x, "test", "false").equals("true");
    List<Element> ns = XParser.elems(XParser.elem(x, "natives"), "nativeKit");
    nativeKits = new Depend[ns.size()];
    for (int i = 0; i < nativeKits.length; ++i)
      nativeKits[i] = Depend.parse(ns.get(i).getAttribute("depend"));
  }

  public final String id;
  public final String endian;
  public final int blockSize;
  public final int refSize;
  public final boolean armDouble;
  public final boolean debug;
  public final boolean test;
  public final Depend[] nativeKits;
}
