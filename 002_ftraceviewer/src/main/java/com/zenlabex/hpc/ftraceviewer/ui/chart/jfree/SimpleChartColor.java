/*
 * Builds chart colours from hue, saturation and brightness and offers several palettes: named
 * paints for statistics and timing categories, a 16-entry task palette, an endless iterator and a
 * fixed array. Every constructor funnels into the RGB one. An HSB triple is first turned into an
 * opaque java.awt.Color, and then its red, green and blue parts are copied.
 */
package com.zenlabex.hpc.ftraceviewer.ui.chart.jfree;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.ChartColor;

public class SimpleChartColor extends ChartColor {

	public static final float HSB_SATURATION = 0.4f; 
	public static final float HSB_BRIGHTNESS = 0.8f;

	public static final float HSB_SATURATION_TABLE = 0.2f; 
	public static final float HSB_BRIGHTNESS_TABLE = 0.8f;

	public static final float HSB_SATURATION_PERFS = 0.8f; 
	public static final float HSB_BRIGHTNESS_PERFS = 0.4f;
	
	/**
	 * Zero saturation makes the HSB conversion ignore the hue, so the NaN hue still yields a
	 * neutral grey at brightness 0.8 (RGB 204, 204, 204).
	 */
	public static final Paint OTHERS_PAINT = new SimpleChartColor(Float.NaN, 0.0f, HSB_BRIGHTNESS);

	/**
	 * Hues are fractions of a full turn; for example, 120f / 360 ≈ 0.333 stands for 120 degrees.
	 * All of these paints share the class saturation and brightness.
	 */
	public static final Paint MAX_PAINT = new SimpleChartColor(0.0f, HSB_SATURATION, HSB_BRIGHTNESS);
	public static final Paint AVG_PAINT = new SimpleChartColor(120f / 360, HSB_SATURATION, HSB_BRIGHTNESS);
	public static final Paint MIN_PAINT = new SimpleChartColor(240f / 360, HSB_SATURATION, HSB_BRIGHTNESS);
	public static final Paint DEV_PAINT = new SimpleChartColor(30f / 360, HSB_SATURATION, HSB_BRIGHTNESS);
	
	public static final Paint ELAPSTIM_PAINT = new SimpleChartColor(240f / 360, HSB_SATURATION, HSB_BRIGHTNESS);
	public static final Paint MPI_COMM_PAINT = new SimpleChartColor(120f / 360, HSB_SATURATION, HSB_BRIGHTNESS);
	public static final Paint MPI_IDLE_PAINT = new SimpleChartColor(0.0f, HSB_SATURATION, HSB_BRIGHTNESS); 

	/**
	 * Sixteen hues spaced 22 degrees apart, from 0 to 330 degrees, at the default saturation and
	 * brightness.
	 */
	public static final Paint[] DEFAULT_TASK_PAINT = new Paint[]{
		new SimpleChartColor(0.0f, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(22f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(44f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(66f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(88f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(110f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(132f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(154f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(176f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(198f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(220f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(242f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(264f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(286f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(308f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
		new SimpleChartColor(330f / 360, HSB_SATURATION, HSB_BRIGHTNESS),
	};

	public SimpleChartColor(int r, int g, int b){
		super(r, g, b);
	}

	public SimpleChartColor(Color color){
		this(color.getRed(), color.getGreen(), color.getBlue());
	}

	public SimpleChartColor(float h, float s, float b){
		this(Color.getHSBColor(h, s, b));
	}

	public SimpleChartColor(float h){
		this(h, HSB_SATURATION, HSB_BRIGHTNESS);
	}

	/**
	 * Returns an endless iterator: hasNext is always true, and next rebuilds its private list
	 * whenever the list runs empty, so the sequence repeats. Each build holds 36 hues × 20
	 * saturations × 20 brightnesses = 14400 paints, with hue changing fastest. The first 36 calls
	 * therefore cover every hue at saturation 0.5 and brightness 0.8.
	 */
	public static Iterator<Paint> iterator() {
		return new Iterator<Paint>() {

			private List<Paint> paints = new ArrayList<Paint>();

			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove() is not supported");
			}

			@Override
			public Paint next() {
				if (paints.size() == 0){
					List<Integer> hs = new ArrayList<Integer>();
					// i*50 % 360 steps 50 degrees at a time. Because 50 and 360 share only the
					// factor 10, the 36 steps visit every multiple of 10 exactly once: 0, 50, ...,
					// 350, 40, 90, and so on.
					for(int i=0; i<36; i++){hs.add(i*50%360);}

					List<Integer> ss = new ArrayList<Integer>();
					// Interleaves two ranges, giving 50, 70, 52, 72, ..., 68, 88 percent.
					for(int i=0; i<10; i++){ss.add(50+i*2); ss.add(70+i*2);}

					List<Integer> bs = new ArrayList<Integer>();
					for(int i=0; i<10; i++){bs.add(80+i); bs.add(90+i);}
					for(int bi: bs){
						for(int si: ss){
							for(int hi: hs){
								paints.add(new SimpleChartColor(hi/360.0f, si/100.0f, bi/100.0f));
							}
						}
					}
				}
				return paints.remove(0);
			}
			@Override
			public boolean hasNext() {
				return true;
			}
		};
	}

	/**
	 * Uses the same hue order as the iterator but makes one fixed pass: 36 hues × saturations
	 * 40–58% × brightnesses 70–79% = 3600 paints, with neighbouring entries 50 degrees apart in
	 * hue.
	 */
	public static Paint[] createDefaultPaintArray(){
		List<Integer> hs = new ArrayList<Integer>();
		for(int i=0; i<36; i++){hs.add(i*50%360);}
		List<Integer> ss = new ArrayList<Integer>();
		for(int i=0; i<10; i++){ss.add(40+i*2);}
		List<Integer> bs = new ArrayList<Integer>();
		for(int i=0; i<10; i++){bs.add(70+i);}

		List<Paint> paints = new ArrayList<Paint>();
		for(int bi: bs){
			for(int si: ss){
				for(int hi: hs){
					paints.add(new SimpleChartColor(hi/360.0f, si/100.0f, bi/100.0f));
				}
			}
		}
		return paints.toArray(new Paint[0]);
	}
}
