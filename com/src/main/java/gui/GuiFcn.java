/*
 * Builds a form on a JPanel by stacking Swing components with SpringLayout constraints. The
 * constructor first places an invisible zero-size anchor at the panel margins. After that,
 * addSouth stacks each component under the last one it added (northComp), and addEast places a
 * component to the right of the most recent entry in comps. Alongside the constraints, each
 * component's position is worked out from anchor preferred sizes and pads and kept in comps, which
 * getMaxDims uses to size the content. Several helpers change a default such as defVpad or
 * defWidth for one call and then restore it.
 */
package gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class GuiFcn {
	public static final int DEFAULT_HEIGHT = 20;
	public static final int DEFAULT_WIDTH = 200;
	public static final int DEFAULT_PAD = 4;
	public static final int DEFAULT_VPAD = 10;

	/**
	 * Gaps between stacked and side-by-side components; both start at DEFAULT_PAD, 4 pixels, and
	 * helpers such as addVpad, addHpad and addSouth(Component, int) swap them or defWidth out for
	 * one call and then restore them.
	 */
	public int defVpad = DEFAULT_PAD;
	public int defHpad = DEFAULT_PAD;
	public int defHeight = DEFAULT_HEIGHT;
	public int defWidth = DEFAULT_WIDTH;
	
	public int topMargin = 10;
	public int leftMargin = 10;
	/**
	 * Offset from the panel's east edge for PANEL_EAST components; it is negative so their right
	 * edge sits 10 pixels inside the panel.
	 */
	public int rightMargin = -10;
	public int rightPnlPad = 10;
	public int bottomMargin = 10;
	
	public JPanel panel;
	public SpringLayout layout;

	/**
	 * Component that the next addSouth stacks under; it starts as the invisible anchor and only
	 * addSouth moves it.
	 */
	private GuiComponent northComp;
	/**
	 * Every placed component in insertion order; the last entry is the anchor for addCompSouth,
	 * addCompEast and addEast.
	 */
	public ArrayList<GuiComponent> comps = new ArrayList<GuiComponent>();
	
	/**
	 * x and y are positions worked out by addComp from anchors' preferred sizes and pads, not read
	 * back from the component.
	 */
	public class GuiComponent {
		public Component comp;
		public int x;
		public int y;		
	}
	
	/**
	 * With subPanel set, the anchor goes at the panel's very corner with zero margins, and the
	 * margins are then restored.
	 */
	public GuiFcn(JPanel panel, SpringLayout layout, boolean subPanel) {
			
		int tmpLeftMargin = leftMargin;
		int tmpTopMargin = topMargin;
		
		this.panel = panel; this.layout = layout;
		
		if (subPanel) {
			leftMargin = 0;
			topMargin = 0;
			addFirst(panel,layout);
			leftMargin = tmpLeftMargin;
			topMargin = tmpTopMargin;
		}
		else
			addFirst(panel,layout);
	}

	private void addFirst(JPanel panel, SpringLayout layout) {
		//add an invisible first component so later ones have attachment points
		JTextField newComp = new JTextField("");

		panel.add(newComp);
		
		layout.putConstraint(SpringLayout.NORTH, newComp, 
				topMargin, SpringLayout.NORTH, panel);
		// Pinning south to its own north and east to its own west gives the anchor zero size, so
		// the first real component starts exactly at the margins.
		layout.putConstraint(SpringLayout.SOUTH, newComp, 
				0, SpringLayout.NORTH, newComp);

		layout.putConstraint(SpringLayout.WEST, newComp,
                leftMargin, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.EAST, newComp,
                0, SpringLayout.WEST, newComp);

        newComp.setPreferredSize(new Dimension(0,0));
   
        northComp = addComp(newComp,leftMargin,topMargin);
	}
	
	/**
	 * Largest x plus preferred width and largest y plus preferred height over all entries; one
	 * entry at (10,34) sized 200x20 gives 210x54.
	 */
	public Dimension getMaxDims() {
		int width = 0;
		int height = 0;
		
		Iterator<GuiComponent> it = comps.iterator();

		while (it.hasNext()) {
			GuiComponent g = it.next();
			Dimension d = g.comp.getPreferredSize();
			int tmp = g.x + d.width;
			if (tmp > width) width = tmp;
			tmp = g.y + d.height;
			if (tmp > height) height = tmp;
		}
		
		return new Dimension(width,height);
	}
	
	public GuiComponent addComp(Component cnew, int x, int y) {
		GuiComponent c = new GuiComponent();
		c.comp = cnew; c.x = x; c.y = y;
		comps.add(c);
		return c;
	}
	
	/**
	 * With the anchor at (10,10) sized 200x20 and pads of 4, SOUTH gives (10,34) and EAST gives
	 * (214,10); any other side returns null and records nothing.
	 */
	public GuiComponent addComp(Component cnew, GuiComponent anchor, int side) {

		Dimension d = anchor.comp.getPreferredSize();
		int x,y;
		
		if (side == SwingConstants.SOUTH) {
			x = anchor.x;
			y = anchor.y + d.height + defVpad;
		} else if (side == SwingConstants.EAST) {
			x = anchor.x + d.width + defHpad;
			y = anchor.y;
		} else {
			return null;
		}
		
		return addComp(cnew,x,y);
	}
	
	public GuiComponent addCompSouth(Component cnew) {
		GuiComponent anchor = comps.get(comps.size() -1);
		return addComp(cnew,anchor,SwingConstants.SOUTH);
	}
	
	public GuiComponent addCompEast(Component cnew) {
		GuiComponent anchor = comps.get(comps.size() -1);
		return addComp(cnew,anchor,SwingConstants.EAST);
	}
	
	/**
	 * How addSouth and addEast set the right edge: defWidth, the component's own preferred size,
	 * the panel's east edge less rightMargin, or the stacking reference's right edge.
	 */
	public static enum East {
		DEFAULT,
		PREFERRED,
		LAST_EAST,
		PANEL_EAST,
	}

	public void addSouth(Component newComp, East right){
		
		int height = defHeight;
		int width = defWidth;
		
		// No gap under the invisible anchor, so the first real component starts right at the top
		// margin.
		int vpad = (comps.size() == 1)?0:defVpad;
    	panel.add(newComp);

    	// A zero preferred dimension falls back to defHeight or defWidth.
    	if (right == East.PREFERRED) {
    		Dimension d = newComp.getPreferredSize();
    		if (d.height != 0) height = d.height;
    		if (d.width != 0) width = d.width;
    	}
    	
        layout.putConstraint(SpringLayout.NORTH, newComp, 
        		vpad, SpringLayout.SOUTH, northComp.comp);
        layout.putConstraint(SpringLayout.SOUTH, newComp, 
        		height, SpringLayout.NORTH, newComp);
        
        layout.putConstraint(SpringLayout.WEST, newComp,
                0, SpringLayout.WEST, northComp.comp);
        
        switch (right) {
        case DEFAULT: case PREFERRED: {
            layout.putConstraint(SpringLayout.EAST, newComp,
                    width, SpringLayout.WEST, newComp);
            break;
        }
        case PANEL_EAST: {
            width = 0;	// no preferred size
            layout.putConstraint(SpringLayout.EAST, newComp,
                    rightMargin, SpringLayout.EAST, panel);
            break;
        }
        case LAST_EAST: {
        	// Records the reference's current laid-out width, not its preferred width.
        	width= northComp.comp.getWidth();
            layout.putConstraint(SpringLayout.EAST, newComp,
                    0, SpringLayout.EAST, northComp.comp);
            break;
        }
        }
       
        // The preferred size is overwritten with the values used here so that later anchoring and
        // getMaxDims see them.
        newComp.setPreferredSize(new Dimension(width,height));
        
        northComp = addComp(newComp, northComp, SwingConstants.SOUTH);
    }

    public void addSouth(Component newComp, int width){
    	int tmp = defWidth;
    	defWidth = width;
    	addSouth(newComp,East.DEFAULT);
    	defWidth = tmp;
    }
    
    public void addSouth(Component newComp){
    	addSouth(newComp,East.DEFAULT);
    }
    
    public void addVpad(int height) {
    	//add a vertical pad of height pixels

    	int tmp = defVpad;
    	// Zero gap makes the pad touch the component above; its height reaches addSouth through
    	// the label's preferred size.
    	defVpad = 0;
    	JLabel l = new JLabel("");
    	l.setPreferredSize(new Dimension(DEFAULT_WIDTH,height));
    	addSouth(l,East.PREFERRED);
    	defVpad = tmp;
    }

    public void addHpad(int width) {
    	//add a horizontal pad of width pixels

    	int tmp = defHpad;
    	defHpad = 0;
    	JLabel l = new JLabel("");
    	l.setPreferredSize(new Dimension(width,DEFAULT_HEIGHT));
    	addEast(l,East.PREFERRED);
    	defHpad = tmp;
    }
    
    public void addEast(Component newComp, East right) {
		
		int height = defHeight;
		int width = defWidth;
		
		Component westComp = null;
		
		// LAST_EAST is not supported sideways, so such a call adds nothing.
		if (right == East.LAST_EAST) return;
		
    	panel.add(newComp);
    	
    	// If comps were empty, the exception is printed and westComp stays null.
    	try {
    		westComp = comps.get(comps.size() -1).comp; 
    	} catch (Exception e) {
			e.printStackTrace();
		}

    	if (right == East.PREFERRED) {
    		Dimension d = newComp.getPreferredSize();
    		if (d.height != 0) height = d.height;
    		if (d.width != 0) width = d.width;
    	}
    	
        layout.putConstraint(SpringLayout.NORTH, newComp, 
        		0, SpringLayout.NORTH, westComp);
        layout.putConstraint(SpringLayout.SOUTH, newComp, 
        		height, SpringLayout.NORTH, newComp);
        
        layout.putConstraint(SpringLayout.WEST, newComp,
                defHpad, SpringLayout.EAST, westComp);
        
        switch (right) {
        case DEFAULT: case PREFERRED: {
            layout.putConstraint(SpringLayout.EAST, newComp,
                    width, SpringLayout.WEST, newComp);
            break;
        }
        case PANEL_EAST: {
            layout.putConstraint(SpringLayout.EAST, newComp,
                    rightMargin, SpringLayout.EAST, panel);
            break;
        }
        case LAST_EAST: {
            break;
        }
        }
       
        newComp.setPreferredSize(new Dimension(width,height));
        
        // northComp is left unchanged, so the next addSouth still stacks under the last component
        // that addSouth placed.
        addCompEast(newComp);
    }

    public void addEast(Component newComp){
    	addEast(newComp,East.DEFAULT);
    }
    
    public void addSep() {
    	JSeparator sep = new JSeparator();		    
	    int tmp = defHeight;
	    // A 2-pixel-high rule that runs from the left column to the panel's right margin.
	    defHeight = 2;
	    addSouth(sep,GuiFcn.East.PANEL_EAST);
	    defHeight = tmp;
    }
}
