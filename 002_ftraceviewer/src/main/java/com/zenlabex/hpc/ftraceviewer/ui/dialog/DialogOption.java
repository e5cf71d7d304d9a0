package com.zenlabex.hpc.ftraceviewer.ui.dialog;

/**
 * Option flags for the selection dialogs. ExecKeySelectionDialog reads SORT from its default set
 * and SETALL, NOSPEC or ADDALL from per-key-type sets.
 */
public enum DialogOption {
	/* choose process dialog */
	MAIN, /* editable process selection */
	SUBS, /* editable sub selection */
	SETALL, /* including "All" selection, and "All" is the only choice */
	ADDALL, /* including "All" selection, and "All" is not the only choice */
	NOSPEC, /* always add all keys in specific dimension */

	TOPCOUNT, /* topcount spinner visible */
	TOPRATIO, /* topratio spinner visible */
	SORT, /* process sort selection combo visible */

	/* view mode */
	KIND, /* kind view mode */
	STACK, /* stack view mode */
	STACK_RANK, /* stack rank view mode */

	CODE, /* call stack option */
	PERF, /* profile data description */
}
