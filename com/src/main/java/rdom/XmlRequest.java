package rdom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlRequest {
	public static final String CGI_PATH = "/cgi-bin/xml-cgi";
	/**
	 * 1 s to connect, 5 s for each read.
	 */
	public static final int CONNECT_TIMEOUT = 1000;		// ms
	public static final int READ_TIMEOUT = 5000;		// ms

	// Sends one rdom request to the controller at "host[:port]" (HTTP POST of the
	// request XML) and returns the root of the reply, <rdom rsp="ack|nak">.
	// Never returns null: on failure the returned element has error set.
	public static Element send(String hostPort, String xml) {
		try {
			// hostPort carries no scheme. A malformed host or port throws
			// IllegalArgumentException, caught below.
			HttpURLConnection con = (HttpURLConnection) URI.create("http://" + hostPort + CGI_PATH).toURL().openConnection();
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/xml");
			OutputStream os = con.getOutputStream();
			os.write(xml.getBytes(StandardCharsets.UTF_8));
			os.close();
			// Reading the code completes the request. The body of a non-200 reply is not parsed.
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Element rsp = new Element();
				rsp.error = "HTTP " + code + " " + con.getResponseMessage();
				return rsp;
			}
			InputStream is = con.getInputStream();
			Element rsp = parseXml(is);
			is.close();
			return rsp;
		} catch (IOException | IllegalArgumentException e) {
			Element rsp = new Element();
			rsp.error = e.toString();
			return rsp;
		}
	}

	// Parses an XML stream into an Element tree and returns its root.
	// Never returns null: a parse failure is reported in the root's error.
	public static Element parseXml(InputStream is) throws IOException {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler drops warnings and recoverable errors instead of printing them. Fatal
			// errors still throw SAXException.
			db.setErrorHandler(new DefaultHandler());
			org.w3c.dom.Document dom = db.parse(is);
			return toElement(dom.getDocumentElement());
		} catch (SAXException | ParserConfigurationException e) {
			Element root = new Element();
			root.error = e.getMessage();
			return root;
		}
	}

	/**
	 * Text and CDATA pieces are joined and trimmed. Comments and processing instructions are
	 * dropped.
	 */
	private static Element toElement(Node node) {
		Element e = new Element(node.getNodeName());
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			e.setAttribute(a.getName(), a.getValue());
		}
		StringBuilder sb = new StringBuilder();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				e.addContent(toElement(n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		String text = sb.toString().trim();
		// A leaf always gets text, possibly "". An element with children keeps null when only
		// whitespace lies between them: <a> <b/> </a> gives a.text null, <a/> gives "".
		if (e.children.size() == 0 || text.length() != 0) {
			e.text = text;
		}
		return e;
	}
}
