/*
 * Draws a rubber-band selection rectangle on a BackgroudFigure. Pressing clears the app's current
 * component selection and records the start point. Dragging sizes the figure's selectRec from that
 * point, and releasing zeroes the rectangle.
 */
package com.renlenix.draw;

import com.renlenix.xcpt.AppMain;

import java.util.Iterator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

public class DndForBack extends MouseMotionListener.Stub implements
		MouseListener {
	Point start;

	/**
	 * Registers for both mouse and motion events. The handlers cast the event source to
	 * BackgroudFigure, so the figure passed in must be one.
	 */
	public DndForBack(IFigure figure) {
		figure.addMouseMotionListener(this);
		figure.addMouseListener(this);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		start = null;
		BackgroudFigure f = (BackgroudFigure)e.getSource();
		f.selectRec.x=0;
		f.selectRec.y=0;
		f.selectRec.width=0;
		f.selectRec.height=0;
		f.repaint();
	}
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseDoubleClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		e.consume();
		start = e.getLocation();
		Iterator ir=AppMain.getApp().getCurrentSelectedComponentList().iterator();
		while(ir.hasNext()){
			ComponentFigure tmp=(ComponentFigure)ir.next();
			tmp.setBorder(new LineBorder(ColorConstants.black,1));
			tmp.setSelected(false);
		}
		AppMain.getApp().getCurrentSelectedComponentList().clear();
		System.out.printf("start=%d,%d\n",start.x,start.y);
	}

	/**
	 * Drags draw only after a press. getDifference gives the current point minus start, so
	 * dragging up or left yields a negative width or height.
	 */
	public void mouseDragged(MouseEvent e) {
		e.consume();
		if (start != null) {
			Point p = e.getLocation();
			Dimension d = p.getDifference(start);
			System.out.printf("end=%d,%d", p.x, p.y);
			BackgroudFigure f = (BackgroudFigure)e.getSource();
			f.selectRec.x = start.x;
			f.selectRec.y = start.y;
			f.selectRec.width=d.width;
			f.selectRec.height=d.height;
			f.repaint();
		}
	}
}
