/*
 * A spinner whose editor shows Float or Double values with digit grouping and one to three
 * decimals, so 1234.5 appears as 1,234.5. Any other model or value type makes createEditor, and so
 * construction, throw IllegalArgumentException.
 */
package ch.welrorel.nukimas2.view;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class JFractionalSpinner extends JSpinner {

	public JFractionalSpinner(SpinnerModel model) {
		super(model);
	}

	@Override
	protected JComponent createEditor(SpinnerModel model) {
		if (model instanceof SpinnerNumberModel) {
			Object value = model.getValue();
			if (value instanceof Float || value instanceof Double) {
				return new JSpinner.NumberEditor(this, "#,##0.0##;-#,##0.0##");
			}
		}
		throw new IllegalArgumentException();
	}

}
