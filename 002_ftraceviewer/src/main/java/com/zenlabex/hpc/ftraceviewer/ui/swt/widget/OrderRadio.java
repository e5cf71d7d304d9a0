/*
 * Offers two radio buttons, Ascending and Descending, that map to Constants.ASCENDING and
 * Constants.DESCENDING. The widget starts on ascending. getSelectedOrder reads the order back from
 * the buttons' states. A Selection event from either button is re-fired from the composite. SWT
 * sends Selection to both the button that is deselected and the one that is selected, so listeners
 * should read getSelectedOrder rather than count events.
 */
package com.zenlabex.hpc.ftraceviewer.ui.swt.widget;

import com.zenlabex.hpc.ftraceviewer.Constants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 昇順・降順を選択するラジオボタンのウィジェット
 */
public class OrderRadio
	extends Composite
{
	/** 昇順ラジオボタン */
	private Button ascRadio;
	
	/** 降順ラジオボタン */
	private Button desRadio;
	
	public OrderRadio(final Composite parent, final int style)
	{
		super(parent, style);
		
		//////////////////////////////////
		//レイアウト
		{
			// A horizontal FillLayout gives the two buttons equal width in one row.
			this.setLayout(new FillLayout(SWT.HORIZONTAL));
		}
		
		//////////////////////////////////
		//ラジオボタン
		{
			this.ascRadio = new Button(this, SWT.RADIO);
			this.ascRadio.setText("Ascending");
			this.desRadio = new Button(this, SWT.RADIO);
			this.desRadio.setText("Descending");
			
			// Both buttons must exist before this call. Starting on ascending keeps
			// getSelectedOrder from finding neither button selected.
			this.setSelectedOrder(Constants.ASCENDING);
		}
		
		//////////////////////////////////
		//デリゲート
		{
			// Both buttons route to the same handler, so listeners cannot tell which button fired
			// except by reading the selection.
			this.ascRadio.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(final Event arg)
				{
					OrderRadio.this.handleEvent(arg);
				}
			});
			
			this.desRadio.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(final Event arg)
				{
					OrderRadio.this.handleEvent(arg);
				}
			});
		}
	}
	
	public void handleEvent(Event event)
	{
		this.notifyListeners(event.type, event);
	}
	
	public void setSelectedOrder(final int order)
	{
		// Both buttons are set explicitly, because a programmatic setSelection on one radio button
		// does not clear its sibling.
		if(order == Constants.ASCENDING)
		{
			this.ascRadio.setSelection(true);
			this.desRadio.setSelection(false);
		}
		else
		if(order == Constants.DESCENDING)
		{
			this.ascRadio.setSelection(false);
			this.desRadio.setSelection(true);
		}
		else
		{
			// Any value other than the two constants throws, and the existing selection is left as
			// it was.
			throw new AssertionError("order = " + order);
		}
	}
	
	public int getSelectedOrder()
	{
		// Ascending is checked first, so it wins if both buttons were ever selected.
		if(this.ascRadio.getSelection() == true)
			return Constants.ASCENDING;
		else 
		if(this.desRadio.getSelection() == true)
			return Constants.DESCENDING;
		else
		{
			//どれかしか選ばれないはずなので
			throw new AssertionError("radio button is not selected");
		}
	}

}
