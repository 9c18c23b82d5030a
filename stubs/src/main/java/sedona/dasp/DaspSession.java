/*
 * Stand-in for the Sedona library's sedona.dasp.DaspSession: one logged-in session with the
 * controller stand-in over the TCP transport of DaspSocket. Requests are answered in order;
 * a reader thread notices when the device drops the session.
 */
package sedona.dasp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class DaspSession
{
  private static final String[] CLOSED = new String[0];

  private final DaspSocket owner;
  private final Socket socket;
  private final DataOutputStream out;
  private final LinkedBlockingQueue<String[]> responses = new LinkedBlockingQueue<String[]>();
  private final Object requestLock = new Object();
  private volatile boolean closed;
  private Runnable closeListener;

  DaspSession(DaspSocket owner, Socket socket) throws IOException
  {
    this.owner = owner;
    this.socket = socket;
    this.out = new DataOutputStream(socket.getOutputStream());
    final DataInputStream in = new DataInputStream(socket.getInputStream());
    Thread reader = new Thread("DaspSession reader")
    {
      public void run()
      {
        try
        {
          while (true) responses.put(DaspSocket.readFrame(in));
        }
        catch (Exception e)
        {
          closed();
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  /** Called once when the session ends, whichever side ended it. */
  public synchronized void setCloseListener(Runnable r)
  {
    closeListener = r;
    if (closed && r != null) r.run();
  }

  public boolean isClosed()
  {
    return closed;
  }

  /**
   * Sends one request frame and waits for its answer. An {"err", msg} answer
   * is thrown as an IOException with that message; {"ok", ...} comes back whole.
   */
  public String[] request(String[] msg) throws IOException
  {
    String[] rsp;
    synchronized (requestLock)
    {
      if (closed) throw new IOException("Session closed");
      DaspSocket.writeFrame(out, msg);
      try
      {
        rsp = responses.take();
      }
      catch (InterruptedException e)
      {
        throw new IOException("Interrupted");
      }
    }
    if (rsp == CLOSED)
    {
      responses.offer(CLOSED);
      throw new IOException("Session closed");
    }
    if (rsp.length > 1 && rsp[0].equals("err")) throw new IOException(rsp[1]);
    return rsp;
  }

  public void close()
  {
    try { socket.close(); } catch (IOException e) {}
    closed();
  }

  private void closed()
  {
    Runnable r;
    synchronized (this)
    {
      if (closed) return;
      closed = true;
      r = closeListener;
    }
    responses.offer(CLOSED);
    owner.removed(this);
    if (r != null) r.run();
  }
}
