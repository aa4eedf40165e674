/*
 * Builds and shows a modal settings dialog for CPU load, GPU assistance and preview background,
 * pre-filled from the Preferences class. The constructor does everything: it lays out the rows,
 * wires the buttons, positions the dialog and calls setVisible, which blocks until OK or Cancel
 * disposes it. OK writes the choices back to Preferences, flushes them and asks NukimasFrame to
 * repaint all frames. Cancel and the close box discard the edits. The nested renderer shows each
 * preview background option as an image loaded by its enum name.
 */
package ch.welrorel.nukimas2.view;

import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.core.Preferences;
import ch.welrorel.nukimas2.gpgpu.ATIStream;
import ch.welrorel.nukimas2.gpgpu.Cuda;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * 環境設定ダイアログ画面です。
 */
public class PreferencesDialog extends JDialog {

    public PreferencesDialog() {
        super((Frame) null, "環境設定", true);

        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
        add(panel);

        ButtonGroup cpuLoadGroup = new ButtonGroup();
        final JRadioButton cpuLoadHigh = new JRadioButton("高");
        final JRadioButton cpuLoadMid = new JRadioButton("中");
        cpuLoadGroup.add(cpuLoadHigh);
        cpuLoadGroup.add(cpuLoadMid);

        (Preferences.getCPULoadHigh() ? cpuLoadHigh : cpuLoadMid).setSelected(true);

        JLabel cpuLoadLabel = new JLabel("CPU負荷:", SwingConstants.RIGHT);

        Box cpuLoadBox = Box.createHorizontalBox();
        cpuLoadBox.add(cpuLoadLabel);
        cpuLoadBox.add(Box.createHorizontalStrut(Nukimas.MACOSX ? 8 : 5));
        cpuLoadBox.add(cpuLoadHigh);
        cpuLoadBox.add(Box.createHorizontalStrut(10));
        cpuLoadBox.add(cpuLoadMid);
        cpuLoadBox.add(Box.createHorizontalGlue());

        boolean cudaAvailable = Cuda.isAvailable();
        // ATIStream.isAvailable() is only queried when Cuda.isAvailable() is false, so at most one
        // of the two flags is true and the CUDA label wins below.
        boolean atiAvailable = !cudaAvailable && ATIStream.isAvailable();

        final boolean gpgpuAvailable = cudaAvailable || atiAvailable;
        // Starts checked only when a GPU backend is available and the stored preference is on.
        final JCheckBox gpgpuCheckBox = new JCheckBox("有効"
                , gpgpuAvailable && Preferences.getGPGPU());
        if (Nukimas.MACOSX) {
            gpgpuCheckBox.setAlignmentY(0.56f);
        }

        String gpgpuLabelText = String.format("GPU支援%s:"
                , cudaAvailable ? " (CUDA)" : atiAvailable ? " (ATI Stream)" : "");
        JLabel gpgpuLabel = new JLabel(gpgpuLabelText, SwingConstants.RIGHT);

        Box gpgpuBox = Box.createHorizontalBox();
        gpgpuBox.add(gpgpuLabel);
        gpgpuBox.add(Box.createHorizontalStrut(Nukimas.MACOSX ? 8 : 5));
        // Without a backend the row shows a plain label instead of the checkbox, and OK then
        // leaves the stored GPGPU setting unchanged.
        gpgpuBox.add(gpgpuAvailable
                ? gpgpuCheckBox : new JLabel(" 使用できません"));
        gpgpuBox.add(Box.createHorizontalGlue());

        final JComboBox previewBgCombo = new JComboBox(Preferences.PreviewBackground.values());
        previewBgCombo.setRenderer(new PreviewBackgroundRenderer());
        previewBgCombo.setSelectedItem(Preferences.getPreviewBackground());
        // The row count equals the number of enum constants, so the popup lists every option
        // without scrolling.
        previewBgCombo.setMaximumRowCount(Preferences.PreviewBackground.values().length);
        // Caps the width at 160 pixels while keeping the combo's own maximum height, so the
        // horizontal box does not stretch it.
        previewBgCombo.setMaximumSize(new Dimension(160
                , previewBgCombo.getMaximumSize().height));

        JLabel previewBgLabel = new JLabel("プレビューの背景:", SwingConstants.RIGHT);

        Box previewBgBox = Box.createHorizontalBox();
        previewBgBox.add(previewBgLabel);
        previewBgBox.add(Box.createHorizontalStrut(Nukimas.MACOSX ? 8 : 5));
        previewBgBox.add(previewBgCombo);
        previewBgBox.add(Box.createHorizontalGlue());

        UIUtils.adjustLabelWidth(cpuLoadLabel, gpgpuLabel, previewBgLabel);

        Box centerBox = Box.createVerticalBox();
        centerBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        centerBox.add(cpuLoadBox);
        centerBox.add(Box.createVerticalStrut(5));
        centerBox.add(gpgpuBox);
        centerBox.add(Box.createVerticalStrut(15));
        centerBox.add(previewBgBox);

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("キャンセル");
        // Copies Cancel's sizes to OK so both buttons render at the same size.
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        okButton.setMinimumSize(cancelButton.getMinimumSize());

        Box southBox = Box.createHorizontalBox();
        southBox.setBorder(BorderFactory.createEmptyBorder(Nukimas.MACOSX ? 7 : 12
                , 0, 0, 0));
        southBox.add(Box.createHorizontalGlue());
        // Button order depends on the platform flag: Cancel comes before OK when Nukimas.MACOSX is
        // true, and OK comes first otherwise.
        if (Nukimas.MACOSX) {
            southBox.add(cancelButton);
            southBox.add(Box.createHorizontalStrut(5));
            southBox.add(okButton);
        } else {
            southBox.add(okButton);
            southBox.add(Box.createHorizontalStrut(5));
            southBox.add(cancelButton);
        }

        panel.add(centerBox, BorderLayout.CENTER);
        panel.add(southBox, BorderLayout.SOUTH);

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Preferences.setCPULoadHigh(cpuLoadHigh.isSelected());
                if (gpgpuAvailable) {
                    Preferences.setGPGPU(gpgpuCheckBox.isSelected());
                }
                Preferences.setPreviewBackground((Preferences.PreviewBackground) previewBgCombo.getSelectedItem());
                // Values are stored only on OK; all three setters run before Preferences.flush and
                // NukimasFrame.repaintAll, and the dialog is disposed last.
                Preferences.flush();
                NukimasFrame.repaintAll();
                dispose();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Pressing Enter in the dialog triggers OK through the root pane's default button.
        getRootPane().setDefaultButton(okButton);

        pack();
        // After packing, the width is raised to at least 350 pixels and the packed height is kept.
        setSize(Math.max(getWidth(), 350), getHeight());

        Dimension mySize = getSize();
        Dimension ownerSize = getOwner().getSize();
        Point ownerLocation = getOwner().getLocation();
        // Uses the same placement as the progress dialog: centred horizontally over the owner and
        // two fifths down the leftover height, with (100, 100) used when either coordinate is
        // negative.
        int x = ownerLocation.x + (ownerSize.width - mySize.width) / 2;
        int y = ownerLocation.y + (ownerSize.height - mySize.height) * 2 / 5;
        if (x < 0 || y < 0) {
            // 親ウィンドウがアイコン化されているなど。
            // 絶対座標を指定する。
            x = 100;
            y = 100;
        }
        setLocation(x, y);

        // Because the dialog is modal, this call does not return until dispose runs, so the
        // constructor only finishes after the dialog has closed.
        setVisible(true);
    }

    /**
     * Renders each PreviewBackground constant as its picture rather than its text.
     */
    private static class PreviewBackgroundRenderer extends BasicComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            setHorizontalAlignment(SwingConstants.CENTER);

            Preferences.PreviewBackground previewBg = (Preferences.PreviewBackground) value;
            // The resource name is the lowercased enum name under images/, resolved relative to
            // this class's package; a constant named WHITE_GRID would load images/white_grid.png.
            String filename = String.format("images/%s.png", previewBg.name().toLowerCase());
            Icon icon = new ImageIcon(getClass().getResource(filename));

            // The icon replaces the value passed to the base renderer, which displays an Icon
            // value as the cell's image.
            return super.getListCellRendererComponent(list, icon, index, isSelected, cellHasFocus);
        }
    }
}
