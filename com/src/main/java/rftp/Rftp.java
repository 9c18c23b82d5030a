package rftp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.codec.binary.Base64;

import rdom.Document;
import rdom.Element;
import rdom.XmlRequest;

public class Rftp {
	/**
	 * Base64 characters per packet, not file bytes.
	 */
	public static final int DATA_SIZE = 512;
	/**
	 * Shared by all calls; holds only the last failure.
	 */
	public static IOException err;

	// Put is used to copy file 'host_file' from local 
	// host to file 'target_file' on remote host 'ip_addr'
	// Return values:
	//        0  rPut successful
	//       -1  error occurred - err is IOException with message.
	public static int put(String ip_addr, String host_file, String target_file) {
		int retval = 0;
		try (RandomAccessFile raf = new RandomAccessFile(host_file, "r")) {

			long dataSize = raf.length();
			byte[] fileData = new byte[(int) dataSize];
			raf.read(fileData);
			String data64 = Base64.encodeBase64String(fileData);

			// A 1000-byte file gives 1336 Base64 characters: packets 0 and 1 carry 512 each,
			// packet -1 the last 312. Exactly 512 left go as the last packet. An empty file sends
			// nothing and returns 0.
			dataSize = data64.length();
			int dataIdx = 0;
			int pktIdx = 0;
			while (dataSize != 0) {
				String subStr;
				if (dataSize > DATA_SIZE) {
					subStr = data64.substring(dataIdx, dataIdx + DATA_SIZE);
					dataIdx += DATA_SIZE;
					dataSize -= DATA_SIZE;
				} else {
					subStr = data64.substring(dataIdx);
					// packet index -1 marks the last packet
					pktIdx = -1;
					dataSize = 0;
				}
				// Each packet is tried three times, always with the same index.
				int retry_count = 3;
				while (true) {
					String xmlReq = String.format(Document.Fn.fnSave64.format, target_file, pktIdx, subStr);
					Element rsp = XmlRequest.send(ip_addr, xmlReq);
					if (rsp.error == null && rsp.getAttributeValue("rsp").equals("ack")) {
						// After the last packet this makes pktIdx 0, but the loop ends, as
						// dataSize is 0.
						pktIdx += 1;
						break;
					}
					if (--retry_count == 0) {
						if (rsp.error != null) {
							err = new IOException("ERROR: rsp.error: " + rsp.error);
						} else {
							err = new IOException("ERROR: rdom rsp=NAK: " + rsp.getText());
						}
						retval = -1;
						break;
					}
				}
				// A failed packet ends the transfer; packets already sent are not taken back.
				if (retval == -1) {
					break;
				}
			}
		} catch (IOException e) {
			err = e;
			retval = -1;
		}
		return retval;
	}

	// Get is used to copy file 'target_file' from remote
	// host 'ip_addr' to file 'host_file' on local host.
	// Return values:
	//        0  rGet successful
	//       -1  error occurred - err is IOException with message.
	public static int get(String ip_addr, String host_file, String target_file) {
		int retval = 0;
		try {
			// The whole file comes back in one reply, Base64 in the root's text.
			String xmlReq = String.format(Document.Fn.fnLoad64.format, target_file);
			Element rsp = XmlRequest.send(ip_addr, xmlReq);
			if (rsp.error != null || !rsp.getAttributeValue("rsp").equals("ack")) {
				// A transport failure and a nak give the same message.
				err = new IOException("NAK received");
				return -1;
			}
			String response = rsp.getText();
			byte[] inpData = Base64.decodeBase64(response);
			int length = inpData.length;
			try (FileOutputStream fos = new FileOutputStream(host_file)) {
				fos.write(inpData, 0, length);
			}
		} catch (IOException e) {
			err = e;
			retval = -1;
		}
		return retval;
	}
	
}
