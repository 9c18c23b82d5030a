// Stand-in for the Sedona compiler's sedonac.Main: a plain compiler for the
// stand-in file formats, writing its output next to its input:
//   x.sax    -> x.sab    (app; every kit of the app's schema must be in the Sedona home)
//   x.sab    -> x.sax    (app; the kits of the .sab header must be in the Sedona home)
//   x.xml    -> x.scode  (<sedonaCode> with <depend on=.../> entries, kits taken from <home>/kits)
// The Sedona home is the system property sedona.home at the time of the call.
// Messages go to System.out; a non-zero result means failure.
//
// kits.scode layout (endian of <sedonaCode>, little by default; block = blockSize bytes):
//    0 i4 magic 0x5ED0BA07   4 u1 1, u1 5 (version)   6 u1 blockSize   7 u1 refSize
//    8 u4 image size   12 u4 data size   16 u2 main block   18 u2 tests block
//   20 u2 block of the kit table   22 u1 kit count   23 u1 flags (1 debug, 2 test, 4 armDouble)
//   kit table: u2 per kit, the block of its record;
//   kit record: u2 kit id, u2 name block, u2 version block, u2 type count, i4 checksum;
//   strings NUL-ended, each starting on a block.
package sedonac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.w3c.dom.Element;

import sedona.Depend;
import sedona.Env;
import sedona.KitPart;
import sedona.kit.KitDb;
import sedona.kit.KitFile;
import sedona.manifest.KitManifest;
import sedona.manifest.ManifestDb;
import sedona.offline.OfflineApp;
import sedona.util.Version;
import sedona.xml.XParser;

public class Main
{
  public static final int SCODE_MAGIC = 0x5ED0BA07;

  public static int doMain(String[] args)
  {
    if (args == null || args.length != 1)
    {
      System.out.println("usage: sedonac <file.sax | file.sab | kits.xml>");
      return 1;
    }
    File home = Env.home;
    File manifestDir = ManifestDb.dir, kitDir = KitDb.dir;
    Env.initEnv();
    ManifestDb.dir = new File(Env.home, "manifests");
    KitDb.dir = new File(Env.home, "kits");
    try
    {
      File in = new File(args[0]);
      if (!in.isFile()) throw new Exception("Input file not found: " + in);
      String n = in.getName();
      int r;
      if (n.endsWith(".sax")) r = saxToSab(in);
      else if (n.endsWith(".sab")) r = sabToSax(in);
      else if (n.endsWith(".xml")) r = compileScode(in);
      else throw new Exception("Unknown input file type: " + in);
      System.out.println("*** Success! ***");
      return r;
    }
    catch (Throwable e)
    {
      System.out.println("ERROR: " + e.getMessage());
      System.out.println("*** FAILED ***");
      return 1;
    }
    finally
    {
      Env.home = home;
      ManifestDb.dir = manifestDir;
      KitDb.dir = kitDir;
    }
  }

  private static File output(File in, String ext)
  {
    String n = in.getName();
    return new File(in.getAbsoluteFile().getParentFile(), n.substring(0, n.lastIndexOf('.')) + ext);
  }

  static int saxToSab(File in) throws Exception
  {
    System.out.println("  Parse [" + in + "]");
    OfflineApp app = OfflineApp.decodeAppXmlOnLine2(in);
    File out = output(in, ".sab");
    app.encodeAppBinary(out);
    System.out.println("  WriteSab [" + out + "] (" + out.length() + " bytes)");
    return 0;
  }

  static int sabToSax(File in) throws Exception
  {
    System.out.println("  Parse [" + in + "]");
    OfflineApp app = OfflineApp.decodeAppBinary(in);
    File out = output(in, ".sax");
    app.encodeAppXml(out);
    System.out.println("  WriteSax [" + out + "]");
    return 0;
  }

  static int compileScode(File in) throws Exception
  {
    System.out.println("  Parse [" + in + "]");
    Element root = XParser.parse(in);
    if (!root.getTagName().equals("sedonaCode")) throw new Exception("Not a <sedonaCode> file: " + in);
    String endian = XParser.get(root, "endian", "little");
    int blockSize = Integer.parseInt(XParser.get(root, "blockSize", "4"));
    int refSize = Integer.parseInt(XParser.get(root, "refSize", "4"));
    boolean armDouble = XParser.get(root, "armDouble", "false").equals("true");
    boolean debug = XParser.get(root, "debug", "false").equals("true");
    boolean test = XParser.get(root, "test", "false").equals("true");
    String main = XParser.get(root, "main", "sys::Sys.main");

    // resolve every dependency to the best kit file in <home>/kits
    ArrayList<KitManifest> kits = new ArrayList<KitManifest>();
    StringBuilder errs = new StringBuilder();
    for (Element d : XParser.elems(root, "depend"))
    {
      Depend dep = Depend.parse(d.getAttribute("on"));
      KitFile[] kfs = KitDb.matchAll(dep);
      if (kfs.length == 0) { errs.append("\n  Missing kit '" + d.getAttribute("on") + "'"); continue; }
      KitManifest m = ManifestDb.loadKitFile(kfs[0].file);
      System.out.println("  Kit [" + kfs[0].file.getName() + "]");
      kits.add(m);
    }
    if (errs.length() > 0) throw new Exception("Cannot resolve kits in " + in + errs);
    if (kits.isEmpty()) throw new Exception("No kits in " + in);

    // every kit's own dependencies and the main method's kit must be in the image
    String mainKit = main.indexOf("::") > 0 ? main.substring(0, main.indexOf("::")) : main;
    if (find(kits, mainKit) == null) errs.append("\n  Missing kit '" + mainKit + "' of main method " + main);
    for (KitManifest m : kits)
      for (Depend d : m.depends)
      {
        KitManifest k = find(kits, d.name());
        if (k == null || !d.match(k.version, k.checksum))
          errs.append("\n  Kit '" + m.name + "' depends on '" + d + "', which is not in the image");
      }
    if (errs.length() > 0) throw new Exception("Unsatisfied dependencies" + errs);

    ByteOrder order = endian.equals("big") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    byte[] image = image(kits, order, blockSize, refSize, armDouble, debug, test);
    File out = output(in, ".scode");
    FileOutputStream fout = new FileOutputStream(out);
    try { fout.write(image); }
    finally { fout.close(); }
    System.out.println("  Image [" + out + "] (" + image.length + " bytes)");
    return 0;
  }

  private static KitManifest find(ArrayList<KitManifest> kits, String name)
  {
    for (KitManifest m : kits) if (m.name.equals(name)) return m;
    return null;
  }

  private static byte[] image(ArrayList<KitManifest> kits, ByteOrder order, int bs, int refSize,
                              boolean armDouble, boolean debug, boolean test)
  {
    int n = kits.size();
    int table = align(24, bs);                 // kit table
    int rec = align(table + 2 * n, bs);        // kit records, 12 bytes each
    int str = align(rec + 12 * n, bs);         // strings
    ByteArrayOutputStream strings = new ByteArrayOutputStream();
    int[] nameOff = new int[n], verOff = new int[n];
    for (int i = 0; i < n; ++i)
    {
      nameOff[i] = str + addString(strings, kits.get(i).name, bs);
      verOff[i] = str + addString(strings, kits.get(i).version.toString(), bs);
    }
    int size = str + strings.size();

    ByteBuffer bb = ByteBuffer.allocate(size).order(order);
    bb.putInt(0, SCODE_MAGIC);
    bb.put(4, (byte)1);
    bb.put(5, (byte)5);
    bb.put(6, (byte)bs);
    bb.put(7, (byte)refSize);
    bb.putInt(8, size);
    bb.putInt(12, 0);
    bb.putShort(16, (short)0);
    bb.putShort(18, (short)0);
    bb.putShort(20, (short)(table / bs));
    bb.put(22, (byte)n);
    bb.put(23, (byte)((debug ? 1 : 0) | (test ? 2 : 0) | (armDouble ? 4 : 0)));
    for (int i = 0; i < n; ++i)
    {
      int r = align(rec + 12 * i, bs);
      bb.putShort(table + 2 * i, (short)(r / bs));
      bb.putShort(r, (short)i);
      bb.putShort(r + 2, (short)(nameOff[i] / bs));
      bb.putShort(r + 4, (short)(verOff[i] / bs));
      bb.putShort(r + 6, (short)kits.get(i).types.length);
      bb.putInt(r + 8, kits.get(i).checksum);
    }
    byte[] s = strings.toByteArray();
    bb.position(str);
    bb.put(s);
    return bb.array();
  }

  // appends a NUL-ended string padded to a block; returns its offset in the string area
  private static int addString(ByteArrayOutputStream out, String s, int bs)
  {
    int off = out.size();
    byte[] b = s.getBytes(StandardCharsets.US_ASCII);
    out.write(b, 0, b.length);
    out.write(0);
    while (out.size() % bs != 0) out.write(0);
    return off;
  }

  private static int align(int off, int bs)
  {
    return (off + bs - 1) / bs * bs;
  }

  // the kits (name, checksum, version) of a kits.scode image written by this compiler
  public static KitPart[] readKitsScode(File file) throws Exception
  {
    ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    if (bb.getInt(0) != SCODE_MAGIC)
    {
      bb.order(ByteOrder.BIG_ENDIAN);
      if (bb.getInt(0) != SCODE_MAGIC) throw new Exception("Not a kits.scode file: " + file);
    }
    int bs = bb.get(6) & 0xff;
    int table = (bb.getShort(20) & 0xffff) * bs;
    KitPart[] parts = new KitPart[bb.get(22) & 0xff];
    for (int i = 0; i < parts.length; ++i)
    {
      int r = (bb.getShort(table + 2 * i) & 0xffff) * bs;
      String name = string(bb, (bb.getShort(r + 2) & 0xffff) * bs);
      String ver = string(bb, (bb.getShort(r + 4) & 0xffff) * bs);
      parts[i] = new KitPart(name, bb.getInt(r + 8), new Version(ver));
    }
    return parts;
  }

  private static String string(ByteBuffer bb, int off)
  {
    StringBuilder s = new StringBuilder();
    for (int i = off; bb.get(i) != 0; ++i) s.append((char)bb.get(i));
    return s.toString();
  }
}
