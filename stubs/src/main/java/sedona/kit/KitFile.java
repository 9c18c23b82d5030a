// Stand-in for the Sedona library's sedona.kit.KitFile: a kit file
// <home>/kits/<kit>/<kit>-<checksum>-<version>.kit, named by kit, checksum and version.
package sedona.kit;

import java.io.File;

import sedona.util.Version;

public class KitFile implements Comparable<KitFile>
{
  // null when the file name is not <kit>-<hexChecksum>-<version>.kit
  public static KitFile parse(File file)
  {
    String n = file.getName();
    if (!n.endsWith(".kit")) return null;
    String[] parts = n.substring(0, n.length() - 4).split("-");
    if (parts.length != 3) return null;
    try
    {
      return new KitFile(parts[0], Integer.parseUnsignedInt(parts[1], 16), new Version(parts[2]), file);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  public KitFile(String name, int checksum, Version version, File file)
  {
    this.name     = name;
    this.checksum = checksum;
    this.version  = version;
    this.file     = file;
  }

  // by name, then version, then checksum
  public int compareTo(KitFile that)
  {
    int c = name.compareTo(that.name);
    if (c == 0) c = version.compareTo(that.version);
    if (c == 0) c = Integer.compare(checksum, that.checksum);
    return c;
  }

  public String toString() { return file.getName(); }

  public final String name;
  public final int checksum;
  public final Version version;
  public final File file;
}
