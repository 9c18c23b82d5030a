// Stand-in for the Sedona library's sedona.Kit: one kit of a Schema with its types.
package sedona;

import sedona.manifest.KitManifest;

public class Kit implements Comparable<Kit>
{
  public Kit(KitManifest manifest)
  {
    this.manifest = manifest;
    this.name     = manifest.name;
    this.checksum = manifest.checksum;
    this.types    = new Type[manifest.types.length];
    for (int i = 0; i < types.length; ++i)
      types[i] = new Type(this, manifest.types[i]);
  }

  // null if unknown
  public Type type(String name)
  {
    for (int i = 0; i < types.length; ++i)
      if (types[i].name.equals(name)) return types[i];
    return null;
  }

  public int compareTo(Kit that) { return name.compareTo(that.name); }

  public String toString() { return name; }

  public final String name;
  public final int checksum;
  public final Type[] types;
  public final KitManifest manifest;
}
