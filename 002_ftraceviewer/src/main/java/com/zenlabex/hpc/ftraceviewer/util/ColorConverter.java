/*
 * Maps a ratio to an HSB hue: 0 gives blue, 1 red.
 */
package com.zenlabex.hpc.ftraceviewer.util;

public class ColorConverter {

  public static float convertRatioToHue(double ratio) {
    return (float) ((240.0 - ratio * 240.0) / 360.0);
  }
}
