/*
 * Computes a cubic ease-out curve that moves quickly at first, then slows.
 */
package com.gt3.gtphotoalbums3d;

public class Cubic {
	public static float easeOut(float time, float start, float end, float duration) {
		return end * ((time = time / duration - 1.f) * time * time + 1) + start;
	}
}
