/*
 * Answers workbench expression tests for two properties under one namespace. 'detail' compares a
 * required level with the current ftrace detail setting. 'enabled' decides whether a named chart
 * or table view has the data it needs in the loaded profile. reevaluate asks the evaluation
 * service to retest expressions that use the detail property, so menus and handlers that depend on
 * it refresh after the detail level changes.
 */
package com.zenlabex.hpc.ftraceviewer.ui.property;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.util.struct.FtraceUtil;
import com.zenlabex.hpc.ftraceviewer.Activator;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

public class FvPropertyTester extends PropertyTester {

	/**
	 * Joined to a property name by a dot, this gives the full property ID that is passed to
	 * requestEvaluation.
	 */
	public static final String PREFIX = "com.zenlabex.hpc.ftraceviewer.ui.property";

	public static final String DETAIL = "detail";
	public static final String ENABLED = "enabled";

	public static void reevaluate() {
		// syncExec runs the request on the UI thread and blocks the caller until it has run.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				IEvaluationService evalService = PlatformUI.getWorkbench()
						.getService(IEvaluationService.class);
				evalService.requestEvaluation(String.format("%s.%s", PREFIX, DETAIL));
			}
		});
	}

	@Override
	public boolean test(Object receiver, String property,
			Object[] args, Object expectedValue) {
		// expectedValue must be an Integer. The test passes when the required level does not
		// exceed the current one: with detail 3, a required level of 2 gives true and a required
		// level of 4 gives false.
		if (DETAIL.equals(property)) {
			if (((Integer) expectedValue) <= FtraceUtil.getDetail()) {
				return true;
			}
			else {
				return false;
			}
		}

		else if (ENABLED.equals(property)) {
			// With no profile loaded, no view is enabled.
			Profile profile = Activator.getDefault().getProfile();

			if (profile == null) {
				return false;
			}

			// args[0] carries the view name. Each case below demands non-empty code or function
			// keys plus exec keys, and some cases also require an SMP or MPI run.
			String view = (String) args[0];

			switch(view) {
			case "FunctionMetricsChart":
			{
				if (profile.getKeys(CodeKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}

				break;
			}

			case "FunctionBreakdownChart":
			{
				if (!profile.getRuninfo().isSMPProgram()) {
					return false;
				}

				if (profile.getKeys(CodeKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}

				break;
			}

			case "FunctionStatisticsChart":
			{
				if (profile.getKeys(CodeKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}

				break;
			}

			case "ProcessMetricsChart":
			{
				if (profile.getKeys(CodeKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}

				break;
			}

			case "ProcessBreakdownChart":
			{
				if (profile.getKeys(FuncKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}

				break;
			}

			case "ProcessHistogramChart":
			{
				if (!profile.getRuninfo().isMPIProgram()) {
					return false;
				}

				if (profile.getKeys(CodeKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}

				break;
			}

			case "ProcessMPICommChart":
			{
				if (!profile.getRuninfo().isMPIProgram()) {
					return false;
				}

				if (profile.getKeys(FuncKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}

				break;
			}

			case "ProcessMPICommChart2":
			{
				if (!profile.getRuninfo().isMPIProgram()) {
					return false;
				}

				if (profile.getKeys(FuncKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}

				break;
			}

			case "ProfileTreeTable":
			{
				if (profile.getKeys(CodeKey.class).isEmpty()) {
					return false;
				}

				if (profile.getKeys(ExecKey.class).isEmpty()) {
					return false;
				}
				break;
			}

			// Unknown view names are disabled.
			default:
				return false;
			}

			// Reached only when the matched case found every requirement met.
			return true;
		}

		return false;
	}

}
