/*
 * Shows sample text in the chosen font and foreground color, beside a "..." button that opens a
 * font dialog preset to both. The label's font and foreground are the only place the selection is
 * kept. After the dialog is confirmed, the first returned FontData sets the font and the returned
 * RGB sets the color. If either was applied, the button's Selection event is re-fired from this
 * composite to its own listeners.
 */
package com.zenlabex.hpc.ftraceviewer.ui.swt.widget;

import com.zenlabex.hpc.ftraceviewer.ui.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Listener;

/**
 * ButtonとCLabelからなる、フォント選択ウィジェット
 */
public class FontPicker
	extends Composite
{
	/** フォント選択ダイアログ */
	private Button button;

	/** フォントの表示 */
	private CLabel clabel;
	
	/** デフォルトフォント */
	public final static Font DEFAULT_FONT = SWTResourceManager.getFont("Sans", 9, SWT.NORMAL);
	
	/** デフォルトの色(黒色) */
	public final static Color DEFAULT_COLOR = SWTResourceManager.getColor(SWT.COLOR_BLACK);
	
	/**
	 * コンストラクタ
	 */
	public FontPicker(Composite parent, int style)
	{
		super(parent, SWT.BORDER);
		
		//////////////////////////////////
		//レイアウト
		{
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.horizontalSpacing = 0;
	        gridLayout.marginWidth = 0;
	        gridLayout.marginHeight = 0;
			this.setLayout(gridLayout);
		}
		
		
		//////////////////////////////////
		//フォント表示
		{
			this.clabel = new CLabel(this, SWT.CENTER);
			// The white background is fixed here; setColor changes only the foreground, so the
			// sample always sits on white.
			this.clabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			GridData gd_clabel = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			gd_clabel.widthHint = 120;
			
			this.clabel.setLayoutData(gd_clabel);
			this.clabel.setAlignment(SWT.CENTER);
			// The sample text shows the current font and color as a preview.
			this.clabel.setText("abcdef");
		}
		
		//////////////////////////////////
		//フォント選択ダイアログ
		{
			this.button = new Button(this, SWT.RIGHT);
			GridData gd_button = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
			gd_button.widthHint = 40;
			
			this.button.setLayoutData(gd_button);
			this.button.setAlignment(SWT.CENTER);
			this.button.setText("...");
		}
		
		//////////////////////////////////
		//設定の初期化
		{
			// setFont and getFont override Control's versions, so this call sets the label's font,
			// not the composite's. It must come after clabel is created.
			this.setFont(DEFAULT_FONT);
			this.setColor(DEFAULT_COLOR);
		}
	
		//////////////////////////////////
		//デリゲート
		{
			this.button.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(final Event arg)
				{
					FontPicker.this.handleEvent(arg);
				}
			});
		}
	}
	
	public Font getFont()
	{
		return this.clabel.getFont();
	}
	
	public Color getColor()
	{
		return this.clabel.getForeground();
	}
	
	public void setFont(final Font font)
	{
		this.clabel.setFont(font);
	}

	public void setColor(final Color color)
	{
		this.clabel.setForeground(color);
	}

	public void handleEvent(final Event arg) 
	{
		//////////////////////////////////
		//ダイアログ
		{
			final FontDialog fd = new FontDialog(this.getShell());
			// The dialog is preset from the label, so the user starts from the current font and
			// color.
			fd.setFontList(this.getFont().getFontData());
			fd.setRGB(this.getColor().getRGB());
			
			// A cancelled dialog returns null, which leaves both settings and listeners untouched.
			if(fd.open() != null)
			{
				// Records whether a font or a color was applied; listeners are notified only when
				// one was.
				boolean flag = false;
				
				//////////////////////////////////
				//フォントの設定
				{
					final FontData FD[] = fd.getFontList();
					if(FD.length > 0)
					{
						// Only the first FontData entry is used. The font is rebuilt from its
						// name, height and style alone, so no other FontData attributes are
						// carried over.
						final FontData fontData = FD[0];

						this.setFont(SWTResourceManager.getFont(
								fontData.getName(), 
								fontData.getHeight(),
								fontData.getStyle()));
						flag = true;
					}
				}
				
				//////////////////////////////////
				//色の設定
				{
					final RGB rgb = fd.getRGB();

					// A null RGB leaves the current color unchanged, but a font change alone still
					// sets the flag.
					if(rgb != null)
					{
						this.setColor(SWTResourceManager.getColor(rgb));
						flag = true;
					}
				}
				
				//////////////////////////////////
				//デリゲーション
				{
					if(flag == true)
					{
						// Re-fires the button's event from this composite, so outside listeners
						// see the change after both settings are applied.
						this.notifyListeners(arg.type, arg);
					}
				}
			}
		}
	}

}
