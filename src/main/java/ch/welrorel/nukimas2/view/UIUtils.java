package ch.welrorel.nukimas2.view;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;

/**
 * Utility klass for basic stuff concerning UI Elements
 * <p/>
 */
public class UIUtils {
    /**
     * Makes all labels in the passed Collection the same width
     *
     * @param labels
     */
    public static void adjustLabelWidth(Collection<JLabel> labels) {
        // Two passes are needed because the widest preferred width must be known before any label
        // is changed. For example, widths 40, 62 and 55 all become 62. An empty collection changes
        // nothing.
        int width = 0;
        for (JLabel label : labels) {
            width = Math.max(width, label.getPreferredSize().width);
        }

        for (JLabel label : labels) {
            // Each label keeps its own preferred height. Only the width is fixed, so later text
            // changes no longer widen a label.
            label.setPreferredSize(new Dimension(width, label.getPreferredSize().height));
        }
    }

    /**
     * Makes all labels in the passed Array the same width
     *
     * @param labels
     */
    public static void adjustLabelWidth(JLabel... labels) {
        adjustLabelWidth(Arrays.asList(labels));
    }

    /**
     * Sets the given Dimension as max and preferred size
     *
     * @param spinner
     * @param size
     * @return the given Spinner (for Chaining)
     */
    public static JSpinner setSpinnerSize(JSpinner spinner, Dimension size) {
        // The maximum size stops a BoxLayout from stretching the spinner past the given size. The
        // preferred size alone would not.
        spinner.setMaximumSize(size);
        spinner.setPreferredSize(size);
        return spinner;
    }

    /**
     * Creates a Dimension with the given width and height and sets it
     * as max and preferred size to the passed Spinner.
     *
     * @param spinner
     * @param width
     * @param height
     * @return the given Spinner (for Chaining)
     */
    public static JSpinner setSpinnerSize(JSpinner spinner, int width, int height) {
        return setSpinnerSize(spinner, new Dimension(width, height));
    }

    /**
     * Sets the passed Size to all Spinners in the given Array.
     *
     * @param size
     * @param spinners
     */
    public static void setSpinnerSize(Dimension size, JSpinner... spinners) {
        for (JSpinner spinner : spinners) {
            setSpinnerSize(spinner, size);
        }
    }

    /**
     * Sets the passed Width and Height as max and preferred size on all given Spinners.
     *
     * @param width
     * @param height
     * @param spinners
     */
    public static void setSpinnerSize(int width, int height, JSpinner... spinners) {
        for (JSpinner spinner : spinners) {
            setSpinnerSize(spinner, width, height);
        }
    }

    /**
     * Sets the given Width as max and preferred size on the passed Slider,
     * keeping the existing heights.
     *
     * @param slider
     * @param width
     * @return the given Slider for chaining
     */
    public static JSlider setSliderWidth(JSlider slider, int width) {
        // The maximum and preferred heights are read separately, so each keeps its own current
        // value and only the width changes.
        slider.setMaximumSize(new Dimension(width, slider.getMaximumSize().height));
        slider.setPreferredSize(new Dimension(width, slider.getPreferredSize().height));
        return slider;
    }

    /**
     * Sets the given Width as max and preferred size on the all passed Slider,
     * keeping the existing heights.
     *
     * @param width
     * @param sliders to adjust "width" to
     */
    public static void setSliderWidth(int width, JSlider... sliders) {
        for (JSlider slider : sliders) {
            setSliderWidth(slider, width);
        }
    }

    /**
     * Creates a Box with the following layout
     * label, spinner, slider. Alligns them horizontal with
     * a small gap after the label. Adds also some glue at the end.
     *
     * @param label
     * @param spinner
     * @param slider
     * @return the created Box
     */
    public static Box createSpinnerSliderBox(JLabel label, JSpinner spinner, JSlider slider) {
        Box spinnerBox = Box.createHorizontalBox();
        spinnerBox.add(label);
        // The 5 pixel gap sits only between label and spinner. The spinner and slider touch each
        // other.
        spinnerBox.add(Box.createRigidArea(new Dimension(5, 0)));
        spinnerBox.add(spinner);
        spinnerBox.add(slider);
        // The glue takes up any extra width, so the components stay packed to the left.
        spinnerBox.add(Box.createHorizontalGlue());
        return spinnerBox;
    }

    /**
     * Creates a Box which arranges the passed Checkboxes
     * horizontal with small gaps between them and some glue
     * at the end.
     *
     * @param fisrt        checkbox
     * @param furtherBoxes checkboxes
     * @return the created box
     */
    public static Box createCheckBoxBox(JCheckBox fisrt, JCheckBox... furtherBoxes) {
        Box checkBoxPanel = Box.createHorizontalBox();
        checkBoxPanel.add(fisrt);

        for (JCheckBox check : furtherBoxes) {
            // The gap goes before each further checkbox, so there is none before the first or
            // after the last. With no further boxes, the result is just the first checkbox plus
            // glue.
            checkBoxPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            checkBoxPanel.add(check);
        }
        checkBoxPanel.add(Box.createHorizontalGlue());
        return checkBoxPanel;
    }

    /**
     * Creates a Box which arranges the passed RadioButtons
     * horizontal with small gaps between them and some glue
     * at the end.
     *
     * @param first        radio button
     * @param furtherBoxes radio buttons
     * @return the created box
     */
    public static Box createRadioButtonsBox(JRadioButton first, JRadioButton... furtherBoxes) {
        Box radioBox = Box.createHorizontalBox();
        radioBox.add(first);

        for (JRadioButton radio : furtherBoxes) {
            // Same gap rule as the checkbox box: gaps only between buttons.
            radioBox.add(Box.createRigidArea(new Dimension(5, 0)));
            radioBox.add(radio);
        }
        radioBox.add(Box.createHorizontalGlue());
        return radioBox;

    }

    /**
     * Creates a Box which arranges Label and Combobox
     * horizontal with a small gap between them and some glue
     * at the end. The height of the box is limited to 28.
     *
     * @param label    on the left
     * @param comboBox on the right
     * @return the created box
     */
    public static Box createComboBoxBox(JLabel label, JComboBox comboBox) {
        Box comboxBox = Box.createHorizontalBox();
        // The width is unbounded so the box can still stretch sideways in a vertical layout. Only
        // the height is capped.
        comboxBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        comboxBox.add(label);
        comboxBox.add(Box.createRigidArea(new Dimension(5, 0)));
        comboxBox.add(comboBox);
        comboxBox.add(Box.createHorizontalGlue());
        return comboxBox;
    }
}
