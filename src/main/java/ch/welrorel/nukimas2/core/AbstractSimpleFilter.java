/*
 * Lets a filter work on one chosen input track. validateTrackInfo picks or clears the target track
 * ID, the editor combo box lets the user change it, and doFilter passes only that track's frame to
 * the subclass.
 */
package ch.welrorel.nukimas2.core;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * 単純な入出力を実装するフィルタプラグイン実装の便宜を提供します。
 */
public abstract class AbstractSimpleFilter extends AbstractFilter {
	private static final long serialVersionUID = -2659181026639016928L;

	protected UUID _targetTrackId;

	/**
	 * True only until the first validateTrackInfo call.
	 */
	private transient boolean _autoTrackSelection = true;
	protected transient JComboBox _targetTrackComboBox;

	@Override
	public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
		TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);

		// On the first call only, a single-track input is chosen automatically; with several
		// tracks nothing is chosen. Later calls keep the choice unless its track is gone.
		if (_autoTrackSelection) {
			if (trackInfo.getTrackCount() == 1) {
				_targetTrackId = trackInfo.getId(0);

				_dirty = true;
			}

			_autoTrackSelection = false;
		} else {
			if (_targetTrackId != null && !trackInfo.getIdList().contains(_targetTrackId)) {
				_targetTrackId = null;

				_dirty = true;
			}
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateTargetTrackComboBox();
			}
		});

		return outputTrackInfo;
	}

	@Override
	public void doFilter(FrameSet frameSet) throws FilterException {
		// If no frame matches _targetTrackId, including when it is null, the subclass's doFilter
		// is not called for this frame set.
		for (Frame frame : frameSet.getFrames()) {
			if (frame.getTrackId().equals(_targetTrackId)) {
				doFilter(frame, frameSet);
				break;
			}
		}
	}

	protected abstract void doFilter(Frame frame, FrameSet frameSet) throws FilterException;

	/**
	 * トラックを選択するコンボボックスパネルを作成します。
	 */
	@Override
	public JComponent createFilterEditorComponent() {
		_targetTrackComboBox = new JComboBox();

		Box hbox = Box.createHorizontalBox();
		hbox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));

		hbox.add(new JLabel("トラック:"));
		hbox.add(Box.createRigidArea(new Dimension(5, 0)));

		hbox.add(_targetTrackComboBox);

		_targetTrackComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					_targetTrackId = _inputTrackInfo.getId(_targetTrackComboBox.getSelectedIndex() - 1);
				} else {
					_targetTrackId = null;
				}

				_dirty = true;

				targetTrackChanged();
			}
		});

		// Fills the new box at once from the stored input track info instead of waiting for the
		// next validateTrackInfo.
		updateTargetTrackComboBox();

		return hbox;
	}

	protected void updateTargetTrackComboBox() {
		if (_targetTrackComboBox == null) {
			return;
		}

		// Detaching the listeners keeps the rebuild of the items from changing _targetTrackId or
		// setting the dirty flag.
		ItemListener[] listeners = _targetTrackComboBox.getItemListeners();

		for (ItemListener l : listeners) {
			_targetTrackComboBox.removeItemListener(l);
		}

		_targetTrackComboBox.removeAllItems();
		_targetTrackComboBox.addItem(null);

		for (String trackName : _inputTrackInfo.getNameList()) {
			_targetTrackComboBox.addItem(trackName);
		}

		if (_targetTrackId != null) {
			// With tracks A, B, C and target B, indexOf gives 1, so item 2 is selected, because
			// item 0 is the empty entry.
			_targetTrackComboBox.setSelectedIndex(_inputTrackInfo.getIdList().indexOf(_targetTrackId) + 1);
		}

		for (ItemListener l : listeners) {
			_targetTrackComboBox.addItemListener(l);
		}
	}

	protected void targetTrackChanged() {
		paramsChanged();
	}
}
