/*
 * Holds a version as an integrity stamp plus a timestamp, and joins both into one string with a
 * fixed separator for the proto form.
 */
package com.lanvebex.derived_object;

import java.io.Serializable;

public class StreamVersion implements Serializable {
    private static final long serialVersionUID = -8319103679245112875L;

    public final String integrityStamp;
    public final String timestamp;

    private static final String PROTOTOKEN = "@|@|@|@"  ;

    public StreamVersion(String integrityStamp, String timestamp) {
        this.integrityStamp = integrityStamp;
        this.timestamp = timestamp;
    }

    public String toProtoStr() {
        return integrityStamp + PROTOTOKEN + timestamp;
    }

    /**
     * Splits at the last separator, so a stamp "X" and a timestamp "5" round-trip unchanged. A
     * string without the separator becomes the integrity stamp, with an empty timestamp.
     */
    public static StreamVersion fromProtoStr(String string) {
        final int index = string.lastIndexOf(PROTOTOKEN);
		if (index != -1)
			return new StreamVersion(string.substring(0, index), string.substring(index + PROTOTOKEN.length(), string.length()));
		else
			return new StreamVersion(string, "");
	}
}
