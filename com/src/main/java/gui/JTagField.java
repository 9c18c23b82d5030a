/*
 * A text field bound to an Element: on Enter or loss of focus, its text is stored in the element
 * if element.isValid accepts it, and otherwise the text turns red. Escape restores the last stored
 * text, any other key resets the colour, and the TagFieldFcn callback runs after each successful
 * store.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import rdom.Element;

public class JTagField extends JTextField{
	private static final long serialVersionUID = 1L;
	/**
	 * Text last loaded from the element; unchanged text is not stored again and triggers no
	 * dataChanged.
	 */
	private String originalText = null;	
	private Element element = null;
	
	public static class TagFieldFcn {public void run(){/* to be overridden */}}
	private TagFieldFcn callback = new TagFieldFcn();

    public JTagField() {
    	super();	
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				selectAll();
			}
			@Override
			public void focusLost(FocusEvent e) {
        		verifyAndStore();
			}	
		});
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {

				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER: {
					verifyAndStore();
					break;
				}
				case KeyEvent.VK_ESCAPE: {
					if (originalText == null) break;
					setText(originalText);
					setForeground(Color.BLACK);
					break;
				}
				default: {
					setForeground(Color.BLACK);
				}
				}
			}
			
		});
    }

    public JTagField(Element e) {
    	this();
    	if (e != null) {
    		element = e;  			
    		updateText();
    	}
    	else {
    		// Without an element, every store attempt returns false.
    		setText("<null>");
    	}
    	setPreferredSize(new Dimension(0,0));
    }
    
    public void setCallback(TagFieldFcn cbk) {callback = cbk;}
	
    private boolean verifyAndStore(){
		boolean valid = true;
		
		if (element == null) {
			return false;
		}
		if (getText().equals(originalText)) {
			return true;
		}
		
		valid = element.isValid(getText());	    				

		if (valid) {
			element.setText(getText());
			// Reloads the text from the element so the field shows what was stored, then notifies
			// the element and the callback.
			updateText();
			element.dataChanged();
			callback.run();
		} else {
			setForeground(Color.red);
		}

		return valid;
	}

    public void updateText() {
		originalText = element.getText();
		setText(originalText);			
	}
}
