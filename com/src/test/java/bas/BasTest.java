package bas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import bas.Bas.Enum.Baudrate;
import bas.Bas.Xml.ChnTag;
import bas.Bas.Xml.SysTag;
import gui.JTagBox;
import rdom.Element;

/*
 * The configuration rules of bas.Bas, which no window of BASbackup opens: channel data checks
 * and the system settings' boxes and fields.
 */
public class BasTest {

	// a default channel and the user's edits of its fields, checked against the whole channel
	@Test
	void channelData() {
		Element unit = new Element("unit_cfg");
		unit.setAttribute("type", "BAS_CTL");
		Element chn = Bas.Fcn.newChnVirtual();
		unit.addContent(chn);
		// The checks run on the channel placed under a BAS_CTL unit.
		assertTrue(Bas.Fcn.chnDataValid(chn), chn.error);

		Element lo = chn.getChild("scl_usr_lo");
		// isValid only checks: the field keeps its text "0".
		assertTrue(ChnTag.scl_usr_lo.isValid(lo, "-5"), chn.error);
		assertEquals("0", lo.getText());
		assertTrue(ChnTag.limit_lo.isValid(chn.getChild("limit_lo"), "0"), chn.error);
		// A failed check puts its message in the channel's error, not in the child's.
		assertFalse(ChnTag.initial_val.isValid(chn.getChild("initial_val"), "1e39"));
		assertEquals("Float value out of range", chn.error);
		assertFalse(ChnTag.alarm_hi.isValid(chn.getChild("alarm_hi"), "x"));
		assertEquals("Invalid number format", chn.error);
	}

	// the baud rate picked in its box is found again when the box is refilled; the NTP server
	// takes a host name
	@Test
	void systemSettings() {
		Element sys = new Element("bas_cfg");
		Bas.Fcn.initSys(sys);
		JTagBox box = new JTagBox(sys, new Baudrate.BaudrateFcn());
		// initSys gives 19200 baud.
		assertEquals(Baudrate.B_19200, box.getSelectedItem());
		box.setSelectedItem(Baudrate.B_9600);
		// Refilling the box must keep the user's choice.
		box.fcn.fillComboBox();
		assertEquals(Baudrate.B_9600, box.getSelectedItem());

		assertTrue(SysTag.ntp_server.isValid(sys.getChild("ntp_server"), SysTag.ntp_server.getDefault()));
		assertTrue(SysTag.ntp_server.isValid(sys.getChild("ntp_server"), "10.0.0.1"));
		// dns1 takes only an address, while ntp_server also takes a host name.
		assertFalse(SysTag.dns1.isValid(sys.getChild("dns1"), "pool.ntp.org"));
	}
}
