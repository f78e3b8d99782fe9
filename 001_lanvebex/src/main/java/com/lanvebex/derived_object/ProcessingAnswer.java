/*
 * Holds the outcome of one conversion action on one stream: stream info, action, status and retry
 * count. It derives a hashed document key from the stream key and action, and forwards list
 * serialization to the JSON helper.
 */
package com.lanvebex.derived_object;

import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;

public class ProcessingAnswer {

	public final StreamInfos si;
	public final ConvertActions action;
	public final ThumbnailRepStatus status;
	public final int nbRetry;

	public static final String PROCESSING_ANSWER = "PROCESSING_ANSWER";
	public static final String PROCESSING_VERSION = "PROCESSING_VERSION";

	private static final Base64.Encoder encoder = Base64.getEncoder();
	/**
	 * A single MD5 instance set in the static block and shared by all instances; it stays null
	 * when MD5 is unavailable, and getKeyForURI then throws.
	 */
	private static MessageDigest messageDigest = null;
	static {
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
	}

	public ProcessingAnswer(StreamInfos si, ConvertActions action, ThumbnailRepStatus status, int nbRetry) {
		this.si = si;
		this.action = action;
		this.status = status;
		this.nbRetry = nbRetry;
	}

	/**
	 * Hashes the stream key followed by the action text with MD5 and Base64-encodes the 16-byte
	 * digest, giving a 24-character string. The digest is locked because MessageDigest keeps
	 * internal state between calls.
	 */
	public String getKeyForURI() throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append(si.getKey());
		builder.append(action);
		if (messageDigest != null) {
			synchronized (messageDigest) {
				return encoder.encodeToString(messageDigest.digest(builder.toString().getBytes(StandardCharsets.UTF_8)));
			}
		} else {
			throw new Exception("Cannot encode key to create the document URI !");
		}
	}

	public static String toJson(List<ProcessingAnswer> as) {
		return JS0N.answersToJson(as);
	}

	public static List<ProcessingAnswer> fromJson(String json, Logger logger) {
		return JS0N.answersFromJson(json, logger);
	}
}
