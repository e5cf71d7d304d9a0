/*
 * Lets a viewer's rows be reordered by drag and drop, with the move applied directly to the
 * viewer's input, which must be a modifiable List. The constructor installs a move-only drag
 * source and a ViewerDropAdapter, passing the selection through the shared LocalSelectionTransfer.
 * The static alternative uses plain SWT adapters and moves only the first selected element.
 */
package com.zenlabex.hpc.ftraceviewer.ui.swt.jface;

import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Adds drag and drop support to a viewer so that its items can be reordered
 * within the list that is the viewer's input.
 */
public class DNDItemMoveSupport {

	public DNDItemMoveSupport(final StructuredViewer structuredViewer) {

		int opDrag = DND.DROP_MOVE;

		int opDrop = DND.DROP_MOVE;

		final LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
		Transfer[] transfersDrag = new Transfer[] { transfer };

		structuredViewer.addDragSupport(opDrag, transfersDrag, new DragSourceAdapter() {
			@Override
			public void dragSetData(DragSourceEvent event) {
				// The selection is stored in the transfer here and comes back as the data argument
				// of performDrop.
				transfer.setSelection(structuredViewer.getSelection());
			}

		});

		Transfer[] transfersDrop = new Transfer[] { transfer };

		structuredViewer.addDropSupport(opDrop, transfersDrop, new ViewerDropAdapter(structuredViewer) {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {

				// Rejects drops on empty space, where there is no target row or location.
				return getCurrentTarget() != null && getCurrentLocation() != LOCATION_NONE;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean performDrop(Object data) {

				if (!(getViewer().getInput() instanceof List)) {
					return false;
				}

				Object destObj = getCurrentTarget();
				int location = getCurrentLocation();

				@SuppressWarnings("unchecked")
				List<Object> valuesList = (List<Object>) getViewer().getInput();
				List<Object> listMove = ((StructuredSelection) data).toList();
				// A drop onto one of the moved items leaves the order as it is.
				if (listMove.contains(destObj)) {
					return false;
				}
				// Removing first means indexOf(destObj) counts positions after removal: moving [A]
				// after C in [A,B,C,D] gives [B,C,D], offset 2, result [B,C,A,D].
				valuesList.removeAll(listMove);

				int offset = 0;
				// Only LOCATION_BEFORE inserts at the target's index; LOCATION_ON and
				// LOCATION_AFTER both insert after it.
				if (location == LOCATION_BEFORE) {
					offset = valuesList.indexOf(destObj);
				} else {
					offset = valuesList.indexOf(destObj) + 1;
				}

				// Target was the last item and the drop is after it, so the moved items are
				// appended.
				if (offset == valuesList.size()) {

					valuesList.addAll(listMove);
				} else {

					valuesList.addAll(offset, listMove);
				}

				// The input list was changed in place, so the viewer must refresh to show the new
				// order.
				getViewer().refresh();

				return true;
			}

		});

	}

	/**
	 * Alternative setup that moves only the first selected element, onto the row under the cursor.
	 */
	public static void addDNDItemMoveFeature0(final StructuredViewer structuredViewer) {

		int opDrag = DND.DROP_MOVE;

		int opDrop = DND.DROP_MOVE;

		final LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
		Transfer[] transfersDrag = new Transfer[] { transfer };

		structuredViewer.addDragSupport(opDrag, transfersDrag, new DragSourceAdapter() {

			@Override
			public void dragStart(DragSourceEvent event) {

				transfer.setSelection(structuredViewer.getSelection());
				event.doit = true;
			}

			@Override
			public void dragSetData(DragSourceEvent event) {

				if (!transfer.isSupportedType(event.dataType)) {
					return;
				}
				event.data = IStructuredSelection.class.cast(structuredViewer.getSelection());
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				// Clears the shared transfer and refreshes, because the drop handler below changes
				// the list without refreshing.
				transfer.setSelection(null);
				structuredViewer.refresh();
			}

		});

		Transfer[] transfersDrop = new Transfer[] { transfer };

		structuredViewer.addDropSupport(opDrop, transfersDrop, new DropTargetAdapter() {

			@Override
			public void drop(DropTargetEvent event) {

				if (!transfer.isSupportedType(event.currentDataType)) {
					return;
				}

				// A drop onto empty space, with no item under the cursor, does nothing.
				if (event.item == null) {
					return;
				}

				StructuredSelection sel = ((StructuredSelection) event.data);
				Object objToBeMoved = sel.getFirstElement();// selected element
				Object objBeMoved = event.item.getData();// destination

				Object input = structuredViewer.getInput();
				if (input instanceof List) {

					@SuppressWarnings("unchecked")
					List<Object> valuesList = (List<Object>) input;
					int indexToBeMoved = valuesList.indexOf(objToBeMoved);
					int indexBeMoved = valuesList.indexOf(objBeMoved);
					// Skips a drop onto itself or when either element is not in the list.
					if ((indexToBeMoved == indexBeMoved) || (indexToBeMoved < 0) || (indexBeMoved < 0)) {
						return;
					}

					valuesList.remove(objToBeMoved);

					// Moving up places the element before the target, moving down after it: in
					// [A,B,C,D], D onto B gives [A,D,B,C]; A onto C gives [B,C,A,D].
					if (indexBeMoved < indexToBeMoved) {

						valuesList.add(valuesList.indexOf(objBeMoved), objToBeMoved);
					} else {

						valuesList.add(valuesList.indexOf(objBeMoved) + 1, objToBeMoved);
					}

				}

			}

		});

	}

}
