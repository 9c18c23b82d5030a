/*
 * Stand-in for the Sedona library's sedona.dasp.DaspSocket. The real one speaks DASP over UDP;
 * this one opens a TCP connection to the controller stand-in (controller.SoxServer) and speaks
 * its simple protocol: every message is a frame of strings (i4 count, then per string an i4 byte
 * length and the UTF-8 bytes). The first frame is {"hello", user, pass}, answered by {"ok"} or
 * {"err", message}.
 */
package sedona.dasp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DaspSocket
{
  /** Error code sent with a refused login. */
  public static final int NOT_AUTHENTICATED = 0xe4;

  static final int TIMEOUT = 5000;

  private final List<DaspSession> sessions = new ArrayList<DaspSession>();

  private DaspSocket() {}

  /** The port, acceptor and queuing mode only matter to the UDP transport. */
  public static DaspSocket open(int port, Object acceptor, int queuingMode) throws DaspException
  {
    return new DaspSocket();
  }

  public DaspSession connect(InetAddress addr, int port, String user, String pass) throws DaspException
  {
    Socket s = new Socket();
    String[] rsp;
    try
    {
      s.connect(new InetSocketAddress(addr, port), TIMEOUT);
      s.setSoTimeout(TIMEOUT);
      writeFrame(new DataOutputStream(s.getOutputStream()), new String[] { "hello", user, pass });
      rsp = readFrame(new DataInputStream(s.getInputStream()));
      s.setSoTimeout(0);
    }
    catch (IOException e)
    {
      try { s.close(); } catch (IOException e2) {}
      throw new DaspException("No response from hello", -1);
    }
    if (rsp.length == 0 || !rsp[0].equals("ok"))
    {
      try { s.close(); } catch (IOException e2) {}
      throw new DaspException("Connection denied ", NOT_AUTHENTICATED);
    }
    try
    {
      DaspSession session = new DaspSession(this, s);
      synchronized (sessions) { sessions.add(session); }
      return session;
    }
    catch (IOException e)
    {
      throw new DaspException("No response from hello", -1);
    }
  }

  void removed(DaspSession session)
  {
    synchronized (sessions) { sessions.remove(session); }
  }

  /** Closes every session opened through this socket. */
  public void close()
  {
    DaspSession[] list;
    synchronized (sessions) { list = sessions.toArray(new DaspSession[sessions.size()]); }
    for (int i = 0; i < list.length; i++) list[i].close();
  }

  /** Writes one frame of strings. */
  public static void writeFrame(DataOutputStream out, String[] msg) throws IOException
  {
    out.writeInt(msg.length);
    for (int i = 0; i < msg.length; i++)
    {
      byte[] b = (msg[i] == null ? "" : msg[i]).getBytes(StandardCharsets.UTF_8);
      out.writeInt(b.length);
      out.write(b);
    }
    out.flush();
  }

  /** Reads one frame of strings; EOFException when the peer has closed. */
  public static String[] readFrame(DataInputStream in) throws IOException
  {
    int n = in.readInt();
    if (n < 0) throw new EOFException();
    String[] msg = new String[n];
    for (int i = 0; i < n; i++)
    {
      byte[] b = new byte[in.readInt()];
      in.readFully(b);
      msg[i] = new String(b, StandardCharsets.UTF_8);
    }
    return msg;
  }
}
