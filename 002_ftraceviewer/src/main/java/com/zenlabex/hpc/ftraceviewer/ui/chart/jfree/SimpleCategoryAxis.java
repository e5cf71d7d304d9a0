/*
 * Category axis that labels execution keys by numeric id, code keys by name, and anything else
 * through the global string lookup. Tooltips always use that lookup.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftraceviewer.global.Global;

import java.awt.Graphics2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.text.G2TextMeasurer;
import org.jfree.text.TextBlock;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;

public class SimpleCategoryAxis extends CategoryAxis {
	public SimpleCategoryAxis() {
		super();
		// Leaves a 2% gap at each end of the axis.
		setLowerMargin(0.02);
		setUpperMargin(0.02);
	}

	protected TextBlock createLabel(Comparable category, float width,
	  RectangleEdge edge, Graphics2D g2) {
		String string = null;

		if (category instanceof ExecKey) {
			string = Integer.toString(ExecKey.class.cast(category).getId());
		} else if (category instanceof CodeKey) {
			string = CodeKey.class.cast(category).getName();
			// Names over 20 characters become the first 17 plus three dots, e.g. a 25-character
			// name shows as 20 characters.
			if (20 < string.length())
				string = string.substring(0, 17) + "...";
		} else {
			string = Global.GLOBAL.getString(category);
		}

		return TextUtilities.createTextBlock(
			string, getTickLabelFont(category), getTickLabelPaint(category),
			width, getMaximumCategoryLabelLines(), new G2TextMeasurer(g2)
		);
	}

	public String getCategoryLabelToolTip(Comparable category) {
		return Global.GLOBAL.getString(category);
	}
}
