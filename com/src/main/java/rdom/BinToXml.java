/*
 * Rebuilds an Element tree from two little-endian binary files, one holding fixed 20-byte element
 * records and one holding strings, and writes the tree as XML. binToXml loads both files into
 * static buffers, then addEle walks the records from record 0. It follows child and next links
 * recursively, using a static stack whose top is the parent being filled. Names, texts and
 * attribute values are offsets of zero-terminated strings that getText reads. printString and
 * dumpStrings dump a length-prefixed string layout to the console.
 */
package rdom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class BinToXml {

	public static final int ELE_SIZE = 20;	
	public static final int HN_SIZE = 8;
	public static final int NULL_E = -1;
	public static final int ELE_BAD = -2;
	
	/**
	 * Six 16-bit fields followed by two 32-bit string offsets. getShort sign-extends, so a stored
	 * 0xFFFF reads as NULL_E. Record 3 starts at byte 60 and is accepted only if 60 is no more
	 * than capacity minus 20; otherwise flags becomes ELE_BAD.
	 */
	public static class BinEle {
		int flags = NULL_E;
		int parent = NULL_E;
		int child = NULL_E;
		int prev = NULL_E;
		int next = NULL_E;
		int attr = NULL_E;
		int name = 0;
		int text = 0;
		
		BinEle (int index){
			index *= ELE_SIZE;
			if (index > ele_bb.capacity() - ELE_SIZE || index < 0) {
				flags = ELE_BAD;
				return;
			}			
			ele_bb.position(index);
			flags = ele_bb.getShort();
			parent = ele_bb.getShort();
			child = ele_bb.getShort();
			prev = ele_bb.getShort();
			next = ele_bb.getShort();
			attr = ele_bb.getShort();
			name = ele_bb.getInt();
			text = ele_bb.getInt();
		}		
	}
	
	public static Stack<Element> stack = new Stack<Element>(); //of Element
	private static Set<Integer> visitedEles = new HashSet<Integer>();
	public static byte[] ele_byte_array;
	public static byte[] str_byte_array;    
	public static ByteBuffer ele_bb;
    public static ByteBuffer str_bb;
	
	/**
	 * An out-of-range index, or a string with no zero terminator, yields an error string instead
	 * of throwing.
	 */
	public static String getText(int index) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		if (index >= str_bb.capacity() || index < 0) {
			return "ERROR: illegal index : " + Integer.toString(index);
		}
		str_bb.position(index);

		try {
			while(true) {
				byte dchar = str_bb.get();
				if (dchar == 0) break;
				bos.write(dchar);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR: read past end of buffer";
		}
		return bos.toString();
	}
	
    public static void addEle(int index) {

    	// A record reached twice through looping links is reported and skipped, which also ends
    	// the recursion.
    	if (!visitedEles.add(index)) {
    		System.out.printf("Bad element %d\n", index);
    		return;
    	}

    	// The element is attached before its record is checked, so a bad record still leaves an
    	// empty child.
    	Element e = new Element();
    	Element root = stack.peek();
    	root.children.add(e);
    	
    	BinEle be = new BinEle(index);
    	if (be.flags == ELE_BAD) {
    		System.out.printf("Bad element %d\n", index);
    		return;
    	}
    	e.name = getText(be.name);
    	
		if (be.text != NULL_E) e.text = getText(be.text);

		if (be.attr != NULL_E) {
			Set<Integer> seenAttrs = new HashSet<Integer>();
			// Attributes form their own chain through next; seenAttrs ends the loop if the chain
			// revisits a record.
			for (int attrIdx = be.attr; attrIdx != NULL_E && seenAttrs.add(attrIdx);) {
				BinEle attrBe = new BinEle(attrIdx);
				Element attr = new Element();
				attr.name = getText(attrBe.name);
				attr.text = getText(attrBe.text);
				e.attributes.add(attr);
				attrIdx = attrBe.next;
			}
		}
		// Pushing e makes it the parent for its whole child chain, and popping restores the
		// current parent before siblings are added.
		if (be.child != NULL_E) {
			stack.push(e);
			addEle(be.child);
			stack.pop();
		}
 		// Siblings are handled by recursion, so each sibling adds one call level.
 		if (be.next != NULL_E) addEle(be.next);
	}

	/**
	 * Prints one entry: a 4-byte length, 4 skipped header bytes, then len bytes with unprintable
	 * ones shown as '$'. Returns the next offset, so len 5 at idx 0 gives 13; lengths outside 1 to
	 * 127 return -1.
	 */
	public static int printString(ByteBuffer bb, int idx, int size) { 
		bb.position(idx);
    	
		int len = bb.getInt();
		if (len <= 0 || len >= 128 ) {
			//error,text too long
			System.out.println("Error: string too large:"+Integer.toString(len)+" at index " + Integer.toString(idx));
			return -1;
		}
		bb.getInt();
    	int retval = idx + HN_SIZE + len ;
    	char [] car = new char[len];
    	
    	for (int i =0; i < len; i++) {
    		byte dbyte = bb.get();
        	if (dbyte < 0 || (dbyte > 0 && dbyte < ' ') || (dbyte >= 0x7f)) {
        		dbyte = '$';
        	}
    		car[i] = (char) dbyte;
    		if (dbyte == 0) break;
    	}
		String text = String.valueOf(car);
		System.out.println("Len="+Integer.toString(len)+" Text="+text);
    	return (retval);
	}  
	
	/**
	 * Walks entries from offset 0 up to size and returns -1 at the first bad length.
	 */
	public static int dumpStrings(ByteBuffer bar, int size) {
		int idx = 0;

		while (idx < size) {
			int nextIdx = printString(bar, idx, size);
			if (nextIdx < 0 ) return(-1);
			idx = nextIdx;
		}
		
		return (0);
	}
    public static int binToXml(String eleName, String strName, String xmlName) {
    	
    	File eleFile = new File(eleName);
    	File strFile = new File(strName);

    	Element root = new Element();
    	    	
    	try {
        	int eleSize = (int) eleFile.length();
        	int strSize = (int) strFile.length();
       		ele_byte_array = new byte [eleSize];
       		str_byte_array = new byte [strSize];
       		ele_bb = ByteBuffer.wrap(ele_byte_array);
       		str_bb = ByteBuffer.wrap(str_byte_array);
       		ele_bb.order(ByteOrder.LITTLE_ENDIAN);
       		str_bb.order(ByteOrder.LITTLE_ENDIAN);
       		
       		FileInputStream eleFis = new FileInputStream(eleFile);
       		FileInputStream strFis = new FileInputStream(strFile);
       		eleFis.read(ele_byte_array, 0, eleSize);
       		strFis.read(str_byte_array, 0, strSize);
       		eleFis.close();
       		strFis.close();
    		
	    	// root is a placeholder parent, and clearing visitedEles keeps records from an earlier
	    	// call from being skipped.
	    	stack.push(root);
	    	visitedEles.clear();
	    	addEle(0);
    		
        	FileOutputStream xmlFos = new FileOutputStream(xmlName);
        	// The first child, built from record 0, is the document element that gets written.
        	root.children.get(0).output(xmlFos, 0);
        	xmlFos.close(); 
    	} catch (FileNotFoundException e) {
    		e.printStackTrace(); 
    		return (-1);
    	} catch (IOException e){
    		e.printStackTrace(); 
    		return (-1);
    	}
    	 
		return 0;
    }
}
