/*
 * A modal dialog for choosing a key frame image, held as a size plus an array of ARGB pixels. The
 * key frame can come from the constructor arguments, from an image file, or from the latest frame
 * passed to setCurrentFrame. Each change goes through updateImage, which shows the picture and
 * enables OK, followed by a re-pack within screen limits. doModal blocks until the dialog closes
 * and reports whether OK was pressed; callers then read the result through the two getters.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.Frame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class KeyFrameDialog extends JDialog {
	
	private static final Logger _logger = Logger.getLogger(KeyFrameDialog.class.getName());

	private Dimension _keyFrameSize;
	private int[] _keyFramePixels;
	
	/**
	 * Latest frame snapshot from setCurrentFrame, guarded by the dialog's monitor and shared with
	 * the current-frame button's action.
	 */
	private Dimension _currentFrameSize;
	private int[] _currentFramePixels;
	
	private final JLabel _imageLabel;
	private final JButton _currentFrameButton;
	private final JButton _readFromFileButton;
	private final JButton _okButton;
	
	/**
	 * Set only by the OK button; closing through cancel or the window leaves it false.
	 */
	private boolean _okPressed;

	public KeyFrameDialog(JFrame parent, Dimension keyFrameSize, int[] keyFramePixels) {
		super(parent, "背景フレームの設定", true);
		// Size and pixels must be given together or both left null; supplying only one throws
		// IllegalArgumentException. Both are cloned, so later changes by the caller do not reach
		// the dialog.
		if (keyFrameSize != null && keyFramePixels != null) {
			_keyFrameSize = (Dimension)keyFrameSize.clone();
			_keyFramePixels = keyFramePixels.clone();
		}
		else if (keyFrameSize != null || keyFramePixels != null) {
			throw new IllegalArgumentException();
		}
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());
		
		_imageLabel = new JLabel("背景フレームが設定されていません", SwingConstants.CENTER);
		_imageLabel.setForeground(Color.WHITE);
		JScrollPane scrollPane = new JScrollPane(_imageLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getViewport().setBackground(Color.BLACK);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		add(scrollPane, BorderLayout.CENTER);

		_currentFrameButton = new JButton("現在のフレーム");
		_readFromFileButton = new JButton("ファイルから読み込む...");
		_okButton = new JButton("OK");
		JButton cancelButton = new JButton("キャンセル");

		// The current-frame button stays disabled until the first setCurrentFrame call, and OK
		// until updateImage shows a key frame.
		_currentFrameButton.setEnabled(false);
		_okButton.setEnabled(false);
		
		_okButton.setPreferredSize(cancelButton.getPreferredSize());
		_okButton.setMinimumSize(cancelButton.getMinimumSize());
		
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.setBorder(BorderFactory.createEmptyBorder(Nukimas.MACOSX ? 7 : 12, 10, 10, 10));
		buttonBox.add(_currentFrameButton);
		buttonBox.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonBox.add(_readFromFileButton);
		buttonBox.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonBox.add(Box.createHorizontalGlue());
		// With Nukimas.MACOSX set, cancel comes before OK; otherwise OK comes first.
		buttonBox.add(Nukimas.MACOSX ? cancelButton : _okButton);
		buttonBox.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonBox.add(Nukimas.MACOSX ? _okButton : cancelButton);
		add(buttonBox, BorderLayout.SOUTH);
		
		_currentFrameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				currentFrameToKeyFrame();
			}
		});
		
		_readFromFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				readKeyFrameFromFile();
			}
		});
		
		_okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_okPressed = true;
				dispose();
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		getRootPane().setDefaultButton(_okButton);
		updateImage();

		packWithSizeLimit(true);
	}
	
	/**
	 * Packs the dialog, enforces a minimum of 600x400 (500x300 in small mode), then caps the size
	 * at the screen with 30 pixels kept free at the bottom. When setLocationForce is true, it
	 * centers the dialog horizontally over the owner and places the top at two fifths of the spare
	 * height. An owner at (0,0) of 800x600 with a 600x400 dialog gives (100, 80). Negative
	 * coordinates become 100, and the dialog is then pushed back inside the right and bottom
	 * screen edges.
	 */
	private void packWithSizeLimit(boolean setLocationForce) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		pack();
		if (Boolean.getBoolean("nukimas2.KeyFrameDialog.SmallMode")) {
			setSize(Math.max(getWidth(), 500), Math.max(getHeight(), 300));
		}
		else {
			setSize(Math.max(getWidth(), 600), Math.max(getHeight(), 400));
		}
		setSize(Math.min(getWidth(), screenSize.width), Math.min(getHeight(), screenSize.height - 30));
		if (setLocationForce) {
			Dimension ownerSize = getOwner().getSize();
			Point ownerLocation = getOwner().getLocation();
			int x = ownerLocation.x + (ownerSize.width - getWidth()) / 2;
			int y = ownerLocation.y + (ownerSize.height - getHeight()) * 2 / 5;
			setLocation(x < 0 ? 100 : x, y < 0 ? 100 : y);
		}
		if (getX() + getWidth() > screenSize.width) {
			setLocation(screenSize.width - getWidth(), getY());
		}
		if (getY() + getHeight() > screenSize.height - 30) {
			setLocation(getX(), screenSize.height - getHeight() - 30);
		}
	}
	
	private void updateImage() {
		if (_keyFrameSize != null && _keyFramePixels != null) {
			// Reads the pixels as default-model ARGB ints, one row of _keyFrameSize.width per scan
			// line.
			MemoryImageSource imageSource = new MemoryImageSource(_keyFrameSize.width, _keyFrameSize.height, ColorModel.getRGBdefault(), _keyFramePixels, 0, _keyFrameSize.width);
			Image image = createImage(imageSource);
			// Small mode, switched on by a system property, scales the preview to a fixed 512x288
			// icon; the stored pixels keep their full size.
			if (Boolean.getBoolean("nukimas2.KeyFrameDialog.SmallMode")) {
				BufferedImage smallImage = new BufferedImage(512, 288, BufferedImage.TYPE_INT_ARGB);
				Graphics g = smallImage.getGraphics();
				g.drawImage(image, 0, 0, 512, 288, null);
				image = smallImage;
			}
			_imageLabel.setText(null);
			_imageLabel.setIcon(new ImageIcon(image));
			// OK is never disabled again once a key frame has been shown.
			_okButton.setEnabled(true);
		}
	}
	
	private void readKeyFrameFromFile() {
		FileDialog dialog = new FileDialog(this, "背景フレームの読み込み", FileDialog.LOAD);
		dialog.setVisible(true);
		String filename = dialog.getFile();
		// A null file name means the file dialog was cancelled.
		if (filename == null) {
			return;
		}
		File file = new File(dialog.getDirectory(), filename);
		BufferedImage image = null;
		try {
			image = ImageIO.read(file);
		}
		catch (IOException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		// ImageIO.read returns null when no reader handles the file, so both that case and an
		// IOException end in the error alert.
		if (image == null) {
			Alert.show(this, "エラー", "ファイルの読み込みに失敗しました: " + file.getName());
			return;
		}
		
		int w = image.getWidth();
		int h = image.getHeight();
		_keyFrameSize = new Dimension(w, h);
		// getRGB yields default-model ARGB ints with scansize w, the layout updateImage expects.
		_keyFramePixels = image.getRGB(0, 0, w, h, null, 0, w);
		updateImage();
		packWithSizeLimit(false);
	}
	
	private void currentFrameToKeyFrame() {
		synchronized (this) {
			if (_currentFrameSize == null || _currentFramePixels == null) {
				return;
			}
			// The key frame shares the snapshot arrays. setCurrentFrame later assigns fresh copies
			// instead of writing into these, so the key frame does not follow newer frames.
			_keyFrameSize = _currentFrameSize;
			_keyFramePixels = _currentFramePixels;
		}
		updateImage();
		packWithSizeLimit(false);
	}
	
	public void setCurrentFrame(Frame frame) {
		synchronized (this) {
			_currentFrameSize = (Dimension)frame.getSize().clone();
			_currentFramePixels = frame.getPixels().clone();
		}
		// The button change is posted to the Swing event thread, so this method can be called from
		// any thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_currentFrameButton.setEnabled(true);
			}
		});
	}
	
	/**
	 * setVisible on this modal dialog returns only after it is disposed by OK, cancel or the close
	 * button.
	 */
	public boolean doModal() {
		setVisible(true);
		return _okPressed;
	}
	
	public Dimension getKeyFrameSize() {
		return _keyFrameSize;
	}
	
	/**
	 * Returns the stored array itself, not a copy; it is null when no key frame was ever set.
	 */
	public int[] getKeyFramePixels() {
		return _keyFramePixels;
	}
}
