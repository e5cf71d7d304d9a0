/*
 * Shows a profile as two synchronized, lazily filled virtual tree tables, where each row is a
 * TreeNode holding the sub-profile for one key and each column is one PerfKey metric. tree1 is
 * clipped to its first column and laid over the same origin as tree2, which shows every column, so
 * the name column stays put. Listeners copy column widths, column order, selection, expansion and
 * vertical scroll between the trees, and one shared set records the expanded nodes. A column click
 * re-sorts both trees and restores expansion. The toolbar actions choose visible columns or
 * rebuild the tree for another key hierarchy.
 */
package com.zenlabex.hpc.ftraceviewer.ui.view.table;

import com.zenlabex.hpc.ftrace.profile.CodeKey;
import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.RankKey;
import com.zenlabex.hpc.ftrace.profile.RootKey;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UnitBase;
import com.zenlabex.hpc.ftrace.profile.UnitPrefix;
import com.zenlabex.hpc.ftrace.profile.UnivKey;
import com.zenlabex.hpc.ftrace.profile.UregKey;
import com.zenlabex.hpc.ftrace.profile.ZoneKey;
import com.zenlabex.hpc.ftraceviewer.Activator;
import com.zenlabex.hpc.ftraceviewer.global.Global;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleChartColor;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.ColumnSelectionDialog;
import com.zenlabex.hpc.ftraceviewer.ui.dialog.TrModelSelectionDialog;
import com.zenlabex.hpc.ftraceviewer.util.ColorConverter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.part.ViewPart;

/**
 * Both viewers share one TreeNode input, so a node's cached child order is shared too, and both
 * trees must always be sorted by the same key and direction.
 */
public class ProfileTreeTableView extends ViewPart {
	/**
	 * The ID of the view.
	 */
	public static final String ID = "com.zenlabex.hpc.ftraceviewer.ui.view.table.ProfileTreeTableView"; //$NON-NLS-1$

	/**
	 * treeViewer1 is the clipped viewer that shows only the name column; treeViewer2 shows every
	 * column.
	 */
	private TreeViewer treeViewer1;
	private TreeViewer treeViewer2;

	/**
	 * Each model value picks, through getSegment, the order in which key types nest in the tree.
	 */
	public final static int MODEL_FUNC_MPI_TASK = 0;
	public final static int MODEL_MPI_FUNC_TASK = 1;
	public final static int MODEL_MPI_TASK_FUNC = 2;

	public final static int MODEL_UREG_MPI_TASK = 3;
	private int model = MODEL_FUNC_MPI_TASK;

	/**
	 * The list is read by TreeNode from index 0 down, one key type per tree level. Only the
	 * function model and unknown values start with RootKey, and the code that draws bars and sets
	 * the initial expand level checks for that first entry.
	 */
	private List<Class<? extends ZoneKey>> getSegment(int model) {
		List<Class<? extends ZoneKey>> segment = new ArrayList<>();
		switch (model) {
		case MODEL_FUNC_MPI_TASK:
			segment.add(RootKey.class);
			segment.add(CodeKey.class);
			segment.add(UnivKey.class);
			segment.add(RankKey.class);
			segment.add(TaskKey.class);
			break;
		case MODEL_UREG_MPI_TASK:
			segment.add(CodeKey.class);
			segment.add(UnivKey.class);
			segment.add(RankKey.class);
			segment.add(TaskKey.class);
			break;
		case MODEL_MPI_FUNC_TASK:
			segment.add(UnivKey.class);
			segment.add(RankKey.class);
			segment.add(CodeKey.class);
			segment.add(TaskKey.class);
			break;
		case MODEL_MPI_TASK_FUNC:
			segment.add(UnivKey.class);
			segment.add(RankKey.class);
			segment.add(TaskKey.class);
			segment.add(CodeKey.class);
			break;
		default:
			segment.add(RootKey.class);
			break;
		}
		return segment;
	}

	/**
	 * Returns 2 only for MODEL_FUNC_MPI_TASK and 1 for every other value.
	 */
	private int getExpandedLevel(int model) {
		switch (model) {
		case MODEL_FUNC_MPI_TASK:
			return 2;
		case MODEL_UREG_MPI_TASK:
		case MODEL_MPI_FUNC_TASK:
		case MODEL_MPI_TASK_FUNC:
			return 1;
		}
		return 1;
	}

	/**
	 * Builds both trees, wires every sync listener, applies the initial sort and expansion, and
	 * posts a first layout pass.
	 */
	@Override
	public void createPartControl(Composite parent) {
		Profile profile = Activator.getDefault().getProfile();

		// Key types in this set are skipped while building children, as TreeNode.getChildren
		// decides; without MPI, ranks are skipped as well.
		Set<Class<? extends ZoneKey>> abbrset = new HashSet<Class<? extends ZoneKey>>();
		abbrset.add(UnivKey.class);
		abbrset.add(TaskKey.class);
		if (!profile.getRuninfo().isMPIProgram()) {
			abbrset.add(RankKey.class);
		}

		List<FuncKey> funcKeys = profile.getFuncKeys();
		List<UregKey> uregKeys = profile.getUregKeys();
		// Function keys win over user-region keys; a profile with neither is shown whole under the
		// function model.
		if (funcKeys.size() > 0) {
			model = MODEL_FUNC_MPI_TASK;
			profile = profile.select(funcKeys);
		} else if (uregKeys.size() > 0) {
			model = MODEL_UREG_MPI_TASK;
			profile = profile.select(uregKeys);
		} else {
			model = MODEL_FUNC_MPI_TASK;
		}

		// The root node is built once and handed to both viewers, so they hold the same node
		// objects.
		TreeNode input = new TreeNode(profile, abbrset, getSegment(model));

		// A null layout means nothing sizes the composites except TreeLayoutSync, which sets
		// bounds by hand.
		parent.setLayout(null);
		Composite composite1 = new Composite(parent, SWT.NONE);
		Composite composite2 = new Composite(parent, SWT.NONE);
		// SWT.VIRTUAL together with the ILazyTreeContentProvider makes rows be created only when
		// they scroll into view.
		int style = SWT.FULL_SELECTION | SWT.MULTI | SWT.VIRTUAL;
		TreeViewer treeViewer1 = new TreeViewer(composite1, style);
		TreeViewer treeViewer2 = new TreeViewer(composite2, style);
		Tree tree1 = treeViewer1.getTree();
		Tree tree2 = treeViewer2.getTree();

		// The name column is put at index 0 so column 0 is the name column in both trees, which
		// the column-order and width code relies on.
		List<PerfKey> perfKeys = new ArrayList<>(profile.getPerfKeys());
		perfKeys.add(0, PerfKey.PROC_NAME);

		// Both trees get the same columns in the same order, so column index i means the same
		// PerfKey in either tree.
		for (TreeViewer treeViewer : new TreeViewer[] { treeViewer1, treeViewer2 }) {
			treeViewer.setUseHashlookup(true);
			Tree tree = treeViewer.getTree();

			tree.setLinesVisible(false);
			tree.setHeaderVisible(true);

			for (PerfKey perfKey : perfKeys) {
				TreeViewerColumn treeViewerColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
				TreeColumn treeColumn = treeViewerColumn.getColumn();

				int align;
				String text;
				if (perfKey == PerfKey.PROC_NAME) {
					treeViewerColumn.setLabelProvider(new ZoneKeyLabelProvider());
					align = SWT.LEFT;
					text = Global.GLOBAL.getString(perfKey);
				} else {
					treeViewerColumn.setLabelProvider(new PerfKeyLabelProvider(treeViewerColumn));
					align = SWT.RIGHT;
					UnitPrefix prefix = Global.GLOBAL.getPrefix(perfKey);
					text = Global.GLOBAL.getString(perfKey, prefix);
				}
				treeColumn.setText(text);

				// set tooltip
				treeColumn.setToolTipText(text);

				treeColumn.setAlignment(align);
				treeColumn.setWidth(100);
				treeColumn.setMoveable(true);
				treeColumn.setResizable(true);
				// The "perfKey" data is how the label providers, sortColumn and the column dialog
				// know which metric a column holds.
				treeColumn.setData("perfKey", perfKey);
				// cache the column width
				treeColumn.setData("width", treeColumn.getWidth());
			}

			// Each viewer gets its own provider instance, because the provider keeps the viewer it
			// serves and its own sort key and direction.
			TreeContentProvider treeContentProvider = new TreeContentProvider();
			treeViewer.setContentProvider(treeContentProvider);
			treeViewer.setInput(input);

			// Enable the tooltip support
			ColumnViewerToolTipSupport.enableFor(treeViewer);
		}

		// Column 0 must not be moved.
		tree1.getColumn(0).setMoveable(false);
		// In tree1 only the name column can be resized; its other columns stay hidden under
		// composite1's clip and follow tree2 through the width listeners.
		tree1.getColumn(0).setResizable(true);
		for (int i = 1; i < tree1.getColumnCount(); ++i) {
			tree1.getColumn(i).setMoveable(false);
			tree1.getColumn(i).setResizable(false);
		}

		// The name column's width is set through tree1 only; tree2 copies it.
		tree2.getColumn(0).setMoveable(false);
		tree2.getColumn(0).setResizable(false);
		// Copies the column order on its own because it is changed inside the move listener below.
		final int[] columnOrder = new int[tree2.getColumnOrder().length];
		System.arraycopy(tree2.getColumnOrder(), 0, columnOrder, 0, tree2.getColumnOrder().length);
		for (int i = 0; i < tree2.getColumnCount(); ++i) {
			// On a move, an order that no longer starts with 0 is reset to the last good one;
			// otherwise the new order is saved. Example: [0,1,2,3] dragged to [2,0,1,3] is reset
			// to [0,1,2,3].
			tree2.getColumn(i).addControlListener(new ControlAdapter() {
				@Override
				public void controlMoved(ControlEvent e) {
					// column 0 has to stay first; otherwise restore the saved order
					if (tree2.getColumnOrder()[0] != 0) {
						tree2.setColumnOrder(columnOrder);
					} else if (!Arrays.equals(tree2.getColumnOrder(), columnOrder)) {
						System.arraycopy(tree2.getColumnOrder(), 0, columnOrder, 0, tree2.getColumnOrder().length);
					}
				}
			});
		}

		// Both viewers hold the same set under "expandedNodes", so sortColumn on either tree
		// re-expands the same nodes.
		Set<TreeNode> expandedNodes = new HashSet<>();
		treeViewer1.setData("expandedNodes", expandedNodes);
		treeViewer2.setData("expandedNodes", expandedNodes);

		this.treeViewer1 = treeViewer1;
		this.treeViewer2 = treeViewer2;

		// Column i of both trees shares one listener, so a click in either tree sorts both, each
		// with its own column i and its own current sort column.
		for (int i = 0; i < tree2.getColumnCount(); ++i) {
			final TreeColumn curColumn = tree1.getColumn(i);
			final TreeColumn newColumn = tree2.getColumn(i);

			// Controls are disabled and redraw is stopped so that clearing and refilling the
			// virtual trees does not flicker or take input halfway through.
			Listener sortListener = new Listener() {
				public void handleEvent(Event e) {
					tree1.setEnabled(false);
					tree2.setEnabled(false);
					tree1.update();
					tree2.update();
					tree1.setRedraw(false);
					tree2.setRedraw(false);
					sortColumn(treeViewer1, tree1.getSortColumn(), curColumn);
					sortColumn(treeViewer2, tree2.getSortColumn(), newColumn);
					tree2.setRedraw(true);
					tree1.setRedraw(true);
					tree2.setEnabled(true);
					tree1.setEnabled(true);
				}
			};

			curColumn.addListener(SWT.Selection, sortListener);
			newColumn.addListener(SWT.Selection, sortListener);
		}

		// Clicking the name column once sets both providers' sort key to the name, ascending,
		// before any rows are asked for.
		tree1.getColumn(0).notifyListeners(SWT.Selection, null);
		treeViewer1.setInput(input);
		treeViewer2.setInput(input);

		// Sizes both trees to the parent's whole client area and clips composite1 to the name
		// column's width, so only tree1's first column shows in that strip.
		class TreeLayoutSync {
			public void doSync() {
				Rectangle clientArea = parent.getClientArea();

				int width1 = tree1.getColumn(0).getWidth();
				int width2 = tree2.getColumn(0).getWidth();

				// Trim height of tree2 from the difference of its bounds and its client area; with
				// bounds 500 and client area 483, composite1 is made 17 pixels shorter than the
				// parent.
				int borderHeight = tree2.getBounds().height - tree2.getClientArea().height;
				int height = clientArea.height - borderHeight;

				// tree1's name column is the one users resize, so its width is copied to tree2 and
				// not the other way round.
				if (width1 != width2) {
					// Keep the first column width of both trees in sync.
					width2 = width1;
					tree2.getColumn(0).setWidth(width2);
				}

				tree1.setBounds(clientArea.x, clientArea.y, clientArea.width, clientArea.height);

				tree2.setBounds(clientArea.x, clientArea.y, clientArea.width, clientArea.height);

				// composite1 only shows the first column of tree1
				composite1.setBounds(clientArea.x, clientArea.y, width1 + 2, height);
				// The extra 2 pixels on composite1 show the column's right edge.
				composite2.setBounds(clientArea.x, clientArea.y, clientArea.width, clientArea.height);
			}

		}

		final TreeLayoutSync treeLayoutSync = new TreeLayoutSync();

		// Every resize of the parent lays the trees out again; the initial call is posted at the
		// end of createPartControl.
		parent.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				treeLayoutSync.doSync();
			}
		});

		// Each pair of same-index columns copies widths both ways and keeps the cached "width"
		// data that the column dialog reads.
		for (int i = 0; i < tree2.getColumnCount(); ++i) {
			final TreeColumn treeColumn1 = tree1.getColumn(i);
			final TreeColumn treeColumn2 = tree2.getColumn(i);

			treeColumn1.addControlListener(new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					treeColumn1.setData("width", treeColumn1.getWidth());
					treeColumn2.setData("width", treeColumn1.getWidth());

					// The width check stops the echo: setting treeColumn2 fires its listener,
					// which then finds the widths equal and does nothing more.
					if (treeColumn1.getWidth() != treeColumn2.getWidth()) {
						treeColumn2.setWidth(treeColumn1.getWidth());
						treeLayoutSync.doSync();
					}
				}
			});

			treeColumn2.addControlListener(new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					treeColumn2.setData("width", treeColumn2.getWidth());
					treeColumn1.setData("width", treeColumn2.getWidth());

					if (treeColumn2.getWidth() != treeColumn1.getWidth()) {
						treeColumn1.setWidth(treeColumn2.getWidth());
						treeLayoutSync.doSync();
					}
				}
			});
		}

		// Selections are copied both ways; the equality check ends the loop when the copied
		// selection comes back.
		treeViewer1.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (!treeViewer2.getSelection().equals(event.getSelection()))
					treeViewer2.setSelection(event.getSelection());
			}
		});

		treeViewer2.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (!treeViewer1.getSelection().equals(event.getSelection()))
					treeViewer1.setSelection(event.getSelection());
			}
		});

		// Expanding or collapsing in one tree updates the shared set and does the same in the
		// other tree, so the rows stay aligned.
		treeViewer1.addTreeListener(new ITreeViewerListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				TreeNode node = (TreeNode) event.getElement();
				expandedNodes.add(node);
				treeViewer2.setExpandedState(node, true);
			}

			public void treeCollapsed(TreeExpansionEvent event) {
				TreeNode node = (TreeNode) event.getElement();
				expandedNodes.remove(node);
				treeViewer2.setExpandedState(node, false);
			}
		});

		treeViewer2.addTreeListener(new ITreeViewerListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				TreeNode node = (TreeNode) event.getElement();
				expandedNodes.add(node);
				treeViewer1.setExpandedState(node, true);

			}

			public void treeCollapsed(TreeExpansionEvent event) {
				TreeNode node = (TreeNode) event.getElement();
				expandedNodes.remove(node);
				treeViewer1.setExpandedState(node, false);
			}
		});

		// Handling of Scrollable
		if (!SWT.getPlatform().equals("win32")) {
			// Off win32, moving one vertical scrollbar sets the other's selection; the equality
			// check stops the echo.
			ScrollBar verticalBar1 = tree1.getVerticalBar();
			ScrollBar verticalBar2 = tree2.getVerticalBar();

			tree1.getVerticalBar().addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {

					if (verticalBar2.getSelection() != verticalBar1.getSelection())
						verticalBar2.setSelection(verticalBar1.getSelection());
				}
			});
			tree2.getVerticalBar().addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {

					if (verticalBar1.getSelection() != verticalBar2.getSelection())
						verticalBar1.setSelection(verticalBar2.getSelection());
				}
			});
		} else {
			class WinScrollVerticalSync {
				public void doSync(Scrollable source, Scrollable target, boolean force) {
					int sourceSelection = source.getVerticalBar().getSelection();
					int targetSelection = target.getVerticalBar().getSelection();
					if ((sourceSelection == targetSelection) && (!force)) {
						return;
					}
				}
			}
			final WinScrollVerticalSync winScrollVerticalSync = new WinScrollVerticalSync();
			tree1.getVerticalBar().addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					winScrollVerticalSync.doSync(tree1, tree2, false);
				}
			});
			tree2.getVerticalBar().addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					winScrollVerticalSync.doSync(tree2, tree1, false);
				}
			});
			final Runnable winScrollVericalDoSync12Force = new Runnable() {
				@Override
				public void run() {
					winScrollVerticalSync.doSync(tree1, tree2, true);
				}
			};
			final Runnable winScrollVerticalDoSync21Force = new Runnable() {
				@Override
				public void run() {
					winScrollVerticalSync.doSync(tree2, tree1, true);
				}
			};
			treeViewer1.addTreeListener(new ITreeViewerListener() {
				public void treeExpanded(TreeExpansionEvent event) {
					Display.getDefault().asyncExec(winScrollVerticalDoSync21Force);
				}

				public void treeCollapsed(TreeExpansionEvent event) {
					Display.getDefault().asyncExec(winScrollVerticalDoSync21Force);
				}
			});
			treeViewer2.addTreeListener(new ITreeViewerListener() {
				public void treeExpanded(TreeExpansionEvent event) {
					Display.getDefault().asyncExec(winScrollVericalDoSync12Force);
				}

				public void treeCollapsed(TreeExpansionEvent event) {
					Display.getDefault().asyncExec(winScrollVericalDoSync12Force);
				}
			});
		}

		{
			// With RootKey first, level 1 is the single root row, so expanding to level 2 also
			// opens its children.
			int expandLevel = input.segment.get(0).equals(RootKey.class) ? 2 : 1;
			treeViewer1.collapseAll();
			treeViewer1.expandToLevel(expandLevel);
			expandedNodes.clear();
			// Only the root's children are recorded, since expandToLevel does not go through the
			// tree listeners that fill the set.
			if (1 < expandLevel) {
				expandedNodes.addAll(input.getChildren());
			}

			// sort initial column
			TreeColumn[] columns = tree1.getColumns();
			// Clicking the Exclusive Time column, a new sort column, sorts both trees by it,
			// largest first; with no such column the name sort stays.
			for (TreeColumn treeColumn : columns) {
				if (treeColumn.getData("perfKey").equals(PerfKey.EXCLUSIVE_TIME)) {
					treeColumn.notifyListeners(SWT.Selection, null);
					break;
				}
			}
		}

		// The actions must be built first because initializeToolBar adds the action fields.
		initializeActions();
		initializeToolBar();

		// Init layout of table
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				parent.notifyListeners(SWT.Resize, null);
			}
		});
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Sorts one viewer by newColumn, given curColumn as the column it was sorted by before. The
	 * direction is kept in the content provider and used when rows are asked for. The viewer is
	 * then emptied and refilled, and expansion and selection are restored.
	 */
	private void sortColumn(TreeViewer treeViewer, TreeColumn curColumn, TreeColumn newColumn) {
		ISelection selection = treeViewer.getSelection();

		TreeContentProvider treeContentProvider = (TreeContentProvider) treeViewer.getContentProvider();
		treeContentProvider.sortKey = (PerfKey) newColumn.getData("perfKey");

		// A new column starts ascending for names and descending for metrics; clicking the same
		// column again flips the direction. Example: Exclusive Time gives DOWN, a second click UP.
		int direction;
		if (curColumn != newColumn) {
			if (treeContentProvider.sortKey == PerfKey.PROC_NAME) {
				direction = SWT.UP;
			} else {
				direction = SWT.DOWN;
			}
		} else {
			direction = treeViewer.getTree().getSortDirection();
			direction = direction == SWT.DOWN ? SWT.UP : SWT.DOWN;
		}
		treeContentProvider.sortDir = direction;

		// Emptying the tree and refreshing makes the lazy provider ask for every visible row
		// again, in the new order.
		treeViewer.getTree().removeAll();
		treeViewer.refresh(false);

		treeViewer.getExpandedElements();
		// Copies the shared set so it can be sorted by level without changing the set itself.
		List<TreeNode> expandedNodes = new ArrayList<TreeNode>((Collection) treeViewer.getData("expandedNodes"));

		// expand parents before their children
		Collections.sort(expandedNodes, new Comparator<TreeNode>() {
			@Override
			public int compare(TreeNode o1, TreeNode o2) {
				return Integer.compare(o1.level, o2.level);
			}
		});

		// In a lazy tree a child can only be expanded once its parent is expanded and its rows
		// exist, hence the ascending level order.
		for (TreeNode expandedNode : expandedNodes) {
			treeViewer.setExpandedState(expandedNode, true);
		}

		// Sort column and direction are stored on the Tree, where the next click reads them back.
		treeViewer.getTree().setSortColumn(newColumn);
		treeViewer.getTree().setSortDirection(direction);
		// Selection is put back after the refill, since clearing the tree drops it.
		if (selection != null)
			treeViewer.setSelection(selection);
	}

	/**
	 * One row: a key and the part of the profile selected by it and all its ancestors. Children
	 * are built on first use and then cached.
	 */
	static class TreeNode {
		/**
		 * Index into segment of the key type this node consumed, plus one; the root is 0. Levels
		 * can jump when key types are skipped.
		 */
		private int level;
		private TreeNode root;
		private TreeNode parent;
		private List<TreeNode> children;

		/**
		 * zoneKey is null only on the root, whose profile is the whole profile chosen for the
		 * model.
		 */
		ZoneKey zoneKey;
		Profile profile;

		/**
		 * abbrset and segment are passed by reference from the root to every descendant.
		 */
		private Set<Class<? extends ZoneKey>> abbrset;
		private List<Class<? extends ZoneKey>> segment;

		/**
		 * Sort key and direction last applied to the cached children, used to skip sorting again.
		 */
		private int sortDir;
		private PerfKey sortKey;

		/**
		 * Child constructor: inherits root, segment and abbrset from the parent.
		 */
		private TreeNode(TreeNode parent, int level, ZoneKey zoneKey, Profile profile) {
			this.parent = parent;
			this.zoneKey = zoneKey;
			this.profile = profile;
			this.level = level;

			this.root = parent.root;
			this.segment = parent.segment;
			this.abbrset = parent.abbrset;
		}

		/**
		 * Root constructor: the node is its own root.
		 */
		private TreeNode(Profile profile, Set<Class<? extends ZoneKey>> abbrset,
				List<Class<? extends ZoneKey>> segment) {
			this.level = 0;
			this.root = this;
			this.parent = null;
			this.zoneKey = null;
			this.profile = profile;

			this.abbrset = abbrset;
			this.segment = segment;
		}

		@Override
		public String toString() {
			return "" + level + " " + zoneKey + " ";
		}

		/**
		 * Builds children only once: starting at this node's level, it walks segment and skips any
		 * key type in abbrset for which profile.contains(keyType, 2) is false. It then splits the
		 * profile by the first key type that stops the walk, one child per key. Example: segment
		 * [Root,Code,Univ,Rank,Task] at level 2, with Univ skipped, splits by RankKey and gives
		 * the children level 4.
		 */
		private List<TreeNode> getChildren() {
			if (this.children != null) {
				return this.children;
			}

			// A node whose level equals the segment length is a leaf.
			if (segment.size() == level) {
				this.children = Collections.emptyList();
				return this.children;
			}

			// skip abbreviated key types that have no more than one child
			Class<? extends ZoneKey> keyType = null;
			int newLevel = level;
			for (newLevel = level; newLevel < segment.size(); ++newLevel) {
				keyType = segment.get(newLevel);

				if (!abbrset.contains(keyType) || profile.contains(keyType, 2)) {
					break;
				}
			}

			// When every remaining key type was skipped, the node becomes a leaf.
			if (newLevel == segment.size()) {
				this.children = Collections.emptyList();
				return this.children;
			}

			List<TreeNode> children = new ArrayList<>();

			// Children come in the order of split's key set until a sort is applied.
			for (ZoneKey zoneKey : profile.split(keyType).keySet()) {
				children.add(new TreeNode(this, newLevel + 1, zoneKey, profile.select(zoneKey)));
			}

			this.children = children;
			return this.children;
		}

		/**
		 * Returns the cached children, sorted in place by sortKey and sortDir. A null key or a
		 * direction that is neither UP nor DOWN gives them in their current order. Repeating the
		 * last sort costs nothing.
		 */
		private List<TreeNode> getChildren(PerfKey sortKey, int sortDir) {
			getChildren(); // generate this.children if this.children == null

			if (sortKey == null) {
				return this.children;
			}

			if (sortDir != SWT.DOWN && sortDir != SWT.UP) {
				return this.children;
			}

			// sort already completed
			if (sortKey == this.sortKey && sortDir == this.sortDir) {
				return this.children;
			}
			// The stored key is updated before sorting, so the next call with the same arguments
			// returns early.
			this.sortKey = sortKey;
			this.sortDir = sortDir;

			Comparator<TreeNode> comparator = new Comparator<TreeNode>() {
				@Override
				public int compare(TreeNode o1, TreeNode o2) {
					int ret = 0;
					// Metric columns compare the calculated value; names fall through to the key's
					// own ordering, which also breaks ties between equal values.
					if (sortKey != PerfKey.PROC_NAME) {
						double v1 = o1.profile.calculate(sortKey);
						double v2 = o2.profile.calculate(sortKey);
						ret = Double.compare(v1, v2);
					}
					if (ret == 0) {
						ret = o1.zoneKey.compareTo(o2.zoneKey);
					}
					return ret;
				}
			};

			// DOWN reverses the whole comparator, tie-break included.
			if (sortDir == SWT.DOWN) {
				comparator = Collections.reverseOrder(comparator);
			}
			Collections.sort(this.children, comparator);

			return this.children;
		}

	}

	/**
	 * Lazy provider: the viewer asks for counts and single children by index, and each answer
	 * reads the node's cached children.
	 */
	private class TreeContentProvider implements ILazyTreeContentProvider {
		/**
		 * Set by sortColumn and passed to TreeNode.getChildren on every updateElement call.
		 */
		private PerfKey sortKey;
		private int sortDir;
		private TreeViewer viewer;

		@Override
		public void dispose() {
		}

		/**
		 * Keeps the viewer so that the update callbacks can push child counts and rows back into
		 * it.
		 */
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			this.viewer = (TreeViewer) viewer;
		}

		/**
		 * Child counts do not depend on sort order, so the unsorted list is enough here.
		 */
		@Override
		public void updateChildCount(Object element, int currentChildCount) {
			TreeNode parent = TreeNode.class.cast(element);

			int childCount = parent.getChildren().size();
			viewer.setChildCount(element, childCount);
		}

		/**
		 * Places the child at the given index of the sorted list and reports whether it has
		 * children, which builds that child's own children list right away.
		 */
		@Override
		public void updateElement(Object element, int index) {
			TreeNode parent = TreeNode.class.cast(element);
			List<TreeNode> children = parent.getChildren(sortKey, sortDir);

			// Indexes past the end are ignored.
			if (index < children.size()) {
				TreeNode child = children.get(index);
				viewer.replace(element, index, child);
				viewer.setHasChildren(child, child.getChildren().size() > 0 ? true : false);
			}
		}

		/**
		 * Expansion through setExpandedState uses this to find a node's ancestors.
		 */
		@Override
		public Object getParent(Object element) {
			return TreeNode.class.cast(element).parent;
		}
	}

	/**
	 * Shows the key's display string. Measure and paint do nothing, so the native tree draws the
	 * text set in update over the background that erase fills.
	 */
	private class ZoneKeyLabelProvider extends OwnerDrawLabelProvider {
		private boolean showAddress = false;

		protected String getText(TreeNode element) {
			String ret;
			// The root key row shows the RootKey class label and not a key value.
			if (element.zoneKey != RootKey.ROOT) {
				ret = Global.GLOBAL.getString(element.zoneKey);
			} else {
				ret = Global.GLOBAL.getString(RootKey.class);
			}

			// With showAddress set, function rows get their address in hex, padded to 8 digits.
			if (showAddress && element.zoneKey instanceof FuncKey) {
				ret += String.format(" (0x%08x)", FuncKey.class.cast(element.zoneKey).getAddr());
			}

			return ret;
		}

		/**
		 * Tooltips use the native widget and show the same text as the cell.
		 */
		@Override
		public boolean useNativeToolTip(Object object) {
			return true;
		}

		@Override
		public String getToolTipText(Object element) {
			return getText((TreeNode) element);
		}

		@Override
		public void update(ViewerCell cell) {
			cell.setText(getText((TreeNode) cell.getElement()));
		}

		@Override
		protected void measure(Event event, Object element) {
		}

		@Override
		protected void paint(Event event, Object element) {
		}

		/**
		 * Fills the cell and clears the hot and background bits so the native hover or selection
		 * background is not painted over this fill or the bars drawn by subclasses.
		 */
		@Override
		protected void erase(Event event, Object element) {
			event.gc.fillRectangle(event.getBounds());

			// drop the hot and background flags from the event detail
			event.detail &= ~SWT.HOT;
			event.detail &= ~SWT.BACKGROUND;
		}
	}

	/**
	 * Metric cells: the text is the column's value, and erase can draw a bar of this node's share
	 * behind it.
	 */
	private class PerfKeyLabelProvider extends ZoneKeyLabelProvider {
		private TreeViewerColumn viewerColumn;

		public PerfKeyLabelProvider(TreeViewerColumn viewerColumn) {
			this.viewerColumn = viewerColumn;
		}

		@Override
		protected String getText(TreeNode element) {
			// The metric is read from the column data on each call.
			PerfKey perfKey = (PerfKey) viewerColumn.getColumn().getData("perfKey");
			// The value is scaled by the metric's unit prefix and then formatted with its format
			// string, the same prefix as the column header.
			double value = element.profile.calculate(perfKey, Global.GLOBAL.getPrefix(perfKey));
			return String.format(Global.GLOBAL.getFormat(perfKey), value);
		}

		/**
		 * Draws the bar only for time, count, ratio and byte metrics that are not averages, and
		 * only when the tree's segment starts with RootKey.
		 */
		@Override
		protected void erase(Event event, Object element) {
			super.erase(event, element);

			PerfKey perfKey = (PerfKey) viewerColumn.getColumn().getData("perfKey");

			/*
			 * Bars are drawn for seconds, counts, ratios and bytes, except for the
			 * average values.
			 */
			if ((perfKey == PerfKey.AVERAGE_TIME) || (perfKey == PerfKey.MPI_DATA_AVERAGE_LENGTH)) {
				return;
			} else if ((perfKey.getUnitBase() == UnitBase.SEC) || (perfKey.getUnitBase() == UnitBase.COUNT)
					|| (perfKey.getUnitBase() == UnitBase.RATIO) || (perfKey.getUnitBase() == UnitBase.BYTE)) {
				// continue
			} else {
				return;
			}

			// The root node's profile is the whole profile, used as the denominator.
			TreeNode treeNode = (TreeNode) element;
			TreeNode basetreeNode = treeNode.root;
			if (!basetreeNode.segment.get(0).equals(RootKey.class)) {
				return;
			}

			// ratio of this node to the root node
			double ratio;
			// Ratio metrics are used as they are; others are divided by the root's total. Example:
			// 2.5 s of 10 s gives 0.25.
			if (perfKey.getUnitBase() == UnitBase.RATIO) {
				ratio = treeNode.profile.calculate(perfKey);
			} else {
				double base = basetreeNode.profile.calculate(perfKey);
				double value = treeNode.profile.calculate(perfKey);
				ratio = value / base;
			}

			// Values outside 0..1 draw no bar, and so does NaN from a zero root total, since both
			// comparisons fail.
			if (0 <= ratio && ratio <= 1) {
				Color oldGCBG = event.gc.getBackground();
				Color oldGCFG = event.gc.getForeground();

				// Hue follows the ratio; saturation and brightness are the chart table constants.
				RGB rgb = new RGB(360.0f * ColorConverter.convertRatioToHue(ratio),
						SimpleChartColor.HSB_SATURATION_TABLE, SimpleChartColor.HSB_BRIGHTNESS_TABLE);
				event.gc.setBackground(new Color(null, rgb));
				event.gc.setForeground(new Color(null, 0x7F, 0x7F, 0x7F));
				// The bar is inset 4 pixels on each side; a 108-pixel cell at ratio 0.25 draws a
				// 25-pixel bar.
				int width = (int) ((event.width - 8) * ratio);
				if (0 < width) {
					Rectangle rect = new Rectangle(event.x + 4, event.y + 4, width, event.height - 8);
					event.gc.fillRectangle(rect);
				}
				event.gc.setBackground(oldGCBG);
				event.gc.setForeground(oldGCFG);
			}
		}

	}

	/**
	 * Toolbar actions, built in initializeActions.
	 */
	private Action columnsSelectionAction;
	private Action trModelSelectionAction;

	private void initializeActions() {
		// Opens the column dialog with tree2's metric columns in display order, then applies the
		// chosen order and widths to both trees.
		columnsSelectionAction = new Action() {
			@Override
			public String getText() {
				return "Column Selection";
			}

			@Override
			public void run() {
				Shell shell = getViewSite().getShell();
				List<Map.Entry<PerfKey, Integer>> columns = new ArrayList<>();
				Tree tree1 = treeViewer1.getTree();
				Tree tree2 = treeViewer2.getTree();

				// Widths come from the cached "width" data, since hidden columns have width 0 on
				// the widget.
				for (int i : tree2.getColumnOrder()) {
					PerfKey perfKey = (PerfKey) tree2.getColumn(i).getData("perfKey");
					int width = (int) tree2.getColumn(i).getData("width");
					columns.add(new AbstractMap.SimpleEntry<PerfKey, Integer>(perfKey, width));
				}

				// The name column is always first in the order, so it is taken out of the dialog
				// and put back afterwards.
				Map.Entry<PerfKey, Integer> firstCell = columns.remove(0);

				ColumnSelectionDialog dialog = new ColumnSelectionDialog(shell, columns);
				if (dialog.open() != Window.OK) {
					return;
				}
				columns = dialog.getColumns();

				columns.add(0, firstCell);

				// Position i of the order gets the index j of the tree column that holds the i-th
				// chosen metric.
				int[] columnOrder = tree2.getColumnOrder();

				// should be ordered as user specified
				for (int i = 1; i < columns.size(); ++i) {
					// iterate user input specified
					Map.Entry<PerfKey, Integer> column = columns.get(i);
					// iterate all column (even though invisible)
					for (int j = 1; j < tree2.getColumnCount(); j++) {
						// find it and set the order
						TreeColumn treeColumn2 = tree2.getColumn(j);
						TreeColumn treeColumn1 = tree1.getColumn(j);
						if (treeColumn2.getData("perfKey").equals(column.getKey())) {
							columnOrder[i] = j;
							int width = column.getValue();
							// A negative width from the dialog hides the column: width 0, and it
							// can no longer be resized or moved.
							if (width < 0) {
								treeColumn2.setWidth(0);
								treeColumn2.setResizable(false);
								treeColumn2.setMoveable(false);
								treeColumn1.setWidth(0);
								treeColumn1.setResizable(false);
								treeColumn1.setMoveable(false);
							} else {
								treeColumn2.setWidth(width);
								treeColumn2.setResizable(true);
								treeColumn2.setMoveable(true);
								treeColumn1.setWidth(width);
								treeColumn1.setResizable(true);
								treeColumn1.setMoveable(true);
							}
							// update the cached column width
							{
								// The cache keeps the dialog's value, negative for hidden columns.
								tree2.getColumn(j).setData("width", width);
								tree1.getColumn(j).setData("width", width);
							}
						}
					}
				}

				{
					// Both trees get the same order so column positions stay aligned under
					// composite1.
					tree2.setColumnOrder(columnOrder);
					tree1.setColumnOrder(columnOrder);
				}
			}
		};

		// Rebuilds the tree for the chosen model. Nothing changes on cancel or when the same model
		// is picked again.
		trModelSelectionAction = new Action() {
			@Override
			public String getText() {
				return "Table Setting";
			}

			@Override
			public void run() {
				Profile profile = Activator.getDefault().getProfile();
				Shell shell = getViewSite().getShell();
				TrModelSelectionDialog dialog = new TrModelSelectionDialog(shell, profile, model);
				if (dialog.open() != Window.OK) {
					return;
				}
				if (dialog.getTrModel() == model) {
					return;
				} else {
					model = dialog.getTrModel();
				}

				// Builds the input with the same skip set and profile selection as
				// createPartControl, except that every function-based model selects the function
				// keys.
				Set<Class<? extends ZoneKey>> abbrset = new HashSet<Class<? extends ZoneKey>>();
				abbrset.add(UnivKey.class);
				abbrset.add(TaskKey.class);
				if (!profile.getRuninfo().isMPIProgram()) {
					abbrset.add(RankKey.class);
				}
				List<FuncKey> funcKeys = profile.getFuncKeys();
				List<UregKey> uregKeys = profile.getUregKeys();
				switch (model) {
				case MODEL_FUNC_MPI_TASK:
				case MODEL_MPI_FUNC_TASK:
				case MODEL_MPI_TASK_FUNC:
					profile = profile.select(funcKeys);
					break;
				case MODEL_UREG_MPI_TASK:
					profile = profile.select(uregKeys);
					break;
				default:
					profile = profile.select(funcKeys);
					break;
				}

				TreeNode input = new TreeNode(profile, abbrset, getSegment(model));

				Tree tree1 = treeViewer1.getTree();
				Tree tree2 = treeViewer2.getTree();

				// Disable, update and stop redraw, as the sort listener does, while the input is
				// swapped.
				tree1.setEnabled(false);
				tree2.setEnabled(false);
				tree1.update();
				tree2.update();
				tree1.setRedraw(false);
				tree2.setRedraw(false);

				// sort by the first column
				tree1.getColumn(0).notifyListeners(SWT.Selection, null);

				// The new input gets rows sorted by name, because the click above already set the
				// providers' key.
				treeViewer1.setInput(input);
				treeViewer2.setInput(input);

				// Expansion is set up the same way as at startup, in the shared set.
				int expandLevel = input.segment.get(0).equals(RootKey.class) ? 2 : 1;
				treeViewer1.collapseAll();
				treeViewer1.expandToLevel(expandLevel);
				@SuppressWarnings("unchecked")
				Set<TreeNode> expandedNodes = (Set<TreeNode>) treeViewer1.getData("expandedNodes");
				expandedNodes.clear();
				if (1 < expandLevel) {
					expandedNodes.addAll(input.getChildren());
				}

				// sort initial column
				TreeColumn[] columns = tree1.getColumns();
				for (TreeColumn treeColumn : columns) {
					if (treeColumn.getData("perfKey").equals(PerfKey.EXCLUSIVE_TIME)) {
						treeColumn.notifyListeners(SWT.Selection, null);
						break;
					}
				}

				// Redraw is turned back on in the reverse order of being turned off.
				tree2.setRedraw(true);
				tree1.setRedraw(true);
				tree2.setEnabled(true);
				tree1.setEnabled(true);
			}
		};

	}

	/**
	 * Both actions appear as toolbar buttons of the view.
	 */
	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		toolbarManager.add(columnsSelectionAction);
		toolbarManager.add(trModelSelectionAction);
	}

}
