// Stand-in for the Sedona library's sedona.manifest.ManifestDb: finds a kit's
// manifest in <home>/manifests/<kit>/<kit>-<checksum>.xml, or else as the
// manifest.xml inside the matching <home>/kits/<kit>/<kit>-<checksum>-<ver>.kit.
package sedona.manifest;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

import sedona.Env;
import sedona.KitPart;
import sedona.kit.KitDb;
import sedona.kit.KitFile;
import sedona.xml.XParser;

public class ManifestDb
{
  // the manifests folder; when null, <Env.home>/manifests
  public static File dir;

  public static File dir() { return dir != null ? dir : new File(Env.home, "manifests"); }

  // null when neither the manifest nor the kit file exists
  public static KitManifest load(KitPart part) throws Exception
  {
    File f = new File(new File(dir(), part.name), part.name + "-" + Integer.toHexString(part.checksum) + ".xml");
    if (f.isFile()) return cached(f, null);

    KitFile kf = null;
    KitFile[] kfs = KitDb.list(part.name);
    for (int i = 0; i < kfs.length; ++i)
    {
      if (kfs[i].checksum != part.checksum) continue;
      if (kf == null || (part.version != null && kfs[i].version.equals(part.version))) kf = kfs[i];
    }
    if (kf == null) return null;
    return cached(kf.file, "manifest.xml");
  }

  // the manifest.xml inside a .kit file
  public static KitManifest loadKitFile(File kitFile) throws Exception
  {
    return cached(kitFile, "manifest.xml");
  }

  private static synchronized KitManifest cached(File f, String entry) throws Exception
  {
    String key = f.getAbsolutePath() + "|" + f.lastModified();
    KitManifest m = cache.get(key);
    if (m != null) return m;
    Element root;
    if (entry == null)
      root = XParser.parse(f);
    else
    {
      ZipFile zip = new ZipFile(f);
      try
      {
        ZipEntry ze = zip.getEntry(entry);
        if (ze == null) throw new Exception("No " + entry + " in " + f);
        InputStream in = zip.getInputStream(ze);
        root = XParser.parse(in);
        in.close();
      }
      finally { zip.close(); }
    }
    m = new KitManifest(root);
    cache.put(key, m);
    return m;
  }

  private static final HashMap<String, KitManifest> cache = new HashMap<String, KitManifest>();
}
