/*
 * Canvas that paints one SWT image at its top-left corner. setImage shows a single image, while
 * setImages composes the frames of an animation onto an off-screen image that covers every frame,
 * then advances them with Display.timerExec, honouring each frame's disposal method and delay. The
 * field image is the only image painted, and it is owned here: setShown disposes the previous one,
 * and the dispose listener stops the timer and frees it. Both setters call stop first, so an older
 * runnable finds itself replaced and stops drawing.
 */
package com.renlenix.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows an image, or plays the frames of an animated GIF with their delays.
 */
public class ImageViewer extends Canvas {
	private Image image;
	/**
	 * Copy of the whole screen taken before a DM_FILL_PREVIOUS frame is drawn; disposeFrame
	 * restores that frame's area from it and then frees it.
	 */
	private Image saved;
	private ImageData[] imageDatas;
	/**
	 * Index of the frame now on screen; loops counts the passes through the frames, checked
	 * against repeatCount.
	 */
	private int current;
	private int repeatCount;
	private int loops;
	private Runnable animation;

	public ImageViewer(Composite parent) {
		super(parent, SWT.NONE);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (image != null)
					e.gc.drawImage(image, 0, 0);
			}
		});
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				stop();
				setShown(null);
			}
		});
	}

	public void setImage(ImageData imageData) {
		stop();
		setShown(new Image(getDisplay(), imageData));
		redraw();
	}

	/** plays the frames; repeatCount 0 = for ever */
	public void setImages(ImageData[] imageDatas, int repeatCount) {
		stop();
		this.imageDatas = imageDatas;
		this.repeatCount = repeatCount;
		loops = 0;
		current = 0;
		// Example: frames at (0,0) sized 10x10 and at (5,5) sized 10x10 give a 15x15 screen.
		// Starting at 1 keeps the image at least 1x1.
		int w = 1, h = 1;
		for (int i = 0; i < imageDatas.length; i++) {
			w = Math.max(w, imageDatas[i].x + imageDatas[i].width);
			h = Math.max(h, imageDatas[i].y + imageDatas[i].height);
		}
		Image screen = new Image(getDisplay(), w, h);
		GC gc = new GC(screen);
		gc.setBackground(getBackground());
		gc.fillRectangle(0, 0, w, h);
		gc.dispose();
		setShown(screen);
		drawFrame(0);
		animation = new Runnable() {
			public void run() {
				// A runnable that stop or a later setImages has replaced finds animation changed
				// and ends without rescheduling itself.
				if (isDisposed() || animation != this)
					return;
				// With repeatCount 2, the first arrival at the last frame makes loops 1 and
				// playback goes on; the second makes it 2 and stops, leaving the last frame shown.
				if (current == ImageViewer.this.imageDatas.length - 1 && ImageViewer.this.repeatCount > 0
						&& ++loops >= ImageViewer.this.repeatCount) {
					animation = null;
					return;
				}
				disposeFrame(ImageViewer.this.imageDatas[current]);
				current = (current + 1) % ImageViewer.this.imageDatas.length;
				drawFrame(current);
				getDisplay().timerExec(delay(current), this);
			}
		};
		getDisplay().timerExec(delay(0), animation);
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		Rectangle b = image == null ? new Rectangle(0, 0, 0, 0) : image.getBounds();
		return new Point(wHint == SWT.DEFAULT ? b.width : wHint, hHint == SWT.DEFAULT ? b.height : hHint);
	}

	private void drawFrame(int i) {
		ImageData d = imageDatas[i];
		if (d.disposalMethod == SWT.DM_FILL_PREVIOUS) {
			Rectangle b = image.getBounds();
			saved = new Image(getDisplay(), b.width, b.height);
			GC gc = new GC(saved);
			gc.drawImage(image, 0, 0);
			gc.dispose();
		}
		Image frame = new Image(getDisplay(), d);
		GC gc = new GC(image);
		gc.drawImage(frame, d.x, d.y);
		gc.dispose();
		frame.dispose();
		redraw();
	}

	// undoes a frame as its disposal method asks before the next one is drawn
	private void disposeFrame(ImageData d) {
		GC gc = new GC(image);
		if (d.disposalMethod == SWT.DM_FILL_BACKGROUND) {
			gc.setBackground(getBackground());
			gc.fillRectangle(d.x, d.y, d.width, d.height);
		} else if (d.disposalMethod == SWT.DM_FILL_PREVIOUS && saved != null) {
			gc.drawImage(saved, d.x, d.y, d.width, d.height, d.x, d.y, d.width, d.height);
		}
		gc.dispose();
		if (saved != null) {
			saved.dispose();
			saved = null;
		}
	}

	private int delay(int i) {
		// GIF delays are in hundredths of a second, so delayTime 5 gives 50 ms; anything under 20
		// ms, such as 0 or 1, falls back to 100 ms.
		int ms = imageDatas[i].delayTime * 10;
		return ms < 20 ? 100 : ms;
	}

	private void stop() {
		if (animation != null && !isDisposed())
			getDisplay().timerExec(-1, animation);
		animation = null;
		if (saved != null) {
			saved.dispose();
			saved = null;
		}
	}

	private void setShown(Image newImage) {
		if (image != null)
			image.dispose();
		image = newImage;
	}
}
