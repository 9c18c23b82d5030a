/*
 * Stand-in for the Sedona library's sedona.sox.SoxClient: a SOX session with a Sedona device.
 * It talks to the controller stand-in (controller.SoxServer) over the TCP transport of
 * sedona.dasp.DaspSession with frames of strings: a request is {command, args...}, the answer
 * {"ok", ...} or {"err", message}. Components travel as records
 *   id, parentId, name, type qname, n, child ids..., n, (slot name, value text)...,
 *   n, (from id, from slot id, to id, to slot id)...
 * and the answer of every change is {"ok", result, n, removed ids..., n, records...} for the
 * components it concerned. Types and slots come from the local manifests of the kits the device
 * reports. After a change the client refreshes its cache from those records and tells the
 * listeners of the subscribed components what changed (1 tree, 2 config, 4 runtime, 8 links).
 */
package sedona.sox;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sedona.Component;
import sedona.KitPart;
import sedona.Link;
import sedona.Schema;
import sedona.Slot;
import sedona.Type;
import sedona.Value;
import sedona.dasp.DaspSession;
import sedona.dasp.DaspSocket;
import sedona.util.Version;

public class SoxClient
{
  public interface Listener
  {
    void soxClientClosed(SoxClient client);
  }

  public SoxClient(DaspSocket socket, InetAddress addr, int port, String user, String pass)
  {
    this.socket = socket;
    this.addr = addr;
    this.port = port;
    this.user = user;
    this.pass = pass;
  }

////////////////////////////////////////////////////////////////
// Session
////////////////////////////////////////////////////////////////

  public void connect() throws Exception
  {
    session = socket.connect(addr, port, user, pass);
    session.setCloseListener(new Runnable()
    {
      public void run()
      {
        Listener[] list;
        synchronized (listeners) { list = listeners.toArray(new Listener[listeners.size()]); }
        for (int i = 0; i < list.length; i++) list[i].soxClientClosed(SoxClient.this);
        events.shutdown();
      }
    });
  }

  public void close()
  {
    if (session != null) session.close();
  }

  public void addListener(Listener l)
  {
    synchronized (listeners) { listeners.add(l); }
  }

  public void removeListener(Listener l)
  {
    synchronized (listeners) { listeners.remove(l); }
  }

  private String[] request(String... msg) throws IOException
  {
    if (session == null) throw new IOException("Not connected");
    return session.request(msg);
  }

////////////////////////////////////////////////////////////////
// Version and schema
////////////////////////////////////////////////////////////////

  public synchronized VersionInfo readVersion() throws Exception
  {
    if (version != null) return version;
    String[] r = request("version");
    int p = 1;
    String platformId = r[p++];
    KitVersion[] kits = new KitVersion[Integer.parseInt(r[p++])];
    for (int i = 0; i < kits.length; i++, p += 3)
      kits[i] = new KitVersion(r[p], (int)java.lang.Long.parseLong(r[p+1], 16), new Version(r[p+2]));
    version = new VersionInfo(platformId, kits);
    return version;
  }

  /** The schema of the device's app, loaded from the local manifests of its kits. */
  public synchronized Schema readSchema() throws Exception
  {
    if (schema != null) return schema;
    String[] r = request("schema");
    KitPart[] parts = new KitPart[Integer.parseInt(r[1])];
    for (int i = 0; i < parts.length; i++)
      parts[i] = new KitPart(r[2 + 2*i], (int)java.lang.Long.parseLong(r[3 + 2*i], 16));
    schema = Schema.load(parts);
    return schema;
  }

////////////////////////////////////////////////////////////////
// Components
////////////////////////////////////////////////////////////////

  /** Reads the whole app tree; returns the app (id 0). */
  public SoxComponent loadApp() throws Exception
  {
    String[] r = request("tree");
    int[] p = { 1 };
    int n = Integer.parseInt(r[p[0]++]);
    for (int i = 0; i < n; i++) decode(r, p, null);
    return cache(0);
  }

  /** The cached component of that id, null if not loaded. */
  public SoxComponent cache(int id)
  {
    synchronized (cache) { return cache.get(id); }
  }

  // cached component, else read from the device; null when that fails
  SoxComponent lookup(int id)
  {
    SoxComponent c = cache(id);
    if (c != null) return c;
    try
    {
      read(new int[] { id }, false);
    }
    catch (Exception e)
    {
      return null;
    }
    return cache(id);
  }

  public Value readProp(SoxComponent comp, Slot slot) throws Exception
  {
    read(new int[] { comp.id() }, true);
    return comp.get(slot);
  }

  public void subscribe(SoxComponent comp, int mask) throws Exception
  {
    subscribe(new SoxComponent[] { comp }, mask);
  }

  /**
   * Reads the components' current state and marks them subscribed; as the device's first
   * event after a subscription, the listeners get the state of the newly subscribed categories.
   */
  public void subscribe(SoxComponent[] comps, int mask) throws Exception
  {
    update(comps, mask);
    ArrayList<Object[]> first = new ArrayList<Object[]>();
    for (int i = 0; i < comps.length; i++)
    {
      int added = mask & ~comps[i].subscription;
      comps[i].subscription |= mask;
      if (added != 0) first.add(new Object[] { comps[i], added });
    }
    fire(first);
  }

  public void subscribeAsync(SoxComponent[] comps, int mask) throws Exception
  {
    subscribe(comps, mask);
  }

  /** The device drops the subscription of its own component of that id. */
  public void unsubscribe(SoxComponent comp, int mask)
  {
    // Only the cached component's subscription bits are cleared here, and no request reaches the
    // device. Sedona's SoxClient, by contrast, sends the device an unsubscribe message.
    SoxComponent own = cache(comp.id());
    if (own != null) own.subscription &= ~mask;
  }

  public void unsubscribe(SoxComponent[] comps, int mask)
  {
    for (int i = 0; i < comps.length; i++) unsubscribe(comps[i], mask);
  }

  /** Refreshes the cached components from the device. */
  public void update(SoxComponent[] comps, int mask) throws Exception
  {
    if (comps.length == 0) return;
    int[] ids = new int[comps.length];
    for (int i = 0; i < ids.length; i++) ids[i] = comps[i].id();
    read(ids, true);
  }

  private void read(int[] ids, boolean fire) throws Exception
  {
    String[] msg = new String[ids.length + 1];
    msg[0] = "read";
    for (int i = 0; i < ids.length; i++) msg[i+1] = String.valueOf(ids[i]);
    String[] r = request(msg);
    int[] p = { 1 };
    int n = Integer.parseInt(r[p[0]++]);
    ArrayList<Object[]> changes = new ArrayList<Object[]>();
    for (int i = 0; i < n; i++) decode(r, p, changes);
    if (fire) fire(changes);
  }

////////////////////////////////////////////////////////////////
// Changes
////////////////////////////////////////////////////////////////

  public void write(SoxComponent comp, Slot slot, Value value) throws Exception
  {
    write(comp.id(), slot, value);
  }

  public void write(int compId, Slot slot, Value value) throws Exception
  {
    change("write", String.valueOf(compId), slot.name, value.toString());
  }

  public void invoke(SoxComponent comp, Slot slot, Value arg) throws Exception
  {
    if (arg == null)
      change("invoke", String.valueOf(comp.id()), slot.name);
    else
      change("invoke", String.valueOf(comp.id()), slot.name, arg.toString());
  }

  /** Adds a component; configValues go to the type's config properties in slot order. */
  public SoxComponent add(SoxComponent parent, Type type, String name, Value[] configValues) throws Exception
  {
    ArrayList<String> msg = new ArrayList<String>(Arrays.asList("add", String.valueOf(parent.id()), type.qname, name));
    int v = 0;
    for (int i = 0; i < type.slots.length && configValues != null && v < configValues.length; i++)
    {
      Slot s = type.slots[i];
      if (!s.isProp() || !s.facets.getb("config")) continue;
      Value val = configValues[v++];
      if (val == null) continue;
      msg.add(s.name);
      msg.add(val.toString());
    }
    String id = change(msg.toArray(new String[msg.size()]));
    return cache(Integer.parseInt(id));
  }

  public void delete(SoxComponent comp) throws Exception
  {
    change("delete", String.valueOf(comp.id()));
  }

  public void rename(SoxComponent comp, String newName) throws Exception
  {
    change("rename", String.valueOf(comp.id()), newName);
  }

  public void link(Link link) throws Exception
  {
    linkCmd("link", link);
  }

  public void unlink(Link link) throws Exception
  {
    linkCmd("unlink", link);
  }

  private void linkCmd(String cmd, Link link) throws Exception
  {
    change(cmd, String.valueOf(link.fromCompId), String.valueOf(link.fromSlotId),
           String.valueOf(link.toCompId), String.valueOf(link.toSlotId));
  }

  // sends a change, applies the records it answers with, fires the events; returns its result
  private String change(String... msg) throws Exception
  {
    String[] r = request(msg);
    int[] p = { 2 };
    ArrayList<Object[]> changes = new ArrayList<Object[]>();
    int removed = Integer.parseInt(r[p[0]++]);
    for (int i = 0; i < removed; i++)
    {
      int id = Integer.parseInt(r[p[0]++]);
      synchronized (cache) { cache.remove(id); }
    }
    int n = Integer.parseInt(r[p[0]++]);
    for (int i = 0; i < n; i++) decode(r, p, changes);
    fire(changes);
    return r[1];
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  public Properties putFile(String uri, SoxFile file, Properties headers, ISoxComm.TransferListener listener) throws Exception
  {
    // This stub ignores the headers, sends the whole file in one request, reports progress to the
    // listener once at the end, and always returns an empty Properties. Sedona's SoxClient instead
    // sends the file in chunks and reports progress after each one.
    byte[] data = file.read();
    request("putFile", uri, Base64.getEncoder().encodeToString(data));
    if (listener != null) listener.progress(data.length, data.length);
    return new Properties();
  }

  public void renameFile(String from, String to) throws Exception
  {
    request("renameFile", from, to);
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  // reads one record at p[0] into the cache; adds {component, mask} to changes when it changed
  private void decode(String[] r, int[] p, List<Object[]> changes) throws Exception
  {
    int id = Integer.parseInt(r[p[0]++]);
    int parentId = Integer.parseInt(r[p[0]++]);
    String name = r[p[0]++];
    String qname = r[p[0]++];
    Type type = readSchema().type(qname);
    int[] kids = new int[Integer.parseInt(r[p[0]++])];
    for (int i = 0; i < kids.length; i++) kids[i] = Integer.parseInt(r[p[0]++]);
    int np = Integer.parseInt(r[p[0]++]);
    String[][] props = new String[np][];
    for (int i = 0; i < np; i++, p[0] += 2) props[i] = new String[] { r[p[0]], r[p[0]+1] };
    int nl = Integer.parseInt(r[p[0]++]);
    String[][] links = new String[nl][];
    for (int i = 0; i < nl; i++, p[0] += 4) links[i] = Arrays.copyOfRange(r, p[0], p[0] + 4);
    if (type == null) throw new IOException("Type not in schema: " + qname);

    SoxComponent c;
    boolean isNew = false;
    synchronized (cache)
    {
      c = cache.get(id);
      if (c == null || !c.type.equals(type))
      {
        c = new SoxComponent(this, type, id, name);
        cache.put(id, c);
        isNew = true;
      }
    }

    int mask = 0;
    if (!name.equals(c.name())) { c.setName(name); mask |= 1 | 2; }
    if (parentId != c.parentId()) { c.setParentId(parentId); mask |= 1; }
    if (!Arrays.equals(kids, c.childrenIds())) { c.setChildrenIds(kids); mask |= 1; }
    for (int i = 0; i < np; i++)
    {
      Slot s = c.slot(props[i][0]);
      if (s == null || !s.isProp()) continue;
      Value v = Component.parseValue(s, props[i][1]);
      if (!v.equals(c.get(s)))
      {
        c.set(s, v);
        mask |= s.facets.getb("config") ? 2 : 4;
      }
    }
    Link[] newLinks = new Link[nl];
    for (int i = 0; i < nl; i++)
      newLinks[i] = new Link(Integer.parseInt(links[i][0]), Integer.parseInt(links[i][1]),
                             Integer.parseInt(links[i][2]), Integer.parseInt(links[i][3]));
    if (!Arrays.equals(newLinks, c.links)) { c.links = newLinks; mask |= 8; }
    if (changes != null && mask != 0 && !isNew) changes.add(new Object[] { c, mask });
  }

  // tells the listeners of the subscribed components, in order, on the event thread
  private void fire(List<Object[]> changes)
  {
    for (final Object[] ch : changes)
    {
      final SoxComponent c = (SoxComponent)ch[0];
      final int mask = ((Integer)ch[1]) & c.subscription;
      if (mask == 0) continue;
      try
      {
        events.execute(new Runnable()
        {
          public void run()
          {
            SoxComponentListener l = c.listener;
            if (l != null) l.changed(c, mask);
          }
        });
      }
      catch (Exception e) {}
    }
  }

  private final DaspSocket socket;
  private final InetAddress addr;
  private final int port;
  private final String user;
  private final String pass;
  private DaspSession session;
  private VersionInfo version;
  private Schema schema;
  private final HashMap<Integer, SoxComponent> cache = new HashMap<Integer, SoxComponent>();
  private final ArrayList<Listener> listeners = new ArrayList<Listener>();
  private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "SoxClient events");
    t.setDaemon(true);
    return t;
  });
}
