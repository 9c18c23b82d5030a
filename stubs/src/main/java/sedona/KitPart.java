// Stand-in for the Sedona library's sedona.KitPart: a kit name and checksum
// (and optionally a version) identifying one kit manifest.
package sedona;

import sedona.util.Version;

public class KitPart
{
  public KitPart(String name, int checksum)
  {
    this(name, checksum, null);
  }

  public KitPart(String name, int checksum, Version version)
  {
    this.name     = name;
    this.checksum = checksum;
    this.version  = version;
  }

  public String toString() { return name + "-" + Integer.toHexString(checksum); }

  public final String name;
  public final int checksum;
  public final Version version;   // may be null
}
