/*
 * A row with a label, a compressor combo and a settings button. Index 0 of the combo is the
 * uncompressed entry and the remaining entries are the compressor names from DSMovieOutputGraph.
 * Settings bytes belong to the selected compressor only: they are dropped whenever the selection
 * changes and replaced when the settings dialog returns non-null.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.core.DSMovieOutputGraph;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 出力設定の「ビデオ圧縮」。先頭が非圧縮 (名前 null)、その後にシステムのビデオ圧縮。
 * 設定ダイアログを持つ圧縮を選ぶと設定ボタンが有効になり、返された設定を保持する。
 */
public class DSVideoCompressorBox extends Box {

    private static final String UNCOMPRESSED = "非圧縮";
    
    private final JComboBox _combo;
    private final JButton _configButton;
    private byte[] _config;
    
    public DSVideoCompressorBox(String name, byte[] config, boolean enabled) {
        super(BoxLayout.X_AXIS);
        
        _combo = new JComboBox();
        _combo.addItem(UNCOMPRESSED);
        for (String s : DSMovieOutputGraph.getVideoCompressorNames())
            _combo.addItem(s);
        // 見つからない圧縮 (アンインストールされたなど) は非圧縮にする
        if (name != null && ((DefaultComboBoxModel)_combo.getModel()).getIndexOf(name) != -1) {
            _combo.setSelectedItem(name);
            _config = config;
        }
        _configButton = new JButton("設定...");
        
        add(new JLabel("ビデオ圧縮:", SwingConstants.RIGHT)).setPreferredSize(new Dimension(130, 24));
        add(Box.createHorizontalStrut(5));
        add(_combo);
        add(Box.createHorizontalStrut(5));
        add(_configButton);
        add(Box.createHorizontalGlue());
        
        // Added after the initial selection, so the constructor's setSelectedItem does not clear
        // the settings it was given.
        _combo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // 設定は圧縮ごとのもの
                _config = null;
                updateConfigButton();
            }
        });
        _configButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button is enabled only with a compressor selected, so the name passed here
                // is not null.
                byte[] newConfig = DSMovieOutputGraph.showConfigDialog(
                        getSelectedName(), _config, SwingUtilities.getWindowAncestor(DSVideoCompressorBox.this));
                // null はキャンセル
                if (newConfig != null)
                    _config = newConfig;
            }
        });
        
        // Also sets the settings button's first state; this needs _combo and _configButton already
        // built.
        setEnabled(enabled);
    }
    
    private void updateConfigButton() {
        String name = getSelectedName();
        // Enabled only when the box is enabled, a compressor rather than uncompressed is selected,
        // and that compressor has a settings dialog.
        _configButton.setEnabled(isEnabled() && name != null && DSMovieOutputGraph.hasConfigDialog(name));
    }
    
    /** 選ばれた圧縮の名前。非圧縮は null */
    public String getSelectedName() {
        // Both index 0 (uncompressed) and -1 (no selection) give null.
        return (_combo.getSelectedIndex() > 0) ? (String)_combo.getSelectedItem() : null;
    }
    
    public byte[] getConfig() {
        return _config;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _combo.setEnabled(enabled);
        updateConfigButton();
    }
    
}
