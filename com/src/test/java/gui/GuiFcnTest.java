package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import org.junit.jupiter.api.Test;

/* The row and column placing of GuiFcn, which no window of BASbackup uses. */
public class GuiFcnTest {

	// a pad to the east of a field, a field east of the pad, then a wider row under the first
	@Test
	void padsAndRows() {
		JPanel panel = new JPanel();
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		GuiFcn g = new GuiFcn(panel, layout, false);
		JTextField a = new JTextField();
		JTextField b = new JTextField();
		g.addSouth(a);
		g.addHpad(30);
		g.addEast(b);
		g.addSouth(new JTextField(), 400);
		panel.setSize(1000, 500);
		layout.layoutContainer(panel);
		assertEquals(a.getY(), b.getY());
		// A field given no width is 200 wide. b starts after that width, the 30 pad and
		// DEFAULT_PAD.
		assertEquals(a.getX() + 200 + 30 + GuiFcn.DEFAULT_PAD, b.getX());
		// The expected size is 444 by 58. The 400-wide second row does not widen the panel past
		// the first row's 444.
		assertEquals(new Dimension(10 + 200 + 30 + 4 + 200, 14 + 20 + 4 + 20), g.getMaxDims());
	}
}
