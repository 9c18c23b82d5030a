/*
 * Stand-in for the SOX service of the controller's Sedona VM (TCP port 1876 on 127.0.0.1).
 * It speaks the frames of the stand-in sedona.dasp/sedona.sox client: the first request
 * {"hello", user, pass} is checked against the app's sys::User components (cred = SHA-1 of
 * "user:pass"); then each request {command, args...} gets {"ok", ...} or {"err", message}.
 * It works on the Controller's running app; "restart" and a reboot forget every session (a client
 * finds out when it next asks), as the Sedona VM does.
 */
package controller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import sedona.Buf;
import sedona.Component;
import sedona.Kit;
import sedona.KitPart;
import sedona.Link;
import sedona.Slot;
import sedona.Type;
import sedona.Value;
import sedona.dasp.DaspSocket;
import sedona.offline.OfflineApp;
import sedona.offline.OfflineComponent;

class SoxServer {
	private final Controller ctl;
	private final ServerSocket server;
	private final List<Socket> sessions = new ArrayList<Socket>();
	private final Set<Socket> forgotten = new LinkedHashSet<Socket>();

	SoxServer(Controller ctl, int port) throws IOException {
		this.ctl = ctl;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::accept, "SoxServer");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "SoxServer session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	// forgets every session, as a restart of the Sedona VM does; a client finds out when it next asks
	void dropSessions() {
		synchronized (sessions) {
			forgotten.addAll(sessions);
			sessions.clear();
		}
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		Socket[] list;
		synchronized (sessions) {
			forgotten.addAll(sessions);
			sessions.clear();
			list = forgotten.toArray(new Socket[forgotten.size()]);
		}
		for (Socket s : list) {
			close(s);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String[] hello = DaspSocket.readFrame(in);
			synchronized (ctl) {
				if (ctl.app == null || hello.length < 3 || !hello[0].equals("hello")) {
					close(s);
					return;
				}
				if (!login(hello[1], hello[2])) {
					DaspSocket.writeFrame(out, new String[] { "err", "Connection denied " });
					close(s);
					return;
				}
				synchronized (sessions) {
					sessions.add(s);
				}
				DaspSocket.writeFrame(out, new String[] { "ok" });
			}
			while (true) {
				String[] req = DaspSocket.readFrame(in);
				synchronized (sessions) {
					if (forgotten.contains(s)) {
						return;
					}
				}
				List<String> rsp = new ArrayList<String>();
				boolean restart = false;
				synchronized (ctl) {
					try {
						rsp.add("ok");
						restart = handle(req, rsp);
					} catch (Exception e) {
						rsp.clear();
						rsp.add("err");
						rsp.add(e.getMessage() != null ? e.getMessage() : e.toString());
					}
				}
				DaspSocket.writeFrame(out, rsp.toArray(new String[rsp.size()]));
				if (restart) {
					ctl.restart();
				}
			}
		} catch (IOException e) {
			// session ended
		} finally {
			synchronized (sessions) {
				sessions.remove(s);
				forgotten.remove(s);
			}
			close(s);
		}
	}

	private boolean login(String user, String pass) {
		byte[] cred;
		try {
			cred = MessageDigest.getInstance("SHA-1").digest((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return false;
		}
		String expected = new Buf(cred, cred.length).toString();
		for (OfflineComponent c : all()) {
			if (c.type.qname.equals("sys::User") && c.name().equals(user) && expected.equals(String.valueOf(c.get("cred")))) {
				return true;
			}
		}
		return false;
	}

	// every component of the app, depth first from the app
	private List<OfflineComponent> all() {
		List<OfflineComponent> list = new ArrayList<OfflineComponent>();
		collect(ctl.app, list);
		return list;
	}

	private static void collect(OfflineComponent c, List<OfflineComponent> list) {
		list.add(c);
		for (Component k : c.getChildren()) {
			collect((OfflineComponent) k, list);
		}
	}

	// carries out one request, adding its answer to rsp; true when the device must restart after answering
	private boolean handle(String[] req, List<String> rsp) throws Exception {
		OfflineApp app = ctl.app;
		String cmd = req[0];
		if (cmd.equals("version")) {
			rsp.add(ctl.platformId);
			rsp.add(String.valueOf(ctl.kits.length));
			for (KitPart k : ctl.kits) {
				rsp.add(k.name);
				rsp.add(Integer.toHexString(k.checksum));
				rsp.add(k.version.toString());
			}
		} else if (cmd.equals("schema")) {
			rsp.add(String.valueOf(app.schema.kits.length));
			for (Kit k : app.schema.kits) {
				rsp.add(k.name);
				rsp.add(Integer.toHexString(k.checksum));
			}
		} else if (cmd.equals("tree")) {
			List<OfflineComponent> list = all();
			rsp.add(String.valueOf(list.size()));
			for (OfflineComponent c : list) {
				record(c, rsp);
			}
		} else if (cmd.equals("read")) {
			rsp.add(String.valueOf(req.length - 1));
			for (int i = 1; i < req.length; i++) {
				record(comp(req[i]), rsp);
			}
		} else if (cmd.equals("write")) {
			OfflineComponent c = comp(req[1]);
			Slot slot = prop(c, req[2]);
			c.set(slot, Component.parseValue(slot, req[3]));
			changed(rsp, "", null, c);
		} else if (cmd.equals("invoke")) {
			OfflineComponent c = comp(req[1]);
			Slot slot = c.slot(req[2]);
			if (slot == null || !slot.isAction()) {
				throw new Exception("No action " + req[2] + " on " + c.path());
			}
			// The argument is only parsed, so a malformed one still fails, and no action of the
			// component runs here; only save and restart on the app have any effect, unlike the
			// Sedona VM, where invoke runs the action on the component.
			if (req.length > 3) {
				Component.parseValue(slot, req[3]);
			}
			if (c == app && slot.name.equals("save")) {
				app.encodeAppBinary(new File(ctl.dir, "app.sab"));
			}
			changed(rsp, "", null, c);
			return c == app && slot.name.equals("restart");
		} else if (cmd.equals("add")) {
			OfflineComponent parent = comp(req[1]);
			Type type = app.schema.type(req[2]);
			if (type == null) {
				throw new Exception("Unknown type " + req[2]);
			}
			if (parent.child(req[3]) != null) {
				throw new Exception("Duplicate name " + req[3] + " in " + parent.path());
			}
			OfflineComponent c = app.add(parent, type, req[3], -1);
			for (int i = 4; i + 1 < req.length; i += 2) {
				Slot slot = c.slot(req[i]);
				if (slot != null && slot.isProp()) {
					c.set(slot, Component.parseValue(slot, req[i + 1]));
				}
			}
			changed(rsp, String.valueOf(c.id()), null, c, parent);
		} else if (cmd.equals("delete")) {
			OfflineComponent c = comp(req[1]);
			if (c == app) {
				throw new Exception("Cannot delete the app");
			}
			List<OfflineComponent> gone = new ArrayList<OfflineComponent>();
			collect(c, gone);
			Set<Integer> ids = new LinkedHashSet<Integer>();
			for (OfflineComponent g : gone) {
				ids.add(g.id());
			}
			List<OfflineComponent> touched = new ArrayList<OfflineComponent>();
			touched.add(c.parent());
			for (Link l : app.links) {
				if (ids.contains(l.fromCompId) && !ids.contains(l.toCompId)) {
					touched.add(app.lookup(l.toCompId));
				}
				if (ids.contains(l.toCompId) && !ids.contains(l.fromCompId)) {
					touched.add(app.lookup(l.fromCompId));
				}
			}
			app.remove(c);
			changed(rsp, "", ids, touched.toArray(new OfflineComponent[touched.size()]));
		} else if (cmd.equals("rename")) {
			OfflineComponent c = comp(req[1]);
			OfflineComponent other = c.parent() == null ? null : c.parent().child(req[2]);
			if (other != null && other != c) {
				throw new Exception("Duplicate name " + req[2] + " in " + c.parent().path());
			}
			c.setName(req[2]);
			changed(rsp, "", null, c);
		} else if (cmd.equals("link") || cmd.equals("unlink")) {
			OfflineComponent from = comp(req[1]);
			OfflineComponent to = comp(req[3]);
			Link link = new Link(from.id(), slotId(from, req[2]), to.id(), slotId(to, req[4]));
			if (cmd.equals("link")) {
				for (Link l : app.links) {
					if (l.toCompId == link.toCompId && l.toSlotId == link.toSlotId) {
						throw new Exception("Slot " + to.path() + "." + to.type.slots[link.toSlotId].name + " is already linked");
					}
				}
				app.links.add(link);
			} else if (!app.links.remove(link)) {
				throw new Exception("No such link " + link);
			}
			changed(rsp, "", null, from, to);
		} else if (cmd.equals("putFile")) {
			Files.write(file(req[1]).toPath(), Base64.getDecoder().decode(req[2]));
		} else if (cmd.equals("renameFile")) {
			Files.move(file(req[1]).toPath(), file(req[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			throw new Exception("Unknown command " + cmd);
		}
		return false;
	}

	// a file of the device, by the base name of its uri
	private File file(String uri) {
		return new File(ctl.dir, new File(uri).getName());
	}

	private OfflineComponent comp(String id) throws Exception {
		OfflineComponent c = ctl.app.lookup(Integer.parseInt(id));
		if (c == null) {
			throw new Exception("Unknown component id " + id);
		}
		return c;
	}

	private static Slot prop(OfflineComponent c, String name) throws Exception {
		Slot slot = c.slot(name);
		if (slot == null || !slot.isProp()) {
			throw new Exception("No property " + name + " on " + c.path());
		}
		return slot;
	}

	private static int slotId(OfflineComponent c, String id) throws Exception {
		Slot slot = c.type.slot(Integer.parseInt(id));
		if (slot == null || !slot.isProp()) {
			throw new Exception("No property " + id + " on " + c.path());
		}
		return slot.id;
	}

	// answer of a change: result, removed ids, records of the components it concerned
	private void changed(List<String> rsp, String result, Set<Integer> removed, OfflineComponent... comps) {
		rsp.add(result);
		rsp.add(String.valueOf(removed == null ? 0 : removed.size()));
		if (removed != null) {
			for (int id : removed) {
				rsp.add(String.valueOf(id));
			}
		}
		Set<OfflineComponent> set = new LinkedHashSet<OfflineComponent>();
		for (OfflineComponent c : comps) {
			if (c != null) {
				set.add(c);
			}
		}
		rsp.add(String.valueOf(set.size()));
		for (OfflineComponent c : set) {
			record(c, rsp);
		}
	}

	// id, parent id, name, type, children ids, property values, links in and out
	private void record(OfflineComponent c, List<String> rsp) {
		rsp.add(String.valueOf(c.id()));
		rsp.add(String.valueOf(c.parentId()));
		rsp.add(c.name());
		rsp.add(c.type.qname);
		int[] kids = c.childrenIds();
		rsp.add(String.valueOf(kids.length));
		for (int k : kids) {
			rsp.add(String.valueOf(k));
		}
		List<String> props = new ArrayList<String>();
		for (Slot s : c.type.slots) {
			Value v = c.get(s);
			if (s.isProp() && v != null) {
				props.add(s.name);
				props.add(v.toString());
			}
		}
		rsp.add(String.valueOf(props.size() / 2));
		rsp.addAll(props);
		List<Link> links = new ArrayList<Link>();
		for (Link l : ctl.app.links) {
			if (l.fromCompId == c.id() || l.toCompId == c.id()) {
				links.add(l);
			}
		}
		rsp.add(String.valueOf(links.size()));
		for (Link l : links) {
			rsp.add(String.valueOf(l.fromCompId));
			rsp.add(String.valueOf(l.fromSlotId));
			rsp.add(String.valueOf(l.toCompId));
			rsp.add(String.valueOf(l.toSlotId));
		}
	}
}
