/*
 * Stand-in for the BAScontrol controller's rdom service: the web server's
 * /cgi-bin/xml-cgi, which takes one <rdom fcn="..."> request per HTTP POST and
 * answers <rdom rsp="ack|nak">...</rdom>. It works on the files of the run folder:
 * the documents "sts" and "sys" are sts.xml and sys.xml there; any other document
 * name is a file path whose base name is looked up in the folder.
 */
package controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RdomServer {
	private final File dir;
	private final Runnable reboot;
	private final HttpServer server;
	private final Map<String, StringBuilder> uploads = new HashMap<String, StringBuilder>();

	public RdomServer(File dir, int port, Runnable reboot) throws IOException {
		this.dir = dir;
		this.reboot = reboot;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/cgi-bin/xml-cgi", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		boolean rebootAfter = false;
		String reply;
		try {
			Element req = parse(ex.getRequestBody()).getDocumentElement();
			String fcn = req.getAttribute("fcn");
			String doc = req.getAttribute("doc");
			String path = req.getAttribute("path");
			String body = req.getTextContent().trim();
			switch (fcn) {
			case "get":
				reply = get(doc, path);
				break;
			case "gete":
				reply = gete(doc, path);
				break;
			case "load64":
				reply = load64(doc);
				break;
			case "save64":
				reply = save64(doc, Integer.parseInt(req.getAttribute("idx")), body);
				break;
			case "set":
				if (doc.equals("sys") && path.equals("reboot")) {
					System.out.println("rdom: reboot requested");
					rebootAfter = true;
					reply = ack("");
				} else if (doc.equals("sys") && path.equals("rtc_clear")) {
					System.out.println("rdom: RTC memory cleared");
					reply = ack("");
				} else {
					reply = nak("set not supported: " + doc + "/" + path);
				}
				break;
			// Only logs the request text and answers ack, so no FRAM is erased in this stub,
			// unlike the controller, which clears its FRAM on this request.
			case "fram":
				System.out.println("rdom: FRAM cleared (" + body + ")");
				reply = ack("");
				break;
			default:
				reply = nak("unknown fcn " + fcn);
			}
		} catch (Exception e) {
			reply = nak(e.toString());
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
		if (rebootAfter && reboot != null) {
			reboot.run();
		}
	}

	// the file that holds a document: sts.xml, sys.xml, or the base name of a file path
	private File file(String doc) {
		if (doc.equals("sts") || doc.equals("sys")) {
			return new File(dir, doc + ".xml");
		}
		return new File(dir, new File(doc).getName());
	}

	private String get(String doc, String path) throws Exception {
		File f = file(doc);
		if (!f.isFile()) {
			return nak("no document " + doc);
		}
		Node n = find(parse(f).getDocumentElement(), path);
		if (n == null) {
			return nak("no path " + path);
		}
		return ack(escape(n.getTextContent().trim()));
	}

	private String gete(String doc, String path) throws Exception {
		File f = file(doc);
		if (!f.isFile()) {
			return nak("no document " + doc);
		}
		Node n = find(parse(f).getDocumentElement(), path);
		if (!(n instanceof Element)) {
			return nak("no element " + path);
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(sw));
		return ack(sw.toString());
	}

	private String load64(String doc) throws IOException {
		File f = file(doc);
		if (!f.isFile()) {
			return nak("no file " + doc);
		}
		return ack(Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
	}

	// chunks come with idx 0, 1, 2 ... and the last one with idx -1
	private String save64(String doc, int idx, String chunk) throws IOException {
		StringBuilder sb = uploads.get(doc);
		if (idx == 0 || sb == null) {
			sb = new StringBuilder();
			uploads.put(doc, sb);
		}
		sb.append(chunk);
		if (idx == -1) {
			uploads.remove(doc);
			File f = file(doc);
			Files.write(f.toPath(), Base64.getDecoder().decode(sb.toString()));
			System.out.println("rdom: saved " + f.getName() + " (" + f.length() + " bytes)");
		}
		return ack("");
	}

	// path: segments joined by '/', "name[n]" for the n-th (from 0) same-named child,
	// ":attr" for an attribute; "/" or "" is the root element
	private static Node find(Element root, String path) {
		String attr = null;
		int colon = path.indexOf(':');
		if (colon >= 0) {
			attr = path.substring(colon + 1);
			path = path.substring(0, colon);
		}
		Element e = root;
		for (String seg : path.split("/")) {
			if (seg.isEmpty()) {
				continue;
			}
			int n = 0;
			int b = seg.indexOf('[');
			if (b >= 0) {
				n = Integer.parseInt(seg.substring(b + 1, seg.indexOf(']')));
				seg = seg.substring(0, b);
			}
			Element next = null;
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element && c.getNodeName().equals(seg) && n-- == 0) {
					next = (Element) c;
					break;
				}
			}
			if (next == null) {
				return null;
			}
			e = next;
		}
		if (attr != null) {
			return e.getAttributeNode(attr);
		}
		return e;
	}

	private static Document parse(File f) throws Exception {
		return builder().parse(f);
	}

	private static Document parse(InputStream is) throws Exception {
		return builder().parse(is);
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		db.setErrorHandler(new DefaultHandler());
		return db;
	}

	private static String ack(String content) {
		return "<rdom rsp=\"ack\">" + content + "</rdom>";
	}

	private static String nak(String reason) {
		return "<rdom rsp=\"nak\">" + escape(reason) + "</rdom>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
