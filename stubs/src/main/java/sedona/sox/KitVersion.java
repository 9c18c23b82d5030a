/*
 * Stand-in for the Sedona library's sedona.sox.KitVersion: one kit of the device's scode.
 */
package sedona.sox;

import sedona.util.Version;

public class KitVersion
{
  public final String name;
  public final int checksum;
  public final Version version;

  public KitVersion(String name, int checksum, Version version)
  {
    this.name = name;
    this.checksum = checksum;
    this.version = version;
  }
}
