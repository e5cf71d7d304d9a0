/*
 * Shows a chosen color as the background of a label beside a "..." button. Pressing the button
 * opens a color dialog that starts on the current color. A confirmed choice replaces the label
 * background and re-fires the button's Selection event from this composite. The label background
 * is the only place the color is kept, so getColor and setColor read and write it directly.
 * Listeners added to the picker learn of a change only through that re-fired event.
 */
package com.zenlabex.hpc.ftraceviewer.ui.swt.widget;

import com.zenlabex.hpc.ftraceviewer.ui.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * ButtonとCLabelからなる、色選択ウィジェット
 */
public class ColorPicker
	extends Composite
{
	/** 色選択ダイアログ */
	private Button button;

	/** カラーパレットの表示 */
	private CLabel clabel;
	
	/** デフォルトの色(白色) */
	public final static Color DEFAULT_COLOR = SWTResourceManager.getColor(SWT.COLOR_WHITE);

	/**
	 * コンストラクタ
	 */
	public ColorPicker(Composite parent, int style)
	{
		super(parent, SWT.BORDER);
		
		//////////////////////////////////
		//レイアウト
		{
			// Two columns with no spacing and no margins put the swatch and the button flush
			// against each other inside the border.
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.horizontalSpacing = 0;
	        gridLayout.marginWidth = 0;
	        gridLayout.marginHeight = 0;
			this.setLayout(gridLayout);
		}
		
		//////////////////////////////////
		//カラーパレット
		{
			this.clabel = new CLabel(this, SWT.CENTER);
			GridData gd_clabel = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			// The swatch grabs extra space and starts 120 wide. The button keeps a 40-wide hint
			// and does not grab horizontally, so resizing widens only the swatch.
			gd_clabel.widthHint = 120;
			
			this.clabel.setLayoutData(gd_clabel);
			this.clabel.setAlignment(SWT.CENTER);
		}
		
		//////////////////////////////////
		//色選択ダイアログ
		{
			this.button = new Button(this, SWT.RIGHT);
			GridData gd_button = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
			gd_button.widthHint = 40;
			
			this.button.setLayoutData(gd_button);
			this.button.setAlignment(SWT.CENTER);
			this.button.setText("...");
		}
		
		//////////////////////////////////
		//色の初期化
		{
			// This must run after clabel exists, because setColor writes to it. It also gives
			// getColor a white value, so the first dialog has an RGB to start from.
			this.setColor(DEFAULT_COLOR);
		}
	
		//////////////////////////////////
		//デリゲート
		{
			this.button.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(final Event arg)
				{
					ColorPicker.this.handleEvent(arg);
				}
			});
		}
	}
	
	public Color getColor()
	{
		return this.clabel.getBackground();
	}
	
	public void setColor(final Color color)
	{
		this.clabel.setBackground(color);
	}
	
	public void handleEvent(final Event arg) 
	{
		//////////////////////////////////
		//ダイアログ
		{
			final ColorDialog cd = new ColorDialog(this.getShell());
			// The dialog opens on the label's current background, so getColor must return a color
			// here.
			cd.setRGB(this.getColor().getRGB());

			// open returns null when the dialog is cancelled, so nothing changes and no event is
			// fired.
			if(cd.open() != null)
			{
				final RGB rgb = cd.getRGB();
				if(rgb != null)
				{
					this.setColor(SWTResourceManager.getColor(cd.getRGB()));
					// Re-sends the same Selection event to listeners registered on this
					// ColorPicker, after the new color is already in place.
					this.notifyListeners(arg.type, arg);
				}
			}
		}
	}

}
