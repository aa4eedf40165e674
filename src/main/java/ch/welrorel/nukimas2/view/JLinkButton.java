/*
 * Draws a button as underlined link-style text. The constructor turns off border and focus
 * painting, and mouse listeners switch the foreground between the normal, hover and active colors.
 * The preferred size is recomputed from font metrics whenever the text or font changes or the
 * button joins a hierarchy. paintComponent draws the underline and a dotted focus rectangle
 * itself.
 */
package ch.welrorel.nukimas2.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

public class JLinkButton extends JButton {
	
	private static final long serialVersionUID = -5860661900556048674L;
	
	/**
	 * Dashed one pixel on and one pixel off, used for the focus rectangle that replaces the
	 * disabled default focus painting.
	 */
	private static final Stroke FOCUS_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[]{ 1, 1 }, 0);
	
	/**
	 * Stays true between press and release, so re-entering the button during a drag shows the
	 * active color rather than the hover color.
	 */
	private boolean _mousePressed = false;
	
	private Color _normalColor = Color.BLUE;
	private Color _hoverColor = new Color(0x6FFF);
	private Color _activeColor = Color.RED;
	private Color _focusStrokeColor = Color.GRAY;

	public JLinkButton() {
		this(null);
	}
	
	public JLinkButton(String text) {
		super(text);
		// The bottom margin of 2 leaves room beneath the text for the underline drawn in
		// paintComponent.
		setMargin(new Insets(0, 2, 2, 2));
		setBorderPainted(false);
		setFocusPainted(false);
		setForeground(_normalColor);
		
		// getGraphics returns null until the button is displayable, so the size is recomputed once
		// the button is placed in a shown hierarchy.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				updatePreferredSize();
			}
		});
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String name = e.getPropertyName();
				if (name.equals("text") || name.equals("font")) {
					updatePreferredSize();
				}
			}
		});
		
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setForeground(_mousePressed ? _activeColor : _hoverColor);
			}
			public void mouseExited(MouseEvent e) {
				setForeground(_normalColor);
			}
			public void mousePressed(MouseEvent e) {
				setForeground(_activeColor);
				_mousePressed = true;
			}
			public void mouseReleased(MouseEvent e) {
				// A release inside the button goes back to the hover color, one outside it to the
				// normal color.
				setForeground(contains(e.getPoint()) ? _hoverColor : _normalColor);
				_mousePressed = false;
			}
		});
	}
	
	/**
	 * Width is the text's string width plus the left and right insets, and height is the font
	 * height plus the top and bottom insets. Nothing changes while there is no graphics context or
	 * no text.
	 */
	private void updatePreferredSize() {
		Graphics g = getGraphics();
		String text = getText();
		if (g != null && text != null) {
			FontMetrics fm = g.getFontMetrics();
			int width = fm.stringWidth(text);
			int height = fm.getHeight();
			Insets insets = getInsets();
			setPreferredSize(new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom));
		}
	}
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Dimension size = getSize();
		Insets insets = getInsets();
		// Draws the underline along the bottom inset, reaching one pixel past the left and right
		// insets.
		g.drawLine(insets.left - 1, size.height - insets.bottom, size.width - insets.right + 1, size.height - insets.bottom);
		if (isFocusOwner()) {
			g.setColor(_focusStrokeColor);
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke(FOCUS_STROKE);
			g2.drawRect(0, 0, size.width - 1, size.height - 1);
		}
	}
	
	public Color getNormalColor() {
		return _normalColor;
	}
	
	/**
	 * The color setters only store the value; a new color shows on the next mouse event that
	 * applies it.
	 */
	public void setNormalColor(Color normalColor) {
		_normalColor = normalColor;
	}
	
	public Color getHoverColor() {
		return _hoverColor;
	}
	
	public void setHoverColor(Color hoverColor) {
		_hoverColor = hoverColor;
	}
	
	public Color getActiveColor() {
		return _activeColor;
	}
	
	public void setActiveColor(Color activeColor) {
		_activeColor = activeColor;
	}
	
	public Color getFocusStrokeColor() {
		return _focusStrokeColor;
	}
	
	public void setFocusStrokeColor(Color focusStrokeColor) {
		_focusStrokeColor = focusStrokeColor;
	}
}
