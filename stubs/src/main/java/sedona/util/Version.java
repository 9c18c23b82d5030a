// Stand-in for the Sedona library's sedona.util.Version: a dotted version
// number such as 1.2.28, parsed, compared and printed.
package sedona.util;

public class Version implements Comparable<Version>
{
  // a null or empty string gives the "null" version 0
  public Version(String s)
  {
    if (s == null || s.trim().length() == 0) s = "0";
    String[] toks = s.trim().split("\\.");
    segments = new int[toks.length];
    for (int i = 0; i < toks.length; ++i)
      segments[i] = Integer.parseInt(toks[i].trim());
  }

  // -1, 0 or 1; on an equal prefix the shorter version is less
  public int compareTo(Version that)
  {
    int n = Math.min(segments.length, that.segments.length);
    for (int i = 0; i < n; ++i)
    {
      if (segments[i] < that.segments[i]) return -1;
      if (segments[i] > that.segments[i]) return 1;
    }
    if (segments.length < that.segments.length) return -1;
    if (segments.length > that.segments.length) return 1;
    return 0;
  }

  public boolean equals(Object obj)
  {
    return obj instanceof Version && compareTo((Version)obj) == 0;
  }

  public int hashCode()
  {
    return java.util.Arrays.hashCode(segments);
  }

  public String toString()
  {
    return toString(segments.length);
  }

  // the first n segments
  public String toString(int n)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < segments.length && i < n; ++i)
    {
      if (i > 0) s.append('.');
      s.append(segments[i]);
    }
    return s.toString();
  }

  public final int[] segments;
}
