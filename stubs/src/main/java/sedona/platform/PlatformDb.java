// Stand-in for the Sedona library's sedona.platform.PlatformDb: the platform
// manifests in <home>/platforms/db/<tok1>/<tok2>/.../.par/platformManifest.xml,
// found by the longest dash-separated prefix of a platform id.
package sedona.platform;

import java.io.File;

import sedona.Env;
import sedona.xml.XParser;

public class PlatformDb
{
  // the platform db folder; when null, <Env.home>/platforms/db
  public static File dbDir;

  public static PlatformDb db() { return db; }

  // null when no manifest matches
  public PlatformManifest load(String platformId)
  {
    if (platformId == null) return null;
    File base = dbDir != null ? dbDir : new File(new File(Env.home, "platforms"), "db");
    String[] toks = platformId.split("-");
    for (int n = toks.length; n > 0; --n)
    {
      File dir = base;
      for (int i = 0; i < n; ++i) dir = new File(dir, toks[i]);
      File f = new File(new File(dir, ".par"), "platformManifest.xml");
      if (!f.isFile()) continue;
      try
      {
        return new PlatformManifest(XParser.parse(f));
      }
      catch (Exception e)
      {
        System.out.println("ERROR: cannot read " + f + ": " + e);
        return null;
      }
    }
    return null;
  }

  private static final PlatformDb db = new PlatformDb();
}
