/*
 * Closable data source that exposes its ConvertActions format, an InputStream with its length, and
 * a string form.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.thbbuilderclient.status.ConvertActions;

import java.io.InputStream;

public interface Stream extends AutoCloseable {
	public ConvertActions getFormat();
	public InputStream getStream();
	public long getStreamLength();
	public String getDataStr();
}
