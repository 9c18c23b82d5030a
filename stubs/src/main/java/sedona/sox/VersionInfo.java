/*
 * Stand-in for the Sedona library's sedona.sox.VersionInfo: the device's platform and kits,
 * as read by SoxClient.readVersion().
 */
package sedona.sox;

public class VersionInfo
{
  public final String platformId;
  public final KitVersion[] kits;

  public VersionInfo(String platformId, KitVersion[] kits)
  {
    this.platformId = platformId;
    this.kits = kits;
  }

  public void dump()
  {
    System.out.println("platformId: " + platformId);
    for (int i = 0; i < kits.length; i++)
      System.out.println("  " + kits[i].name + " 0x" + Integer.toHexString(kits[i].checksum) + " " + kits[i].version);
  }
}
