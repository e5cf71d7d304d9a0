/*
 * Shows a read-only combo of statistic items. Each item is either a PerfKey, labelled by
 * Global.GLOBAL.getString, or a special PROC.NAME or Auto Detect entry tagged with its int type.
 * Each item's tag is stored with Combo.setData under its display text, so every lookup goes
 * through that text, and two items with the same text share one tag. Callers fill the list with
 * addPerfKeyItem(s) and then call setSelectedPerfKey, which falls back to the first item when
 * nothing matches. Selection events are re-fired from the composite.
 */
package com.zenlabex.hpc.ftraceviewer.ui.swt.widget;

import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftraceviewer.Constants;
import com.zenlabex.hpc.ftraceviewer.global.Global;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * コンボボックスからなる、統計量選択ウィジェット
 */
public class PerfKeyCombo
	extends Composite
{
	/** コンボボックス */
	private Combo combo;
	
	/**
	 * 選択されている統計量項目の文字列表現を取得する。
	 * 
	 * @return 選択されている統計量項目の文字列表現
	 */
	public String getText()
	{
		return this.combo.getText();
	}
	
	/**
	 * 統計量項目をコンボボックスに追加する。
	 * 
	 * @param type 特殊項目の種別(4: プロシージャ名, 5: 自動検出)
	 */
	public void addPerfKeyItem(final int type)
	{
		switch(type)
		{
		// Special entries store their type as a boxed Integer, which the lookup methods use to
		// tell them apart from PerfKey tags.
		case Constants.SELECT_PROC_NAME:
			//プロシージャのプロシージャ名
			this.combo.add("PROC.NAME");
			this.combo.setData("PROC.NAME", type);
			break;
		case Constants.SELECT_AUTO_DETECT:
			this.combo.add("Auto Detect");
			this.combo.setData("Auto Detect", type);
			break;
		default:
			// Any other type is rejected before an item is added.
			throw new AssertionError("invalid type: " + type);
		}
	}

	/**
	 * 統計量項目をコンボボックスに追加する。
	 * 
	 * @param perfKey 統計情報キー
	 */
	public void addPerfKeyItem(final PerfKey perfKey)
	{
		this.combo.add(Global.GLOBAL.getString(perfKey));
		// The setData key must equal the item's text, because later lookups call getData with the
		// combo's current text.
		this.combo.setData(Global.GLOBAL.getString(perfKey), perfKey);
	}
	
	/**
	 * 統計量項目をコンボボックスに追加する。
	 * 
	 * @param perfKeyList 統計量項目のリスト
	 */
	public void addPerfKeyItems(final List<PerfKey> perfKeyList)
	{
		for(PerfKey perfKey : perfKeyList)
		{
			this.addPerfKeyItem(perfKey);
		}
	}
	
	/**
	 * コンボボックスのアイテムを設定する。
	 * 
	 * @param type 特殊項目の種別
	 */
	public void setSelectedPerfKey(final int type)
	{
		// i is declared outside the loop, so afterwards it holds either the matching index or the
		// item count when nothing matched.
		int i = 0;
		
		for(i = 0; i < this.combo.getItemCount(); ++i)
		{
			final Object object = this.combo.getData(this.combo.getItem(i));
			// PerfKey items are skipped; the remaining tags are Integers, unboxed for the
			// comparison. For example, with items [metric, PROC.NAME(4)] and type 4, the loop
			// stops at i = 1.
			if(object instanceof PerfKey == false)
			{
				if((Integer)object == type)
				{
					break;
				}
			}
		}
		
		// When nothing matches, i equals the item count, so the first item is selected instead.
		if(this.combo.getItemCount() <= i)
		{
			i = 0;
		}
		this.combo.select(i);
	}

	/**
	 * 統計量項目と一致する項目を選択する。
	 * 
	 * @param perfKey 統計量項目
	 */
	public void setSelectedPerfKey(final PerfKey perfKey)
	{
		int i = 0;
		
		for(i = 0; i < this.combo.getItemCount(); ++i)
		{
			final Object object = this.combo.getData(this.combo.getItem(i));
			if(object instanceof PerfKey)
			{
				// The comparison is by identity, so only the same PerfKey instance matches.
				if((PerfKey)object == perfKey)
				{
					break;
				}
			}
		}
		
		if(this.combo.getItemCount() <= i)
		{
			i = 0;
		}
		this.combo.select(i);
	}
	
	/**
	 * コンボボックスで選択されている項目の統計量項目を取得する。
	 * 
	 * @return 選択されている項目の統計量項目
	 */
	public PerfKey getSelectedPerfKey()
	{
		// The tag is found by the current text, which in a read-only combo is the selected item's
		// text.
		final Object object = this.combo.getData(this.combo.getText());
		
		if(object instanceof PerfKey)
		{
			return PerfKey.class.cast(object);
		}
		else
		{
			// Special entries and lookups with no tag give null rather than a PerfKey.
			return null;
		}
	}
	
	/**
	 * コンボボックスで選択されている項目のタイプを取得する。
	 * 
	 * @return コンボボックスで選択されている項目のタイプ(統計量項目なら6)
	 */
	public int getSelectedItemType()
	{
		final Object object = this.combo.getData(this.combo.getText());
		
		if(object instanceof PerfKey == false)
		{
			// Special entries return their stored type; PerfKey entries report SELECT_METRIC
			// instead.
			return (Integer)object;
		}
		else
		{
			return Constants.SELECT_METRIC;
		}
	}

	/**
	 * コンストラクタ
	 */
	public PerfKeyCombo(final Composite parent, final int style)
	{
		super(parent, style);
		
		//////////////////////////////////////////////////////////
		//レイアウト
		this.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		
		//////////////////////////////////////////////////////////
		//コンボ
		this.combo = new Combo(this, SWT.READ_ONLY);
		
		//////////////////////////////////////////////////////////
		//デリゲーション
		this.combo.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(final Event arg)
			{
				PerfKeyCombo.this.handleEvent(arg);
			}
		});
		
	}
	
	public void handleEvent(final Event event)
	{
		// Forwards the combo's Selection event unchanged to listeners on this composite.
		this.notifyListeners(event.type, event);
	}
}
