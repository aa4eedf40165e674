/*
 * Gives filter plugins shared defaults: a dirty flag that subclasses set and callers clear, and a
 * stored observer that paramsChanged notifies. It also has a pass-through validateTrackInfo that
 * remembers the input track info, and a placeholder editor panel saying there are no settings.
 */
package ch.welrorel.nukimas2.core;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * フィルタプラグイン実装の独自性を最小とする抽象クラスです。
 */
public abstract class AbstractFilter implements Filter {
	private static final long serialVersionUID = -7379417121281738602L;

	/**
	 * Runtime state, left out of serialization by transient; _inputTrackInfo stays null until
	 * validateTrackInfo has run.
	 */
	protected transient boolean _dirty;
	protected transient TrackInfo _inputTrackInfo;
	protected transient FilterObserver _filterObserver;

	@Override
	public void dispose() {
	}

	/**
	 * このフィルタの名前を {@link #toString()} の返り値とします。
	 */
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean isDirty() {
		return _dirty;
	}

	@Override
	public void clearDirty() {
		_dirty = false;
	}

	@Override
	public void setObserver(FilterObserver filterObserver) {
		_filterObserver = filterObserver;
	}

	@Override
	public TrackInfo validateTrackInfo(TrackInfo trackInfo) {
		_inputTrackInfo = trackInfo;
		return trackInfo;
	}

	@Override
	public JComponent createFilterEditorComponent() {
		JLabel label = new JLabel("設定項目はありません");
		label.setEnabled(false);

		Box box = Box.createHorizontalBox();
		box.add(label);
		box.add(Box.createHorizontalGlue());

		return box;
	}

	/**
	 * このフィルタの説明は無しとします。
	 */
	@Override
	public String getToolTipText() {
		return null;
	}

	protected void paramsChanged() {
		paramsChanged(0);
	}

	/**
	 * Does nothing until setObserver has given a non-null observer, so changes made before then
	 * are not reported.
	 */
	protected void paramsChanged(int flags) {
		if (_filterObserver != null) {
			_filterObserver.paramsChanged(this, flags);
		}
	}
}
