// Stand-in for the Sedona library's sedona.xml.XWriter: writes XML text to a file.
package sedona.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes text to a UTF-8 file through a PrintWriter; attr writes a space and name='value',
 * escaping &, <, >, the single quote, and control characters below 0x20 other than tab.
 */
public class XWriter
{
  public XWriter(File file) throws IOException
  {
    out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
  }

  public XWriter w(String s)
  {
    out.print(s);
    return this;
  }

  // writes  name='val'  with a leading space
  public XWriter attr(String name, String val)
  {
    out.print(' ');
    out.print(name);
    out.print("='");
    out.print(escape(val, '\''));
    out.print('\'');
    return this;
  }

  public XWriter attr(String name, boolean val) { return attr(name, String.valueOf(val)); }

  public XWriter attr(String name, int val) { return attr(name, String.valueOf(val)); }

  public void close() { out.close(); }

  // escapes markup characters and the quote char used around the attribute
  public static String escape(String s, char quote)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':  b.append("&amp;"); break;
        case '<':  b.append("&lt;"); break;
        case '>':  b.append("&gt;"); break;
        case '\'': b.append(quote == c ? "&apos;" : "'"); break;
        case '"':  b.append(quote == c ? "&quot;" : "\""); break;
        default:
          if (c < 0x20 && c != '\t') b.append("&#").append((int)c).append(';');
          else b.append(c);
      }
    }
    return b.toString();
  }

  private final PrintWriter out;
}
