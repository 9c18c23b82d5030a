/*
 * Stand-in for the Sedona library's sedona.sox.SoxFile: the local side of a file transfer.
 */
package sedona.sox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SoxFile
{
  public final File file;

  private SoxFile(File file)
  {
    this.file = file;
  }

  public static SoxFile make(File file)
  {
    return new SoxFile(file);
  }

  byte[] read() throws IOException
  {
    return Files.readAllBytes(file.toPath());
  }
}
