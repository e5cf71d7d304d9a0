/*
 * Drives each selection dialog without a user: dialogs open without blocking, widgets are found by
 * walking the shell's control tree, values are set directly and listeners fired by hand, then OK
 * is clicked and the dialog's result checked. A fresh shell and a freshly read, activated hybrid
 * profile are made before each test, and the shell is disposed after it, which disposes the
 * dialogs too. Tests pick widgets by their position in that tree, so they depend on the order in
 * which each dialog lays out its controls.
 */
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
import com.zenlabex.hpc.ftraceviewer.ui.swt.widget.RangeSlider;

import java.lang.reflect.Constructor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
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

	/**
	 * JUnit's TemporaryFolder gives each test new folders for the sample files and deletes them
	 * after the test.
	 */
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

	/**
	 * Depth first, each control before its children, children in the order getChildren returns
	 * them; tests index into this list, such as get(1) for the second Combo.
	 */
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

	/**
	 * Turning off blocking makes open() return at once instead of running the event loop, so the
	 * test can work the widgets itself; it must be set before open.
	 */
	private static <T extends Window> T opened(T dialog) {
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * SWT marks mnemonic letters with an ampersand, so ampersands are removed before comparing and
	 * "&OK" matches "OK"; the test fails if no button matches.
	 */
	private static Button button(Window dialog, String text) {
		for (Button button : find(dialog.getShell(), Button.class)) {
			if (text.equals(button.getText().replace("&", ""))) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Setting widget state from code fires no event, so Selection is sent by hand; check and radio
	 * buttons are first switched on so their handlers see the chosen state, while push buttons are
	 * only notified.
	 */
	private static void click(Button button) {
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection(true);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * An enabled OK shows the dialog accepted its inputs; the return code shows it closed through
	 * OK.
	 */
	private static void ok(Window dialog) {
		Button ok = button(dialog, "OK");
		assertTrue(ok.isEnabled());
		click(ok);
		assertEquals(Window.OK, dialog.getReturnCode());
	}

	/**
	 * Matches a row by its first column text; setChecked alone fires nothing, so a Selection event
	 * carrying the item and detail CHECK is sent, as a click on the row's checkbox would send.
	 */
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

	/**
	 * The first multi-line Text found, chosen by its SWT.MULTI style; get() throws if the dialog
	 * has none.
	 */
	private static Text ids(Window dialog) {
		return find(dialog.getShell(), Text.class).stream()
				.filter(text -> (text.getStyle() & SWT.MULTI) != 0).findFirst().get();
	}

	/**
	 * y is the control's vertical middle, so only x decides where on the control the event lands.
	 */
	private static void mouse(Control control, int type, int x) {
		Event event = new Event();
		event.x = x;
		event.y = control.getSize().y / 2;
		control.notifyListeners(type, event);
	}

	/** Drops the table's row onto its own upper edge, as the mouse does. */
	private static void dropOnItself(Table table, int row) throws Exception {
		// The table's drop target is stored under DND.DROP_TARGET_KEY; the last ViewerDropAdapter
		// among its listeners is used.
		ViewerDropAdapter adapter = null;
		for (DropTargetListener listener : ((DropTarget) table.getData(DND.DROP_TARGET_KEY)).getDropListeners()) {
			if (listener instanceof ViewerDropAdapter) {
				adapter = (ViewerDropAdapter) listener;
			}
		}
		// DropTargetEvent's constructor takes SWT's DNDEvent, a class not public outside SWT, so
		// reflection builds one; its widget must be the table the event belongs to.
		Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event dnd = (Event) dndEvent.newInstance();
		dnd.widget = table;
		DropTargetEvent event = DropTargetEvent.class.getConstructor(dndEvent.getDeclaringClass()).newInstance(dnd);
		TableItem item = table.getItem(row);
		// One pixel inside the row's top-left corner, in display coordinates as drag events carry
		// them, so the adapter reads the position as the row's upper edge.
		Point point = table.toDisplay(item.getBounds().x + 1, item.getBounds().y + 1);
		event.x = point.x;
		event.y = point.y;
		event.item = item;
		event.detail = DND.DROP_MOVE;
		event.data = new StructuredSelection(item.getData());
		// dragOver lets the adapter record the target row and location before drop uses them.
		adapter.dragOver(event);
		adapter.drop(event);
	}

	@Test
	public void perfKeyDialogSetsTheMainAndSubMetrics() {
		ProfileSelection selection = new ProfileSelection(profile, Constants.SEGMENT_UNIV_RANK_TASK, CodeKey.class);
		PerfKeySelectionDialog dialog = opened(new PerfKeySelectionDialog(shell, selection,
				EnumSet.of(DialogOption.MAIN, DialogOption.SUBS)));
		// The combo lists metrics by their Global display text, so the main metric is chosen by
		// that text; FREQUENCY is then checked as a sub-metric.
		find(dialog.getShell(), Combo.class).get(0).setText(Global.GLOBAL.getString(PerfKey.MOPS));
		check(find(dialog.getShell(), Table.class).get(0), "FREQUENCY", true);
		ok(dialog);

		// getProfileSelection returns the dialog's own result, separate from the selection passed
		// in.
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
		// Unchecking main and loop leaves two of the four codes.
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
		// The second Combo follows the universe and chooses the rank; "1" makes rank 1's threads 0
		// and 1 the use keys.
		combos.get(1).setText("1");
		ok(dialog);
		Profile rank1 = dialog.getProfileSelection().getExecKeySelection().select();
		assertEquals(Arrays.asList(RankKey.of(1)), rank1.getRankKeys());
		assertEquals(Arrays.asList(TaskKey.of(0), TaskKey.of(1)),
				dialog.getProfileSelection().getExecKeySelection().getUseKeys());

		dialog = opened(new ExecKeySelectionDialog(shell, selection, EnumSet.of(DialogOption.SORT)));
		combos = find(dialog.getShell(), Combo.class);
		// Choosing Custom brings in the id text, where "0" restricts both the use keys and the
		// selected profile to rank 0.
		combos.get(1).setText(Global.GLOBAL.getString(ExecKeySelection.CUSTOM_SELECTION));
		ids(dialog).setText("0");
		ok(dialog);
		assertEquals(Arrays.asList(RankKey.of(0)), dialog.getProfileSelection().getExecKeySelection().getUseKeys());
		assertEquals(Arrays.asList(RankKey.of(0)), dialog.getProfileSelection().getExecKeySelection().select().getRankKeys());

		// ids that match no rank, then a rank and Custom again: every rank is chosen anew
		dialog = opened(new ExecKeySelectionDialog(shell, selection, EnumSet.of(DialogOption.SORT)));
		combos = find(dialog.getShell(), Combo.class);
		combos.get(1).setText(Global.GLOBAL.getString(ExecKeySelection.CUSTOM_SELECTION));
		ids(dialog).setText("9");
		// OK stays disabled while the ids match no rank, so an empty custom set can't be
		// confirmed.
		assertFalse(button(dialog, "OK").isEnabled());
		combos.get(1).setText("1");
		combos.get(1).setText(Global.GLOBAL.getString(ExecKeySelection.CUSTOM_SELECTION));
		// Going through rank 1 back to Custom refills the ids with both ranks, space-separated.
		assertEquals("0 1", ids(dialog).getText());
		ok(dialog);
		assertEquals(Arrays.asList(RankKey.of(0), RankKey.of(1)), dialog.getProfileSelection().getExecKeySelection().getUseKeys());
	}

	@Test
	public void execKeyDialogSliderDragsTheCustomRange() throws Exception {
		// an SMP run of ten threads, custom threads 2 to 3 set by the Start and End spinners
		List<String> spec = new ArrayList<>(Arrays.asList("multi 1"));
		// Each "task" line starts a thread with one main function, giving threads 0 to 9; "multi
		// 1" marks the run as SMP.
		for (int i = 0; i < 10; i++) {
			spec.addAll(Arrays.asList("task", "func main 0x401000 1 1000 1000"));
		}
		Profile smp = Samples.read(spec, tmp.newFolder());
		ExecKeySelectionDialog dialog = opened(new ExecKeySelectionDialog(shell,
				new ProfileSelection(smp, Constants.SEGMENT_UNIV_RANK_TASK, ExecKey.class), EnumSet.noneOf(DialogOption.class)));
		// With no dialog options the third Combo is the thread choice, following universe and
		// rank.
		find(dialog.getShell(), Combo.class).get(2).setText(Global.GLOBAL.getString(ExecKeySelection.CUSTOM_SELECTION));
		List<Spinner> spinners = find(dialog.getShell(), Spinner.class);
		// Start set to 2 and End to 3, each followed by a Selection event, since setSelection
		// fires none.
		for (int i = 0; i < 2; i++) {
			spinners.get(i).setSelection(2 + i);
			spinners.get(i).notifyListeners(SWT.Selection, new Event());
		}
		// The RangeSlider's first child is the canvas that receives the mouse events.
		Control canvas = find(dialog.getShell(), RangeSlider.class).get(0).getChildren()[0];
		// the track runs 5 pixels in from each side, one step a ninth of it
		double step = (canvas.getSize().x - 10) / 9.0;

		// the range dragged by its middle four threads to the right: both ends pass the old end 3
		mouse(canvas, SWT.MouseMove, (int) (5 + 2.5 * step));
		// Pressing at 2.5 steps lands between threads 2 and 3, inside the range, and releasing at
		// 6.5 moves it four steps; on a canvas 190 pixels wide a step is (190-10)/9=20, so the
		// press is at x=55 and the release at x=135.
		mouse(canvas, SWT.MouseDown, (int) (5 + 2.5 * step));
		mouse(canvas, SWT.MouseMove, (int) (5 + 6.5 * step));
		mouse(canvas, SWT.MouseUp, (int) (5 + 6.5 * step));
		// The casts to int drop fractions of a pixel, so only start above 3 is required, not an
		// exact step; the ids must still run exactly from the Start to the End spinner.
		int start = spinners.get(0).getSelection();
		assertTrue("start " + start, start > 3);
		// The ids are space-separated, so the first and last words are the ends of the custom
		// range.
		String[] shown = ids(dialog).getText().split(" ");
		assertEquals(start + ".." + spinners.get(1).getSelection(), shown[0] + ".." + shown[shown.length - 1]);
	}

	@Test
	public void tableDialogsSetTheTreeModelAndTheColumns() throws Exception {
		// The dialog starts on tree model 0; clicking the radio with this label and confirming
		// makes getTrModel return 3.
		TrModelSelectionDialog model = opened(new TrModelSelectionDialog(shell, profile, 0));
		click(button(model, "User Region > MPI Process > Thread order"));
		ok(model);
		assertEquals(3, model.getTrModel());

		List<Map.Entry<PerfKey, Integer>> columns = new ArrayList<>();
		// Each entry pairs a metric with a width; FREQUENCY starts shown at 80 and MOPS at 0.
		columns.add(new AbstractMap.SimpleEntry<>(PerfKey.FREQUENCY, 80));
		columns.add(new AbstractMap.SimpleEntry<>(PerfKey.MOPS, 0));
		ColumnSelectionDialog dialog = opened(new ColumnSelectionDialog(shell, columns));
		Table table = find(dialog.getShell(), Table.class).get(0);
		// a row dragged onto itself stays where it is
		dropOnItself(table, 1);
		// FREQUENCY stays in row 0 after the drop; unchecking it and checking MOPS lead to the
		// widths checked below.
		check(table, "FREQUENCY", false);
		check(table, Global.GLOBAL.getString(PerfKey.MOPS), true);
		ok(dialog);
		// The unchecked column keeps its width negated, -80, and the newly checked MOPS gets 100.
		assertEquals(-80, (int) dialog.getColumns().get(0).getValue());
		assertEquals(100, (int) dialog.getColumns().get(1).getValue());
		// The caller's entries keep their value 80; the dialog's changes don't reach them.
		assertEquals(80, (int) columns.get(0).getValue());
	}

	@Test
	public void schemesDialogReturnsAPaintPerKey() throws Exception {
		// Schemes start from the activated profile's; with the CODE option the result includes a
		// paint for the user region loop.
		SchemesSelectionDialog dialog = opened(new SchemesSelectionDialog(shell, profile,
				Samples.activate(profile).getSchemes(), EnumSet.of(DialogOption.CODE)));
		ok(dialog);
		assertTrue(dialog.getSchemes().containsKey(UregKey.of("loop")));
		assertFalse(dialog.getSchemes().isEmpty());
	}
}
