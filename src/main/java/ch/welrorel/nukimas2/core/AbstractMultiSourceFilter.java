/*
 * Lets a filter read several input tracks, one per slot, chosen by track ID. The combo box
 * listener sets each slot's UUID, and validateTrackInfo clears it when its track is gone. doFilter
 * uses the IDs to pick each slot's frame from the frame set before the subclass's doFilter runs.
 * The combo boxes exist only after createSourceTrackComboBoxes, and updateSourceTrackComboBoxes
 * rebuilds them from the last input track info.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.view.UIUtils;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * 複数入力フィルタ実装の便宜を提供します。
 */
public abstract class AbstractMultiSourceFilter extends AbstractFilter {
	private static final long serialVersionUID = -8491044358113615315L;

	/**
	 * One entry per input slot; null means no track is chosen. Not transient, so the choice is
	 * kept when the filter is serialized.
	 */
	private final UUID[] _sourceTrackIds;
	protected transient JComboBox[] _sourceTrackComboBoxes;

	/**
	 * @param numSources 入力トラック数を指定します。
	 */
	public AbstractMultiSourceFilter(int numSources) {
		_sourceTrackIds = new UUID[numSources];
	}

	@Override
	public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
		TrackInfo outputTrackInfo = super.validateTrackInfo(trackInfo);

		// Arrays.asList writes through to the array, so i.set(null) clears the slot in
		// _sourceTrackIds itself.
		for (ListIterator<UUID> i = Arrays.asList(_sourceTrackIds).listIterator(); i.hasNext(); ) {
			UUID srcId = i.next();

			if (srcId != null && !trackInfo.getIdList().contains(srcId)) {
				i.set(null);

				_dirty = true;
			}
		}

		// The combo boxes are rebuilt later on the Swing event thread, after this method has
		// stored the new track info.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateSourceTrackComboBoxes();
			}
		});

		return outputTrackInfo;
	}

	@Override
	public void doFilter(FrameSet frameSet) throws FilterException {
		// A slot stays null when it has no track or no frame in the set carries its track ID, so
		// subclasses must handle null entries.
		Frame[] frames = new Frame[_sourceTrackIds.length];

		for (int i = 0; i < _sourceTrackIds.length; i++) {
			for (Frame frame : frameSet.getFrames()) {
				if (frame.getTrackId().equals(_sourceTrackIds[i])) {
					frames[i] = frame;
					break;
				}
			}
		}

		doFilter(frames, frameSet);
	}

	protected abstract void doFilter(Frame[] frames, FrameSet frameSet) throws FilterException;

	protected Box createSourceTrackComboBoxes(String... labelTexts) {
		Box vbox = Box.createVerticalBox();

		JLabel[] labels = new JLabel[_sourceTrackIds.length];
		_sourceTrackComboBoxes = new JComboBox[_sourceTrackIds.length];

		for (int i = 0; i < _sourceTrackComboBoxes.length; i++) {
			labels[i] = new JLabel(i < labelTexts.length ? labelTexts[i] : String.format("トラック%d:", i + 1));
			_sourceTrackComboBoxes[i] = new JComboBox();

			Box srcBox = Box.createHorizontalBox();
			srcBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
			srcBox.add(labels[i]);
			srcBox.add(Box.createRigidArea(new Dimension(5, 0)));
			srcBox.add(_sourceTrackComboBoxes[i]);

			vbox.add(srcBox);

			{
				final int ii = i;  // ループ変数は匿名クラス内で参照できないため final のコピーを使う
				_sourceTrackComboBoxes[ii].addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							// Item 0 of the combo box is the empty entry, so combo index 2 maps to
							// track index 1 of the input track info.
							_sourceTrackIds[ii] = _inputTrackInfo.getId(_sourceTrackComboBoxes[ii].getSelectedIndex() - 1);
						} else {
							_sourceTrackIds[ii] = null;
						}

						_dirty = true;

						sourceTrackChanged();
					}
				});
			}
		}

		UIUtils.adjustLabelWidth(labels);

		return vbox;
	}

	protected void updateSourceTrackComboBoxes() {
		if (_sourceTrackComboBoxes == null) {
			return;
		}

		for (int i = 0; i < _sourceTrackIds.length; i++) {
			UUID trackId = _sourceTrackIds[i];

			JComboBox comboBox = _sourceTrackComboBoxes[i];
			// Listeners are detached while the items are rebuilt, so removeAllItems and
			// setSelectedIndex cannot reach them and overwrite the stored IDs or set the dirty
			// flag; they are reattached afterwards.
			ItemListener[] listeners = comboBox.getItemListeners();

			for (ItemListener l : listeners) {
				comboBox.removeItemListener(l);
			}

			comboBox.removeAllItems();
			comboBox.addItem(null);

			for (String trackName : _inputTrackInfo.getNameList()) {
				comboBox.addItem(trackName);
			}

			if (trackId != null) {
				comboBox.setSelectedIndex(_inputTrackInfo.getIdList().indexOf(trackId) + 1);
			}

			for (ItemListener l : listeners) {
				comboBox.addItemListener(l);
			}
		}
	}

	protected void sourceTrackChanged() {
		paramsChanged();
	}
}
