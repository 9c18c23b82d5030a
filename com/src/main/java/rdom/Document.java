/*
 * Holds an XML element tree that is either parsed from a local file or fetched from a device at
 * ip_addr, and wraps the XML request protocol used to read and change it. Local documents go
 * through XmlRequest.parseXml and are written back with an XML header. Hosted ones are reached by
 * filling an Fn template, sending it with XmlRequest.send, and checking the reply's error field
 * and then its rsp attribute for "ack". Failures set the shared error field and return -1 or null.
 * Fetched elements are bound back to this Document through setDocument.
 */
package rdom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class Document {
	/**
	 * Letter sent in the mode request: "W" for read-write, "R" for read-only.
	 */
	public enum FileMode {
		RDWR ("W"),
		RDONLY("R");
		
		public String mode;
		private FileMode(String mode) {
			this.mode = mode;
		}
	};
	
	/**
	 * Each constant is a String.format template whose placeholders are filled in order. The idx of
	 * fnGetText and fnSetText is %d, so it needs an integer; the other slots are %s. fnReboot,
	 * fnSort, fnFram and fnRTC have no placeholders and are sent unchanged.
	 */
	public enum Fn {
		fnLoad ("<rdom fcn=\"load\" doc=\"%s\"/>"),
		fnLoad64 ("<rdom fcn=\"load64\" doc=\"%s\"/>"),
		fnSave64 ("<rdom fcn=\"save64\" doc=\"%s\" idx=\"%s\">%s</rdom>"),
		fnOpen ("<rdom fcn=\"open\" doc=\"%s\"/>"),
		fnClose("<rdom fcn=\"close\" doc=\"%s\"/>"),
		fnMode("<rdom fcn=\"mode\" doc=\"%s\" mode=\"%s\"/>"),
		fnGetElement("<rdom fcn=\"gete\" doc=\"%s\" idx=\"%s\" mode=\"%s\"/>"),
		fnGetElementP("<rdom fcn=\"gete\" doc=\"%s\" path=\"%s\" mode=\"%s\"/>"),
		fnGetChildren("<rdom fcn=\"getc\" doc=\"%s\" idx=\"%s\"/>"),
		fnGetChildrenByName("<rdom fcn=\"getc\" doc=\"%s\" idx=\"%s\" name=\"%s\"/>"),
		fnGetText ("<rdom fcn=\"get\" doc=\"%s\" idx=\"%d\"/>"),
		fnSetText("<rdom fcn=\"set\" doc=\"%s\" idx=\"%d\">%s</rdom>"),
		fnGetTextP("<rdom fcn=\"get\" doc=\"%s\" path=\"%s\"/>"),
		fnSetTextP("<rdom fcn=\"set\" doc=\"%s\" path=\"%s\">%s</rdom>"),
		fnReboot ("<rdom fcn=\"set\" doc=\"sys\" path=\"reboot\">1</rdom>"),
		fnSort ("<rdom fcn=\"sort\" doc=\"null\"/>"),
		fnFram ("<rdom fcn=\"fram\">2431</rdom>"),
		fnRTC ("<rdom fcn=\"set\" doc=\"sys\" path=\"rtc_clear\">1</rdom>");
		
		public String format;
		private Fn(String format) {
			this.format = format;
		}
	};

	public String ip_addr = null;				// ip address of base device, null = not hosted
	public String docname = null;
	public String docPath = "./";
	/**
	 * A null root means the document is not open, as tested by isOpen.
	 */
	public Element root = null;

	/**
	 * Message from the last failed operation; the fetch methods and setText clear it on success.
	 */
	public String error = null;
	public boolean dirty = false;
	public boolean liveEdit = false;
	public boolean sort = false;

	private static final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	public Element.ElementFcn eFcn = null;
	public static final int DATA_SIZE = 512;		// size of each base64 chunk sent by save

	public Document() {}
	
	public Document(String name, String ip) {
		docname = name;
		ip_addr = ip;
	}
	
	public boolean isOpen() {
		if (root != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Only records the path and name; root stays null, so isOpen is false until a root is set.
	 */
	public static Document newLocal(String docPath) {
		Document doc = new Document();
		File file = new File(docPath);
		doc.docPath = docPath;
		doc.docname = file.getName();
		return doc;
	}

	/**
	 * Always returns a Document, so the caller must check error or isOpen. When the file is
	 * missing, docPath keeps its default "./".
	 */
	public static Document open(String docname) {
		Document doc = new Document();
		File file = new File(docname);
		if (!file.exists()) {
			doc.error = "File does not exist";
			return doc;
		}
		doc.docPath = docname;
		doc.docname = file.getName();
		try {
			FileInputStream fis = new FileInputStream(file);
			doc.root = XmlRequest.parseXml(fis);
			fis.close();
			// A parse failure comes back in root.error rather than as an exception, and is moved
			// to the document's error.
			if (doc.root.error == null) {
				doc.root.setDocument(doc);
			} else {
				doc.error = doc.root.error;
				doc.root = null;
			}
			return doc;
		} catch (FileNotFoundException e) {
			doc.root = null;
			doc.error = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			doc.root = null;
			doc.error = e.getMessage();
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Fetches the whole tree recursively from path "/". If the request fails, root stays null and
	 * getElement leaves the reason in error.
	 */
	public static Document openP(String ip_addr, String docname) {
		Document doc = new Document();
		doc.ip_addr = ip_addr;
		doc.docname = docname;
		doc.root = doc.getElement("/", true);
		return doc;
	}

	/**
	 * Writes the header and then the tree, returning 0 on success and -1 if the document is not
	 * open or writing fails.
	 */
	public int save(String filename) {
		int retval = 0;
		if (!isOpen())
			return -1;
		try {
			FileOutputStream fos = new FileOutputStream(new File(filename));
			fos.write(xmlHeader.getBytes());
			root.output(fos, 0);
			fos.close();
		} catch (IOException e) {
			retval = -1;
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Writes back to the path the document was opened from.
	 */
	public int save() {
		if (!isOpen())
			return -1;
		return save(docPath);
	}
	
	/**
	 * Needs root to be set, since it is output with no isOpen check. Unlike the local save, no XML
	 * header is added before base64 encoding.
	 */
	public int save(String ip_addr, String filename) {
		String subStr;
		int dataIdx, pktIdx, dataSize;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		root.output(bos,0);
		String dat64 = Base64.encodeBase64String(bos.toByteArray());

		dataSize = dat64.length();
		dataIdx = 0;
		pktIdx = 0;
		// For example, with 1200 base64 characters, packets go out as idx 0 (chars 0–511), idx 1
		// (512–1023), then the last 176 with idx -1. Exactly 512 characters goes as one packet
		// with idx -1. Empty output sends nothing and returns 0.
		while (dataSize > 0) {
			if (dataSize > DATA_SIZE) {
				subStr = dat64.substring(dataIdx, dataIdx+DATA_SIZE);
				dataIdx += DATA_SIZE;
				dataSize -= DATA_SIZE;
			} else {
				subStr = dat64.substring(dataIdx);
				// An idx of -1 tells the device that this chunk is the last.
				pktIdx = -1;
				dataSize = 0;
			}
			String xmlReq = String.format(Fn.fnSave64.format, filename, pktIdx++, subStr);
			Element rsp = XmlRequest.send(ip_addr, xmlReq);
			if (rsp.error != null) {
				error = rsp.error;
				return -1;
			}
			// Any reply other than ack stops the upload, leaving earlier chunks already sent.
			if (!rsp.getAttributeValue("rsp").equals("ack")) {
				error = rsp.text;
				return -1;
			}
		}
		return 0;
	}
	
	public int setMode(FileMode fm) {
		// A local document has no device, so this counts as success.
		if (ip_addr == null) return 0;
		String req = String.format(Fn.fnMode.format, docname, fm.mode);
		Element rute = XmlRequest.send(ip_addr, req);
		if (rute.error != null) { error = rute.error; return -1; }
		if (!rute.getAttributeValue("rsp").equals("ack")) { error = rute.text; return -1; }
		return 0;
	}
	
	public int setSort() {
		if (ip_addr == null) return 0;
		Element rute = XmlRequest.send(ip_addr, Fn.fnSort.format);
		if (rute.error != null) { error = rute.error; return -1; }
		if (!rute.getAttributeValue("rsp").equals("ack")) { error = rute.text; return -1; }
		return 0;
	}
	
	/**
	 * Static so it can be used without a document; doc may be null, in which case failures are
	 * reported only through the return value.
	 */
	public static int setReboot(Document doc, String ip_addr) {
		if (ip_addr == null) return 0;
		Element rute = XmlRequest.send(ip_addr, Fn.fnReboot.format);
		if (rute.error != null) { if (doc != null) doc.error = rute.error; return -1; }
		if (!rute.getAttributeValue("rsp").equals("ack")) { if (doc != null) doc.error = rute.text; return -1; }
		return 0;
	}

	public static int setClrFram(Document doc, String ip_addr) {
		if (ip_addr == null) return 0;
		Element rute = XmlRequest.send(ip_addr, Fn.fnFram.format);
		if (rute.error != null) { if (doc != null) doc.error = rute.error; return -1; }
		if (!rute.getAttributeValue("rsp").equals("ack")) { if (doc != null) doc.error = rute.text; return -1; }
		return 0;
	}

	public static int setClrRTC(Document doc, String ip_addr) {
		if (ip_addr == null) return 0;
		Element rute = XmlRequest.send(ip_addr, Fn.fnRTC.format);
		if (rute.error != null) { if (doc != null) doc.error = rute.error; return -1; }
		if (!rute.getAttributeValue("rsp").equals("ack")) { if (doc != null) doc.error = rute.text; return -1; }
		return 0;
	}

	public int close() {
		if (ip_addr == null) return 0;
		String req = String.format(Fn.fnClose.format, docname);
		Element rsp = XmlRequest.send(ip_addr, req);
		// Cleared before checking the reply, so the document counts as closed even when the close
		// request fails.
		root = null;
		if (rsp.error != null) { 
			error = rsp.text; 
			return -1; 
		} else if (!rsp.getAttributeValue("rsp").equals("ack")) {
			error = rsp.text;
			return -1; 
		}
		return 0;
	}
	

	public Element getRootElement() {
		return root;
	}
	
	public Element setRootElement(Element newRoot) {
		root = newRoot;
		return root;
	}
	
	/**
	 * Returns null for a local document or on failure. The reply's first child holds one element
	 * per child index. Integer.decode also accepts "0x" hex and leading-zero octal, and throws
	 * NumberFormatException on non-numeric text.
	 */
	public ArrayList<Integer> getChildList(int index, String name) {
		String req;
		ArrayList<Integer>list = new ArrayList<Integer>();
		if (ip_addr == null)
			return null;
		if (name == null)
			req = String.format(Fn.fnGetChildren.format, docname, index);
		else
			req = String.format(Fn.fnGetChildrenByName.format, docname, index, name);
		Element rute = XmlRequest.send(ip_addr, req);
		if (rute.error != null) { error = rute.text; return null; }
		if (!(rute.getAttributeValue("rsp").equals("ack"))) { error = rute.text; return null; }
		rute = rute.children.getFirst();
		error = null;
		for (Element e : rute.children) {
			list.add(Integer.decode(e.getText()));
		}
		return list;
	}

	public ArrayList<Integer> getChildList(int index) {
		return getChildList(index, null);
	}

	/**
	 * The mode sent is "R" for a recursive fetch and "N" otherwise. The requested index is stamped
	 * onto the returned element.
	 */
	public Element getElement(int index, boolean recursive) {
		String req;
		String mode = (recursive ? "R" : "N");
		if (ip_addr == null)
			return null;
		req = String.format(Fn.fnGetElement.format, docname, index, mode);
		Element rute = XmlRequest.send(ip_addr, req);
		if (rute.error != null) { error = rute.error; return null; }
		if (rute.getAttributeValue("rsp").equals("ack")) {
			error = null;
			rute = rute.children.getFirst();
			rute.setIndex(index);
			rute.setDocument(this);
			return rute;
		}
		error = rute.text;
		return null;
	}

	/**
	 * Same as the index form, except that no index is set on the returned element.
	 */
	public Element getElement(String path, boolean recursive) {
		String req;
		String mode = (recursive ? "R" : "N");
		if (ip_addr == null)
			return null;
		req = String.format(Fn.fnGetElementP.format, docname, path, mode);
		Element rute = XmlRequest.send(ip_addr, req);
		if (rute.error != null) { error = rute.error; return null; }
		if (rute.getAttributeValue("rsp").equals("ack")) {
			error = null;
			rute = rute.children.getFirst();
			rute.setDocument(this);
			return rute;
		}
		error = rute.text;
		return null;
	}

	/**
	 * The value is the reply element's own text, not the text of a child.
	 */
	public String getText(int index) {
		String req;
		if (ip_addr == null) return null;
		req = String.format(Fn.fnGetText.format, docname, index);
		Element rute = XmlRequest.send(ip_addr, req);
		if (rute.error != null) { error = rute.text; return null; }
		if (rute.getAttributeValue("rsp").equals("ack")) {
			error = null;
			return rute.text;
		}
		error = rute.text;
		return null;
	}

	public String getText(String path) {
		String req;
		if (ip_addr == null) return null;
		req = String.format(Fn.fnGetTextP.format, docname, path);
		Element rute = XmlRequest.send(ip_addr, req);
		if (rute.error != null) { error = rute.text; return null; }
		if (rute.getAttributeValue("rsp").equals("ack")) {
			error = null; 
			return rute.text;
		}
		error = rute.text;
		return null;
	}

	/**
	 * Returns -1 for a local document, unlike setMode and the other setters, which return 0 when
	 * there is no device.
	 */
	public int setText(int index, String value) {
		String req;
		if (ip_addr == null) return -1;
		req = String.format(Fn.fnSetText.format, docname, index, value);
		Element rute = XmlRequest.send(ip_addr, req);
		if (rute.error == null) {
			if (rute.getAttributeValue("rsp").equals("ack")) {
				error = null;
				return 0;
			} else {
				error = rute.text;
				return -1;
			}
		}
		error = rute.error;
		return -1;
	}

	
}
