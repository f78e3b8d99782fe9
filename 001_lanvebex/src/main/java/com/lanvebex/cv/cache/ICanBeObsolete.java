package com.lanvebex.cv.cache;

/**
 * A value that can become obsolete.
 */
public interface ICanBeObsolete {
	/**
	 * Checked on every cache hit; true makes get() recompute the value.
	 */
	public boolean isObsolete(); 
}
