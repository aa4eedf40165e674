/*
 * Shows a component under a clickable title label; each click flips the content panel's visibility
 * through setExpanded, which also swaps in the look and feel's tree expand or collapse icon and
 * lays the view out again.
 */
package ch.welrorel.nukimas2.view;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A titled section of a filter editor. Clicking the title opens or closes the content; the
 * content starts closed.
 */
public class CollapsibleView extends JPanel {
    private static final long serialVersionUID = 2903542177716513071L;

    private final JLabel _titleLabel;
    private final JPanel _content;

    public CollapsibleView(String title, JComponent content) {
        super(new BorderLayout());
        _titleLabel = new JLabel(title);
        _titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        Box titleBox = Box.createHorizontalBox();
        titleBox.add(_titleLabel);
        titleBox.add(Box.createHorizontalGlue());
        add(titleBox, BorderLayout.NORTH);
        _content = new JPanel(new BorderLayout());
        _content.setOpaque(false);
        // Indents the content 12 pixels under the title.
        _content.setBorder(BorderFactory.createEmptyBorder(2, 12, 0, 0));
        _content.add(content, BorderLayout.CENTER);
        add(_content, BorderLayout.CENTER);

        setOpaque(false);
        // Called here as well as on clicks, so the title has its icon from the start.
        setExpanded(false);

        _titleLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The content's visibility is the only record of the state; no separate flag is
                // kept.
                setExpanded(!_content.isVisible());
            }
        });
    }

    private void setExpanded(boolean expanded) {
        _content.setVisible(expanded);
        _titleLabel.setIcon(UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
        // Hiding the content changes the preferred height, which getMaximumSize follows, so the
        // parent must lay out again.
        revalidate();
        repaint();
    }

    /**
     * Never taller than needed, so a vertical box gives its spare room to other parts.
     */
    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }
}
