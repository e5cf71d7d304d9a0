/*
 * Plug-in activator that keeps the running instance in a static field between start and stop. It
 * also holds the loaded profile and builds from it one map from profile keys to chart paints. The
 * map exists only after setProfile, and each call replaces it whole, so renderers reading it
 * through getDefault see the last profile set.
 */
package com.zenlabex.hpc.ftraceviewer;

import com.google.common.collect.Ordering;
import com.zenlabex.hpc.ftrace.profile.FuncKey;
import com.zenlabex.hpc.ftrace.profile.PerfKey;
import com.zenlabex.hpc.ftrace.profile.Profile;
import com.zenlabex.hpc.ftrace.profile.TaskKey;
import com.zenlabex.hpc.ftrace.profile.UregKey;
import com.zenlabex.hpc.ftrace.profile.ZoneKey;
import com.zenlabex.hpc.ftraceviewer.ui.chart.jfree.SimpleChartColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.zenlabex.hpc.ftraceviewer";
	private static Activator plugin;

	private Profile profile;

	/**
	 * Task, function, user-region and performance keys all go into this one map. It stays null
	 * until the first setProfile.
	 */
	private Map<Object, Paint> schemes;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public Map<Object, Paint> getSchemes() {
		return schemes;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
		schemes = new HashMap<Object, Paint>();
		Ordering<ZoneKey> order_proc_name = profile.getOrdering(PerfKey.PROC_NAME);
		Ordering<ZoneKey> order_exclusive =
		  profile.getOrdering(PerfKey.EXCLUSIVE_TIME);

		// Each task gets its id divided by the task count, e.g. id 2 of 4 tasks gives 0.5. With no
		// tasks the loop never runs, so the zero count is never used as a divisor.
		int ntasks = profile.getTaskKeys().size();
		for (TaskKey key: order_proc_name.sortedCopy(profile.getTaskKeys()))
			schemes.put(key,
			  new SimpleChartColor((float) key.getId() / ntasks));

		// Functions and user regions share one paint sequence. User regions continue from where
		// the functions stopped.
		final Iterator<Paint> paints = SimpleChartColor.iterator();
		for (FuncKey key: order_proc_name.sortedCopy(profile.getFuncKeys()))
			schemes.put(key, paints.next());

		for (UregKey key: order_exclusive.sortedCopy(profile.getUregKeys()))
			schemes.put(key, paints.next());

		final float saturation = SimpleChartColor.HSB_SATURATION_PERFS;
		final float brightness = SimpleChartColor.HSB_BRIGHTNESS_PERFS;
		List<PerfKey> perfs = profile.getPerfKeys();
		int psize = perfs.size();
		// Two lists of count colours give 2*(psize/2+1) >= psize+1 entries, so remove(0) never
		// empties the list; e.g. 5 keys give count 3 and six colours. getHSBColor keeps only the
		// hue's fraction, so 1.7*i+0.7 gives 0.7, 0.4, 0.1 for i = 0..2.
		int count = psize / 2 + 1;

		List<Color> colors = new ArrayList<Color>();
		for (int i = 0; i < count; i++)
			colors.add(Color.getHSBColor(1.7f * i + 0.7f,
			  saturation + 0.f, brightness + 0.f));

		for (int i = 0; i < count; i++)
			colors.add(Color.getHSBColor(1.3f * i + 0.3f,
			  saturation + 0.15f, brightness + 0.15f));

		for (int i = 0; i < psize; i++) {
			schemes.put(perfs.get(i), colors.remove(0));
		}
	}

	public Profile getProfile() {
		return profile;
	}

	/**
 	 * Return the shared instance
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Return the ImageDescriptor for the given file in the plugin
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
