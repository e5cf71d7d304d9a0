package com.zenlabex.hpc.ftraceviewer.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.ExecKey;
import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UregKey;
import com.zenlabex.hpc.ftraceviewer.Constants;
import com.zenlabex.hpc.ftraceviewer.Samples;
import com.zenlabex.hpc.ftraceviewer.global.Global;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ExecKeySelection;
import com.zenlabex.hpc.ftraceviewer.ui.selection.ProfileSelection;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each dialog is opened on the hybrid sample, set as a user would, and confirmed with OK.
 */
public class SelectionDialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;
	private Profile profile;

	@Before
	public void open() throws Exception {
		shell = new Shell(Display.getDefault());
		profile = Samples.read("hybrid", tmp.newFolder());
		Samples.activate(profile);
	}

	@After
	public void close() {
		shell.dispose();
	}

	private static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private static <T extends Window> T opened(T dialog) {
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Button button(Window dialog, String text) {
		for (Button button : find(dialog.getShell(), Button.class)) {
			if (text.equals(button.getText().replace("&", ""))) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static void click(Button button) {
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection(true);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static void ok(Window dialog) {
		Button ok = button(dialog, "OK");
		assertTrue(ok.isEnabled());
		click(ok);
		assertEquals(Window.OK, dialog.getReturnCode());
	}

	private static void check(Table table, String label, boolean checked) {
		for (TableItem item : table.getItems()) {
			if (item.getText().equals(label)) {
				item.setChecked(checked);
				Event event = new Event();
				event.item = item;
				event.detail = SWT.CHECK;
				table.notifyListeners(SWT.Selection, event);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	@Test
	public void perfKeyDialogSetsTheMainAndSubMetrics() {
		ProfileSelection selection = new ProfileSelection(profile, Constants.SEGMENT_UNIV_RANK_TASK, CodeKey.class);
		PerfKeySelectionDialog dialog = opened(new PerfKeySelectionDialog(shell, selection,
				EnumSet.of(DialogOption.MAIN, DialogOption.SUBS)));
		find(dialog.getShell(), Combo.class).get(0).setText(Global.GLOBAL.getString(PerfKey.MOPS));
		check(find(dialog.getShell(), Table.class).get(0), "FREQUENCY", true);
		ok(dialog);

		assertEquals(PerfKey.MOPS, dialog.getProfileSelection().getPerfKeySelection().getMainKey());
		assertEquals(Arrays.asList(PerfKey.FREQUENCY), dialog.getProfileSelection().getPerfKeySelection().getUseKeys());
		// the caller's selection is left as it was
		assertEquals(PerfKey.EXCLUSIVE_TIME, selection.getPerfKeySelection().getMainKey());
	}

	@Test
	public void codeKeyDialogUnchecksFunctions() {
		ProfileSelection selection = new ProfileSelection(profile, Constants.SEGMENT_UNIV_RANK_TASK, CodeKey.class);
		CodeKeySelectionDialog dialog = opened(new CodeKeySelectionDialog(shell, selection, EnumSet.of(DialogOption.SUBS)));
		Table table = find(dialog.getShell(), Table.class).get(0);
		check(table, "main", false);
		check(table, "loop", false);
		ok(dialog);

		// still in the order of exclusive time
		assertEquals(Arrays.asList(FuncKey.of(0x402000, "calc"), FuncKey.of(0x403000, "MPI_Allreduce")),
				dialog.getProfileSelection().getCodeKeySelection().getUseKeys());
	}

	@Test
	public void execKeyDialogChoosesARankOrACustomSet() {
		ProfileSelection selection = new ProfileSelection(profile, Constants.SEGMENT_UNIV_RANK_TASK, ExecKey.class);
		ExecKeySelectionDialog dialog = opened(new ExecKeySelectionDialog(shell, selection, EnumSet.of(DialogOption.SORT)));
		List<Combo> combos = find(dialog.getShell(), Combo.class);
		combos.get(1).setText("1");
		ok(dialog);
		Profile rank1 = dialog.getProfileSelection().getExecKeySelection().select();
		assertEquals(Arrays.asList(RankKey.of(1)), rank1.getRankKeys());
		assertEquals(Arrays.asList(TaskKey.of(0), TaskKey.of(1)),
				dialog.getProfileSelection().getExecKeySelection().getUseKeys());

		dialog = opened(new ExecKeySelectionDialog(shell, selection, EnumSet.of(DialogOption.SORT)));
		combos = find(dialog.getShell(), Combo.class);
		combos.get(1).setText(Global.GLOBAL.getString(ExecKeySelection.CUSTOM_SELECTION));
		Text ids = find(dialog.getShell(), Text.class).stream()
				.filter(text -> (text.getStyle() & SWT.MULTI) != 0).findFirst().get();
		ids.setText("0");
		ok(dialog);
		assertEquals(Arrays.asList(RankKey.of(0)), dialog.getProfileSelection().getExecKeySelection().getUseKeys());
		assertEquals(Arrays.asList(RankKey.of(0)), dialog.getProfileSelection().getExecKeySelection().select().getRankKeys());
	}

	@Test
	public void tableDialogsSetTheTreeModelAndTheColumns() {
		TrModelSelectionDialog model = opened(new TrModelSelectionDialog(shell, profile, 0));
		click(button(model, "User Region > MPI Process > Thread order"));
		ok(model);
		assertEquals(3, model.getTrModel());

		List<Map.Entry<PerfKey, Integer>> columns = new ArrayList<>();
		columns.add(new AbstractMap.SimpleEntry<>(PerfKey.FREQUENCY, 80));
		columns.add(new AbstractMap.SimpleEntry<>(PerfKey.MOPS, 0));
		ColumnSelectionDialog dialog = opened(new ColumnSelectionDialog(shell, columns));
		Table table = find(dialog.getShell(), Table.class).get(0);
		check(table, "FREQUENCY", false);
		check(table, Global.GLOBAL.getString(PerfKey.MOPS), true);
		ok(dialog);
		assertEquals(-80, (int) dialog.getColumns().get(0).getValue());
		assertEquals(100, (int) dialog.getColumns().get(1).getValue());
		assertEquals(80, (int) columns.get(0).getValue());
	}

	@Test
	public void schemesDialogReturnsAPaintPerKey() throws Exception {
		SchemesSelectionDialog dialog = opened(new SchemesSelectionDialog(shell, profile,
				Samples.activate(profile).getSchemes(), EnumSet.of(DialogOption.CODE)));
		ok(dialog);
		assertTrue(dialog.getSchemes().containsKey(UregKey.of("loop")));
		assertFalse(dialog.getSchemes().isEmpty());
	}
}
