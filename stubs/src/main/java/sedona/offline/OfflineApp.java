// Stand-in for the Sedona library's sedona.offline.OfflineApp: an app held in
// memory, read from and written to the app files of the stand-in:
//   .sax  <sedonaApp><schema><kit name checksum/>...</schema>
//         <app><prop name val/>...<comp name id type><prop .../>...<comp ...>...</comp></comp></app>
//         <links><link from="/path.slot" to="/path.slot"/>...</links></sedonaApp>
//   .sab  big-endian: "sapp", i4 version 2, u1 kit count, per kit its NUL-ended
//         name and i4 checksum, then i4 length and the app's .sax text (UTF-8).
// Only config properties are stored; kits are looked up through ManifestDb/KitDb.
package sedona.offline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import sedona.Component;
import sedona.Kit;
import sedona.KitPart;
import sedona.Link;
import sedona.Schema;
import sedona.Slot;
import sedona.Type;
import sedona.Value;
import sedona.kit.KitDb;
import sedona.kit.KitFile;
import sedona.manifest.KitManifest;
import sedona.manifest.ManifestDb;
import sedona.util.Version;
import sedona.xml.XParser;
import sedona.xml.XWriter;

public class OfflineApp extends OfflineComponent
{
  public static final int SAB_MAGIC = 0x73617070;   // "sapp"
  public static final int SAB_VERSION = 2;

  // an empty sys::App (id 0) of that schema
  public OfflineApp(Schema schema) throws Exception
  {
    super(null, appType(schema), 0, "app");
    this.app = this;
    this.schema = schema;
    comps.put(0, this);
  }

  private static Type appType(Schema schema) throws Exception
  {
    Type t = schema.type("sys::App");
    if (t == null) throw new Exception("Schema has no sys::App");
    return t;
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  // the component of that id, or null
  public OfflineComponent lookup(int id) { return comps.get(id); }

  // adds a new component under parent; id -1 takes the next free id
  public OfflineComponent add(OfflineComponent parent, Type type, String name, int id)
  {
    if (id < 0 || comps.containsKey(id)) id = nextId();
    OfflineComponent c = new OfflineComponent(this, type, id, name);
    comps.put(id, c);
    c.setParentId(parent.id());
    int[] kids = parent.childrenIds();
    int[] n = java.util.Arrays.copyOf(kids, kids.length + 1);
    n[kids.length] = id;
    parent.setChildrenIds(n);
    return c;
  }

  // removes a component, its subtree and their links
  public void remove(OfflineComponent c)
  {
    OfflineComponent[] kids = toOffline(c.getChildren());
    for (int i = 0; i < kids.length; ++i) remove(kids[i]);
    OfflineComponent p = c.parent();
    if (p != null)
    {
      int[] ids = p.childrenIds();
      int[] n = new int[ids.length - 1];
      for (int i = 0, j = 0; i < ids.length; ++i) if (ids[i] != c.id()) n[j++] = ids[i];
      p.setChildrenIds(n);
    }
    comps.remove(c.id());
    for (int i = links.size() - 1; i >= 0; --i)
      if (links.get(i).fromCompId == c.id() || links.get(i).toCompId == c.id()) links.remove(i);
  }

  private int nextId()
  {
    int id = 1;
    for (Integer k : comps.keySet()) if (k >= id) id = k + 1;
    return id;
  }

  private static OfflineComponent[] toOffline(Component[] cs)
  {
    OfflineComponent[] r = new OfflineComponent[cs.length];
    for (int i = 0; i < cs.length; ++i) r[i] = (OfflineComponent)cs[i];
    return r;
  }

////////////////////////////////////////////////////////////////
// Decode .sax
////////////////////////////////////////////////////////////////

  // reads a .sax; kits missing locally are replaced by the best local version of
  // the same kit, and components of kits not found at all are left out
  public static OfflineApp decodeAppXml(File file) throws Exception
  {
    Element root = XParser.parse(file);
    return decode(root, loadSchema(root, false, null), false);
  }

  // reads a .sax whose kits (name and checksum) must all be found locally
  public static OfflineApp decodeAppXmlOnLine2(File file) throws Exception
  {
    Element root = XParser.parse(file);
    return decode(root, loadSchema(root, true, null), true);
  }

  // as decodeAppXmlOnLine2, but when kits are missing locally, returns null and
  // adds to the list one Kit per missing kit: its name with the manifest of the
  // best local version of it (manifest.version), or only name and checksum
  public static OfflineApp decodeAppXmlOnLineWithResult(File file, List<Kit> incompatible) throws Exception
  {
    Element root = XParser.parse(file);
    ArrayList<Kit> missing = new ArrayList<Kit>();
    Schema schema = loadSchema(root, true, missing);
    if (!missing.isEmpty())
    {
      incompatible.addAll(missing);
      return null;
    }
    return decode(root, schema, true);
  }

  // the schema named by the <schema> element; strict: every kit must be found by
  // name and checksum (else missing kits go to the list, or an exception is thrown)
  private static Schema loadSchema(Element root, boolean strict, List<Kit> missing) throws Exception
  {
    Element schema = XParser.elem(root, "schema");
    if (schema == null) throw new Exception("Missing <schema> element");
    ArrayList<KitPart> parts = new ArrayList<KitPart>();
    StringBuilder errs = new StringBuilder();
    for (Element k : XParser.elems(schema, "kit"))
    {
      String name = k.getAttribute("name");
      String chk = XParser.get(k, "checksum", null);
      KitManifest m = null;
      if (chk != null) m = ManifestDb.load(new KitPart(name, KitManifest.parseChecksum(chk)));
      if (m == null)
      {
        KitFile best = KitDb.matchBest(name);
        KitManifest bm = best == null ? null : ManifestDb.load(new KitPart(best.name, best.checksum, best.version));
        if (strict && (chk != null || bm == null))
        {
          errs.append(errs.length() > 0 ? ", " : "").append(name).append(chk != null ? " 0x" + chk : "");
          if (missing != null)
            missing.add(new Kit(bm != null ? bm : new KitManifest(name, chk != null ? KitManifest.parseChecksum(chk) : 0, new Version(null))));
          continue;
        }
        if (bm == null)
        {
          System.out.println("WARNING: kit '" + name + "' not found");
          continue;
        }
        if (chk != null) System.out.println("WARNING: kit " + name + " 0x" + chk + " not found, using " + bm);
        m = bm;
      }
      parts.add(new KitPart(m.name, m.checksum, m.version));
    }
    if (errs.length() > 0 && missing == null) throw new Exception("Missing kits: " + errs);
    if (errs.length() > 0) return null;
    return Schema.load(parts.toArray(new KitPart[parts.size()]));
  }

  // builds the app from a <sedonaApp> element; strict: unknown types, bad values
  // and bad links are errors, else they are left out with a warning
  private static OfflineApp decode(Element root, Schema schema, boolean strict) throws Exception
  {
    OfflineApp app = new OfflineApp(schema);
    Element appElem = XParser.elem(root, "app");
    if (appElem == null) throw new Exception("Missing <app> element");
    int[] maxId = { 0 };
    scanIds(appElem, maxId);
    app.decodeProps(app, appElem, strict);
    app.decodeComps(app, appElem, strict, maxId);

    for (Element l : XParser.elems(XParser.elem(root, "links"), "link"))
    {
      String from = l.getAttribute("from"), to = l.getAttribute("to");
      int[] f = app.resolve(from), t = app.resolve(to);
      if (f == null || t == null)
      {
        String msg = "Invalid link " + from + " -> " + to;
        if (strict) throw new Exception(msg);
        System.out.println("WARNING: " + msg);
        continue;
      }
      app.links.add(new Link(f[0], f[1], t[0], t[1]));
    }
    return app;
  }

  private static void scanIds(Element parent, int[] maxId)
  {
    for (Element c : XParser.elems(parent, "comp"))
    {
      try { maxId[0] = Math.max(maxId[0], Integer.parseInt(c.getAttribute("id"))); }
      catch (NumberFormatException e) {}
      scanIds(c, maxId);
    }
  }

  private void decodeComps(OfflineComponent parent, Element parentElem, boolean strict, int[] maxId) throws Exception
  {
    for (Element e : XParser.elems(parentElem, "comp"))
    {
      String name = e.getAttribute("name");
      String qname = e.getAttribute("type");
      Type type = schema.type(qname);
      if (type == null)
      {
        String msg = "Unknown type '" + qname + "' of " + parent.path() + (parent == this ? "" : "/") + name;
        if (strict) throw new Exception(msg);
        System.out.println("WARNING: " + msg);
        continue;
      }
      int id;
      try { id = Integer.parseInt(e.getAttribute("id")); }
      catch (NumberFormatException x) { id = -1; }
      if (id <= 0 || comps.containsKey(id)) id = ++maxId[0];
      OfflineComponent c = add(parent, type, name, id);
      decodeProps(c, e, strict);
      decodeComps(c, e, strict, maxId);
    }
  }

  private void decodeProps(OfflineComponent c, Element e, boolean strict) throws Exception
  {
    for (Element p : XParser.elems(e, "prop"))
    {
      String name = p.getAttribute("name");
      Slot slot = c.slot(name);
      if (slot == null || !slot.isProp())
      {
        System.out.println("WARNING: unknown property " + c.path() + "." + name);
        continue;
      }
      try
      {
        c.set(slot, Component.parseValue(slot, p.getAttribute("val")));
      }
      catch (Exception x)
      {
        String msg = "Invalid value '" + p.getAttribute("val") + "' of " + c.path() + "." + name;
        if (strict) throw new Exception(msg);
        System.out.println("WARNING: " + msg);
      }
    }
  }

  // "/a/b.slot" to { compId, slotId }, or null
  private int[] resolve(String path)
  {
    int dot = path.lastIndexOf('.');
    if (dot < 0) return null;
    OfflineComponent c = this;
    for (String n : path.substring(0, dot).split("/"))
    {
      if (n.length() == 0) continue;
      c = c.child(n);
      if (c == null) return null;
    }
    Slot s = c.slot(path.substring(dot + 1));
    if (s == null) return null;
    return new int[] { c.id(), s.id };
  }

////////////////////////////////////////////////////////////////
// Encode .sax
////////////////////////////////////////////////////////////////

  public void encodeAppXml(File file) throws IOException
  {
    encodeAppXml(file, this, schema, links);
  }

  // writes any component tree (its root is the app) with that schema and links
  public static void encodeAppXml(File file, Component root, Schema schema, List<?> links) throws IOException
  {
    Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
    try { out.write(saxText(root, schema, links)); }
    finally { out.close(); }
  }

  // the .sax text of a component tree
  public static String saxText(Component root, Schema schema, List<?> links)
  {
    java.io.StringWriter sw = new java.io.StringWriter();
    PrintWriter out = new PrintWriter(sw);
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    out.print("<sedonaApp>\n");
    out.print("<schema>\n");
    for (int i = 0; i < schema.kits.length; ++i)
      out.print("  <kit name=\"" + esc(schema.kits[i].name) + "\" checksum=\"" + Integer.toHexString(schema.kits[i].checksum) + "\"/>\n");
    out.print("</schema>\n");
    out.print("<app>\n");
    HashMap<Integer, String> paths = new HashMap<Integer, String>();
    HashMap<Integer, Component> comps = new HashMap<Integer, Component>();
    paths.put(root.id(), "");
    comps.put(root.id(), root);
    writeProps(out, root, "  ");
    writeComps(out, root, "", "  ", paths, comps);
    out.print("</app>\n");
    out.print("<links>\n");
    if (links != null)
    {
      for (Object o : links)
      {
        Link l = (Link)o;
        String fp = paths.get(l.fromCompId), tp = paths.get(l.toCompId);
        Component fc = comps.get(l.fromCompId), tc = comps.get(l.toCompId);
        if (fp == null || tp == null) continue;
        Slot fs = fc.type.slot(l.fromSlotId), ts = tc.type.slot(l.toSlotId);
        if (fs == null || ts == null) continue;
        out.print("  <link from=\"" + esc((fp.length() == 0 ? "/" : fp) + "." + fs.name) +
                  "\" to=\"" + esc((tp.length() == 0 ? "/" : tp) + "." + ts.name) + "\"/>\n");
      }
    }
    out.print("</links>\n");
    out.print("</sedonaApp>\n");
    out.flush();
    return sw.toString();
  }

  private static void writeProps(PrintWriter out, Component c, String indent)
  {
    for (int i = 0; i < c.type.slots.length; ++i)
    {
      Slot s = c.type.slots[i];
      if (!s.isProp() || !s.facets.getb("config")) continue;
      Value v = c.get(s);
      if (v == null) continue;
      out.print(indent + "<prop name=\"" + esc(s.name) + "\" val=\"" + esc(v.toString()) + "\"/>\n");
    }
  }

  private static void writeComps(PrintWriter out, Component parent, String path, String indent,
                                 HashMap<Integer, String> paths, HashMap<Integer, Component> comps)
  {
    Component[] kids = parent.getChildren();
    if (kids == null) return;
    for (int i = 0; i < kids.length; ++i)
    {
      Component c = kids[i];
      String p = path + "/" + c.name();
      paths.put(c.id(), p);
      comps.put(c.id(), c);
      out.print(indent + "<comp name=\"" + esc(c.name()) + "\" id=\"" + c.id() + "\" type=\"" + esc(c.type.qname) + "\">\n");
      writeProps(out, c, indent + "  ");
      writeComps(out, c, p, indent + "  ", paths, comps);
      out.print(indent + "</comp>\n");
    }
  }

  private static String esc(String s) { return XWriter.escape(s, '"'); }

////////////////////////////////////////////////////////////////
// .sab
////////////////////////////////////////////////////////////////

  public void encodeAppBinary(File file) throws IOException
  {
    encodeAppBinary(file, this, schema, links);
  }

  // writes any component tree (its root is the app) as a stand-in .sab
  public static void encodeAppBinary(File file, Component root, Schema schema, List<?> links) throws IOException
  {
    byte[] sax = saxText(root, schema, links).getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    out.writeInt(SAB_MAGIC);
    out.writeInt(SAB_VERSION);
    out.writeByte(schema.kits.length);
    for (int i = 0; i < schema.kits.length; ++i)
    {
      out.write(schema.kits[i].name.getBytes(StandardCharsets.US_ASCII));
      out.writeByte(0);
      out.writeInt(schema.kits[i].checksum);
    }
    out.writeInt(sax.length);
    out.write(sax);
    out.flush();
    FileOutputStream fout = new FileOutputStream(file);
    try { fout.write(buf.toByteArray()); }
    finally { fout.close(); }
  }

  // reads a stand-in .sab; every kit of its header must be found locally
  public static OfflineApp decodeAppBinary(File file) throws Exception
  {
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    try
    {
      KitPart[] parts = readHeader(in, file);
      byte[] sax = new byte[in.readInt()];
      in.readFully(sax);
      Schema schema = Schema.load(parts);
      return decode(XParser.parse(new ByteArrayInputStream(sax)), schema, true);
    }
    finally { in.close(); }
  }

  private static KitPart[] readHeader(DataInputStream in, File file) throws IOException
  {
    if (in.readInt() != SAB_MAGIC) throw new IOException("Not an app.sab file: " + file);
    if (in.readInt() != SAB_VERSION) throw new IOException("Unsupported app.sab version: " + file);
    KitPart[] parts = new KitPart[in.readUnsignedByte()];
    for (int i = 0; i < parts.length; ++i)
    {
      StringBuilder name = new StringBuilder();
      for (int b; (b = in.readUnsignedByte()) != 0; ) name.append((char)b);
      parts[i] = new KitPart(name.toString(), in.readInt());
    }
    return parts;
  }

  public final Schema schema;
  public final ArrayList<Link> links = new ArrayList<Link>();
  private final HashMap<Integer, OfflineComponent> comps = new HashMap<Integer, OfflineComponent>();
}
