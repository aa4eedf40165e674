/*
 * Keeps only the chosen people in a frame that shows two or three figures. doFilter groups every
 * pixel with non-zero alpha into blobs through BlobDetection and drops blobs smaller than a
 * quarter of the largest one. It then orders the remaining blobs from left to right and erases the
 * unselected ones from the frame's own pixels. The editor component writes the volatile selection
 * fields from Swing listeners, and doFilter reads those fields for each frame. With debug mode on,
 * validateTrackInfo adds an extra track, and doFilter appends a frame for it that shows the
 * unfiltered image with red blob outlines.
 */
package ch.welrorel.nukimas2.filters;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.AbstractSimpleFilter;
import ch.welrorel.nukimas2.core.ArrayPool;
import ch.welrorel.nukimas2.core.FilterException;
import ch.welrorel.nukimas2.core.FilterObserver;
import ch.welrorel.nukimas2.core.Frame;
import ch.welrorel.nukimas2.core.FrameSet;
import ch.welrorel.nukimas2.core.TrackInfo;
import ch.welrorel.nukimas2.filters.BlobDetection.Blob;
import ch.welrorel.nukimas2.view.CollapsibleView;
import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * デュオ・トリオからの切り出しフィルタ。
 * 「デュオ」もしくは「トリオ」の映像から、選択した位置の人物だけを残す。
 */
public class SelectFromDuoTrio extends AbstractSimpleFilter {
	private static final long serialVersionUID = -4402042431181202354L;

	/* 内部処理用トラックのID */
	private final UUID _debugTrackId = UUID.randomUUID();

	// デュオとトリオの選択状態
	private volatile boolean _duo = true;
	
	// 左の人物の選択状態
	private volatile boolean _selectLeft = true;

	// 中央の人物の選択状態 (デュオが選択されている場合は非選択)
	private volatile boolean _selectCenter = false;

	// 右の人物の選択状態
	private volatile boolean _selectRight = true;
	
	// デバッグモード
	private volatile boolean _debugMode;
	
	@Override
	public String getName() {
		return "デュオ・トリオからの切り出し";
	}
	
	/**
	 * The debug track is added only when debug mode is on and the target track is found in the
	 * base result. Its name comes from the name list at the same index as the target's id.
	 */
	@Override
	public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
		TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);
		if (_debugMode) {
			int index = outputTrackInfo.getIdList().indexOf(_targetTrackId);
			if (index != -1) {
				String baseTrackName = outputTrackInfo.getNameList().get(index);
				outputTrackInfo = outputTrackInfo.append(_debugTrackId,
						String.format("# %s - デュオ・トリオからの切り出し/BlobDetection", baseTrackName));
			}
		}
		return outputTrackInfo;
	}
	
	/**
	 * The debug track's name is built from the target track's name, so a target change asks for
	 * track info revalidation rather than a plain parameter change.
	 */
	@Override
	protected void targetTrackChanged() {
		paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
	}

	@Override
	protected void doFilter(Frame frame, FrameSet frameSet) throws FilterException {
		int[] pixels = frame.getPixels();
		int width = frame.getSize().width;
		int height = frame.getSize().height;
		int[] debugPixels = null;
		// The debug copy is taken before any erasure, so the debug frame shows the input image
		// rather than the result.
		if (_debugMode) {
			debugPixels = ArrayPool.get(pixels.length);
			System.arraycopy(pixels, 0, debugPixels, 0, pixels.length);
		}

		// blobPixels is scratch storage for BlobDetection, taken from ArrayPool and handed back at
		// the end of this method.
		int[] blobPixels = ArrayPool.get(pixels.length);
		BlobDetection bd = new BlobDetection(blobPixels, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = y * width + x;
				// Only alpha decides membership: any pixel whose top byte is non-zero joins a
				// blob, even if it is almost fully transparent.
				if ((pixels[p] & 0xff<<24) != 0) {
					bd.addPixel(x, y);
				}
			}
		}
		bd.flatten();

		int maxBlobSize = bd.getMaxBlobSize();
		List<Blob> blobs = bd.getBlobs();
		List<Blob> smallBlobs = new ArrayList<BlobDetection.Blob>();   // 削除用
		Iterator<Blob> it = blobs.iterator();
		while (it.hasNext()) {
			Blob blob = it.next();
			// This tests size < max / 4 without dividing. With a largest blob of 1000 pixels, a
			// 249-pixel blob (996) moves to smallBlobs, while a 250-pixel blob (1000) stays.
			if (blob.size * 4 < maxBlobSize) {   // 最大のブロブの1/4未満の大きさのブロブは人物として数えない
				smallBlobs.add(blob);
				it.remove();
			}
		}
		
		int blobCount = blobs.size();
		// The frame is changed only when the remaining count matches the mode. Any other count,
		// including zero, leaves every pixel as it was, and the small blobs stay as well.
		if (_duo && blobCount == 2 || !_duo && blobCount == 3) {
			// Sorts by left edge and breaks ties by right edge, so index 0 is the leftmost blob
			// and the last index the rightmost; in duo mode that last index is 1.
			Collections.sort(blobs, new Comparator<Blob>() {
				@Override
				public int compare(Blob o1, Blob o2) {
					int dx = o1.bounds.x - o2.bounds.x;
					return dx != 0
							? dx
							: o1.bounds.x+o1.bounds.width - (o2.bounds.x+o2.bounds.width);
				}
			});
			if (!_selectLeft) {
				Blob left = blobs.get(0);
				bd.erase(pixels, left.label);
			}
			// Index 1 is the middle of the three blobs, so it is erased only in trio mode.
			if (!_duo && !_selectCenter) {
				Blob center = blobs.get(1);
				bd.erase(pixels, center.label);
			}
			if (!_selectRight) {
				Blob right = blobs.get(blobs.size()-1);
				bd.erase(pixels, right.label);
			}
			// Small fragments are cleared only inside this branch, where the person count matched.
			for (Blob b : smallBlobs) {
				bd.erase(pixels, b.label);
			}
		}

		if (_debugMode) {
			// The raster wraps debugPixels directly as packed ARGB, so drawing through the
			// Graphics writes into the same array that the debug Frame receives.
			WritableRaster raster = Raster.createPackedRaster(
					new DataBufferInt(debugPixels, debugPixels.length)
					, width, height, width, new int[]{0xff<<16, 0xff<<8, 0xff, 0xff<<24}, new Point(0, 0));
			BufferedImage image = new BufferedImage(ColorModel.getRGBdefault(), raster, false, new Hashtable<Object, Object>());
			Graphics g = image.getGraphics();
			g.setColor(Color.RED);
			// Outlines come from bd.getBlobs() after the size filtering above has run.
			for (Blob b : bd.getBlobs()) {
				g.drawRect(b.bounds.x, b.bounds.y, b.bounds.width, b.bounds.height);				
			}
			frameSet.getFrames().add(new Frame(_debugTrackId, frame.getSize(), debugPixels));
		}
		
		ArrayPool.put(blobPixels);
	}
	
	/**
	 * Builds the controls below the base track selector. Each listener writes its field, sets
	 * _dirty and notifies only when the value actually changes, so repeated events for the same
	 * state do nothing.
	 */
	@Override
	public JComponent createFilterEditorComponent() {
		JComponent trackBox = super.createFilterEditorComponent();
		Box vbox = Box.createVerticalBox();
		vbox.add(trackBox);
		
		final JRadioButton duoButton = new JRadioButton("デュオ", _duo);
		final JRadioButton trioButton = new JRadioButton("トリオ", !_duo);
		final ButtonGroup duoTrioGroup = new ButtonGroup();
		duoTrioGroup.add(duoButton);
		duoTrioGroup.add(trioButton);
		Box duoTrioBox = UIUtils.createRadioButtonsBox(duoButton, trioButton);
		
		JCheckBox selectLeftCheckBox = new JCheckBox("左", _selectLeft);
		JCheckBox selectRightCheckBox = new JCheckBox("右", _selectRight);
		final JCheckBox selectCenterCheckBox = new JCheckBox("中央", _selectCenter);
		// The center box can be used only while trio is selected.
		selectCenterCheckBox.setEnabled(!_duo);
		Box blobSelectionBox = UIUtils.createCheckBoxBox(selectLeftCheckBox, selectCenterCheckBox, selectRightCheckBox);

		JCheckBox debugModeCheckBox = new JCheckBox("内部データのトラックを生成", _debugMode);
		Box debugModeBox = UIUtils.createCheckBoxBox(debugModeCheckBox);
		Box debugConfigBox = Box.createVerticalBox();
		debugConfigBox.add(debugModeBox);
		
		vbox.add(Box.createRigidArea(new Dimension(0, 4)));
		vbox.add(duoTrioBox);
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 6 : 3)));
		vbox.add(blobSelectionBox);
		vbox.add(Box.createRigidArea(new Dimension(0, Nukimas.MACOSX ? 8 : 5)));
		vbox.add(new CollapsibleView("デバッグ用", debugConfigBox));

		// Switching to duo unticks the center box before disabling it. That setSelected call fires
		// the center box's item listener, which also clears _selectCenter.
		duoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!_duo) {
					_duo = true;
					_dirty = true;
					selectCenterCheckBox.setSelected(false);
					selectCenterCheckBox.setEnabled(false);
					paramsChanged();
				}
			}
		});
		// Trio re-enables the center box but leaves it unticked, so the middle person is erased
		// until the user ticks it.
		trioButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_duo) {
					_duo = false;
					_dirty = true;
					selectCenterCheckBox.setEnabled(true);
					paramsChanged();
				}
			}
		});
		selectLeftCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				if (selected != _selectLeft) {
					_selectLeft = selected;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		selectCenterCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				if (selected != _selectCenter) {
					_selectCenter = selected;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		selectRightCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				if (selected != _selectRight) {
					_selectRight = selected;
					_dirty = true;
					paramsChanged();
				}
			}
		});
		debugModeCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean mode = e.getStateChange() == ItemEvent.SELECTED;
				if (mode != _debugMode) {
					_debugMode = mode;
					_dirty = true;
					// Debug mode changes the track list built in validateTrackInfo. Like a target
					// track change, it calls paramsChanged(VALIDATE_TRACK_INFO) rather than paramsChanged().
					paramsChanged(FilterObserver.VALIDATE_TRACK_INFO);
				}
			}
		});
		return vbox;
	}
}
