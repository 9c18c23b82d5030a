// Stand-in for the Sedona library's sedona.Env: the Sedona home folder, taken
// from the system property sedona.home each time initEnv() is called.
package sedona;

import java.io.File;

public class Env
{
  // (re)reads the sedona.home system property; the working folder when unset
  public static void initEnv()
  {
    String prop = System.getProperty("sedona.home");
    home = new File(prop != null ? prop : ".");
  }

  public static File home;

  static { initEnv(); }
}
