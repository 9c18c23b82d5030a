/*
 * A combo box whose items and change handling come from a TagBoxFcn object, which receives the box
 * and Element before fillComboBox runs. The listener is added after filling, so the initial items
 * never reach boxChanged, and events are ignored while the box is disabled.
 */
package gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import rdom.Element;

public class JTagBox extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;
	
	public JTagBox box = null;
	public static class TagBoxFcn {
		public JTagBox box = null;
		public Element element = null;
		public void fillComboBox() {/* for override */}
		public void boxChanged(ActionEvent ae) {/* for override */}
	}

	public TagBoxFcn fcn = null;

	public JTagBox(Element e, TagBoxFcn fcn) {
		super();
		box = this;
		this.fcn = fcn;
		if (fcn != null) {
			fcn.box = this;	
			if (e != null) fcn.element = e;			
			fcn.fillComboBox();
		}
		
		// A zero size lets GuiFcn's PREFERRED placement fall back to its defaults.
		setPreferredSize(new Dimension(0,0));
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
		    	if (! box.isEnabled()) return;
				if (box.fcn != null) box.fcn.boxChanged(ae);

			}});	
	}
}
