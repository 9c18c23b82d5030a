// Stand-in for the Sedona library's sedona.kit.KitDb: the kit files found in the
// folders of <home>/kits.
package sedona.kit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import sedona.Depend;
import sedona.Env;

public class KitDb
{
  // the kits folder; when null, <Env.home>/kits
  public static File dir;

  public static File dir() { return dir != null ? dir : new File(Env.home, "kits"); }

  // names of the kit folders
  public static String[] kits()
  {
    File[] fs = dir().listFiles();
    ArrayList<String> names = new ArrayList<String>();
    if (fs != null)
      for (int i = 0; i < fs.length; ++i)
        if (fs[i].isDirectory()) names.add(fs[i].getName());
    String[] r = names.toArray(new String[names.size()]);
    Arrays.sort(r);
    return r;
  }

  // every file of one kit, in no particular order
  public static KitFile[] list(String kit)
  {
    File[] fs = new File(dir(), kit).listFiles();
    ArrayList<KitFile> list = new ArrayList<KitFile>();
    if (fs != null)
      for (int i = 0; i < fs.length; ++i)
      {
        KitFile kf = KitFile.parse(fs[i]);
        if (kf != null && kf.name.equals(kit)) list.add(kf);
      }
    return list.toArray(new KitFile[list.size()]);
  }

  // files matching the dependency, best (highest version) first
  public static KitFile[] matchAll(Depend depend)
  {
    KitFile[] all = list(depend.name());
    ArrayList<KitFile> list = new ArrayList<KitFile>();
    for (int i = 0; i < all.length; ++i)
      if (depend.match(all[i].version, all[i].checksum)) list.add(all[i]);
    KitFile[] r = list.toArray(new KitFile[list.size()]);
    Arrays.sort(r, Collections.reverseOrder());
    return r;
  }

  // the highest version of a kit, or null
  public static KitFile matchBest(String kit)
  {
    KitFile[] r = matchAll(Depend.parse(kit));
    return r.length == 0 ? null : r[0];
  }
}
