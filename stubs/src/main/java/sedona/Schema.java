// Stand-in for the Sedona library's sedona.Schema: a set of kits loaded from
// their local manifests, with base types and slot types resolved across kits.
// Loaded schemas are cached per manifests/kits folder and kit set.
package sedona;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import sedona.kit.KitDb;
import sedona.manifest.KitManifest;
import sedona.manifest.ManifestDb;
import sedona.manifest.SlotManifest;

public class Schema
{
  // throws when a kit's manifest cannot be found
  public static Schema load(KitPart[] parts) throws Exception
  {
    String[] keys = new String[parts.length];
    for (int i = 0; i < parts.length; ++i) keys[i] = parts[i].toString();
    Arrays.sort(keys);
    String key = ManifestDb.dir().getAbsolutePath() + "|" + KitDb.dir().getAbsolutePath() + "|" + String.join(",", keys);

    synchronized (cache)
    {
      Schema s = cache.get(key);
      if (s != null) return s;
    }

    KitManifest[] ms = new KitManifest[parts.length];
    for (int i = 0; i < parts.length; ++i)
    {
      ms[i] = ManifestDb.load(parts[i]);
      if (ms[i] == null) throw new Exception("Missing manifest for kit " + parts[i] + " in " + ManifestDb.dir());
    }
    Schema s = new Schema(ms);
    synchronized (cache) { cache.put(key, s); }
    return s;
  }

  // drops the cached schemas
  public static void cleadCache()
  {
    synchronized (cache) { cache.clear(); }
  }

  public Schema(KitManifest[] manifests) throws Exception
  {
    kits = new Kit[manifests.length];
    for (int i = 0; i < kits.length; ++i) kits[i] = new Kit(manifests[i]);
    Arrays.sort(kits);
    for (int i = 0; i < kits.length; ++i)
      for (int j = 0; j < kits[i].types.length; ++j)
        resolve(kits[i].types[j], 0);
  }

  // null if the schema lacks that kit
  public Kit kit(String name)
  {
    for (int i = 0; i < kits.length; ++i)
      if (kits[i].name.equals(name)) return kits[i];
    return null;
  }

  // a type by qname ("kit::Name"); a bare primitive name means the sys kit's; null if unknown
  public Type type(String qname)
  {
    int sep = qname.indexOf("::");
    Kit k = kit(sep < 0 ? "sys" : qname.substring(0, sep));
    return k == null ? null : k.type(sep < 0 ? qname : qname.substring(sep + 2));
  }

  // sets base and slots, base types first
  private void resolve(Type t, int depth) throws Exception
  {
    if (t.slots.length > 0 || resolved.contains(t)) return;
    if (depth > 32) throw new Exception("Cyclic base of " + t);
    ArrayList<Slot> slots = new ArrayList<Slot>();
    if (t.manifest.base != null)
    {
      t.base = type(t.manifest.base);
      if (t.base == null) throw new Exception("Missing base type " + t.manifest.base + " of " + t);
      resolve(t.base, depth + 1);
      slots.addAll(Arrays.asList(t.base.slots));
    }
    SlotManifest[] sm = t.manifest.slots.clone();
    Arrays.sort(sm, (a, b) -> Integer.compare(a.id, b.id));
    for (int i = 0; i < sm.length; ++i)
    {
      if (sm[i].id != slots.size()) throw new Exception("Bad slot id " + sm[i].id + " of " + t + "." + sm[i].name);
      Type st = type(sm[i].type);
      if (st == null) throw new Exception("Missing type " + sm[i].type + " of " + t + "." + sm[i].name);
      slots.add(new Slot(t, sm[i], st));
    }
    t.slots = slots.toArray(new Slot[slots.size()]);
    resolved.add(t);
  }

  public final Kit[] kits;   // sorted by name
  private final ArrayList<Type> resolved = new ArrayList<Type>();
  private static final HashMap<String, Schema> cache = new HashMap<String, Schema>();
}
