/*
 * Converts processing specs and processing answers to and from JSON text using the Jakarta JSON
 * streaming API. The writers build a root object that holds either an "actions" array plus a
 * "spec" object, or an "answer" array of per-answer objects, and they leave the stream-info fields
 * to the stream info's own writeJson. The readers walk parser events, dispatch on key names, and
 * hand the parser to private helpers that each consume one array or object into a result.
 * Malformed JSON is logged and yields null, or the answers parsed before the failure. Unknown enum
 * names or bad numbers drop only the affected value or entry.
 */
package com.lanvebex.derived_object;

import com.lanvebex.derived_object.ProcessingSpec.ConversionInputFormat;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;
import jakarta.json.stream.JsonParserFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class JS0N {

	/**
	 * Key names shared by the writers and the readers below; renaming one changes the format in
	 * both directions.
	 */
	public static final String ACTIONS = "actions";
	public static final String SPEC = "spec";
	public static final String ANSWER = "answer";

	public static final String VERSION = "version";
	public static final String STATUS = "status";
	public static final String PROCSTATUS = "processingStatus";
	public static final String INPUTFORMAT = "format";
	public static final String FILENAME = "filename";
	public static final String FILEFORMAT = "fileformat";
	public static final String FILESIZE = "filesize";

	public static final String ACTION = "action";

	public static final String NBRETRY = "nbretry";

	private static final JsonParserFactory parserFactory = Json.createParserFactory(Collections.emptyMap());
	private static final JsonGeneratorFactory generatorFactory = Json.createGeneratorFactory(Collections.emptyMap());

	/**
	 * Produces {"actions":[...],"spec":{...}}, writing one string per action in set iteration
	 * order.
	 */
	public static String specToJson(ProcessingSpec.Resolved spec) {
		StringWriter w = new StringWriter();
		JsonGenerator gen = generatorFactory.createGenerator(w);
		{
			gen.writeStartObject();
			gen.writeStartArray(ACTIONS);
			for (ConvertActions ca : spec.actions) {
				gen.write(ca.toString());
			}
			gen.writeEnd();
			gen.writeStartObject(SPEC);
			spec.si.writeJson(gen);
			gen.writeEnd(); // SPEC
			gen.writeEnd(); // root object
		}
		// Closing the generator flushes its buffered output into the writer, so the text is
		// complete only after this call.
		gen.close();
		return w.toString();
	}

	public static ProcessingSpec.Resolved specFromJson(String json, Logger logger) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		// Every KEY_NAME event at any depth is checked, but the helpers consume the events of the
		// actions array and the spec object themselves, so their inner keys are normally not seen
		// here.
		try (JsonParser parser = parserFactory.createParser(new StringReader(json))) {
			Set<ConvertActions> actions = new HashSet<>();
			StreamInfos.Resolved si = null;
			while (parser.hasNext()) {
				if (parser.next() == Event.KEY_NAME) {
					switch (parser.getString()) {
					case ACTIONS:
						parseActionsArray(parser, actions);
						break;
					case SPEC:
						si = parseSpecObject(parser, si);
						break;
					}
				}
			}
			// A spec needs both a resolved stream info and at least one known action; otherwise
			// null is returned, as for empty input or a parse error.
			if (si != null && !actions.isEmpty()) {
				return new ProcessingSpec.Resolved(si, actions);
			}
		} catch (JsonException e) {
			logger.error("Failed to parse json {} : {}", json, e);
		}
		return null;
	}

	/**
	 * Called with the parser just past the "spec" key and reads up to that object's END_OBJECT.
	 * The si passed in comes back unchanged when the next event is not an object start, when
	 * fileformat, filename or version is missing, or when the format name or the file size fails
	 * to parse (NumberFormatException is an IllegalArgumentException).
	 */
	private static StreamInfos.Resolved parseSpecObject(JsonParser parser, StreamInfos.Resolved si) {
		Event ev = parser.next();
		try {
			if (ev == Event.START_OBJECT) {
				String fileFormat = null;
				String fileName = null;
				String version = null;
				String fileSize = null;
				ConversionInputFormat inputFormat = null;
				while (ev != Event.END_OBJECT) {
					ev = parser.next();
					if (ev == Event.KEY_NAME) {
						switch (parser.getString()) {
						case VERSION:
							parser.next();
							version = parser.getString();
							break;
						case FILENAME:
							parser.next();
							fileName = parser.getString();
							break;
						case FILESIZE:
							parser.next();
							fileSize = parser.getString();
							break;
						case FILEFORMAT:
							parser.next();
							fileFormat = parser.getString();
							break;
						case INPUTFORMAT:
							parser.next();
							inputFormat = ConversionInputFormat.valueOf(parser.getString());
							break;
						}
					}
				}
				// A missing filesize becomes -1, and an absent format key leaves the input format
				// null.
				if (fileFormat != null && fileName != null && version != null) {
					if (fileSize == null)
						fileSize = "-1";
					si = new StreamInfos.Resolved(inputFormat, fileFormat, fileName, StreamVersion.fromProtoStr(version),
							Long.parseLong(fileSize));
				}
			}
		} catch (IllegalArgumentException e) {
			// noop
		}
		return si;
	}

	/**
	 * Adds each string element that names a ConvertActions constant; non-string elements and
	 * unknown names are skipped, and duplicates collapse in the set.
	 */
	private static Set<ConvertActions> parseActionsArray(JsonParser parser, Set<ConvertActions> actions) {
		Event ev = parser.next();
		if (ev == Event.START_ARRAY) {
			while (ev != Event.END_ARRAY) {
				ev = parser.next();
				try {
					if (ev == Event.VALUE_STRING) {
						actions.add(ConvertActions.valueOf(parser.getString()));
					}
				} catch (IllegalArgumentException e) {
					// noop
				}
			}
		}
		return actions;
	}

	/**
	 * Each answer becomes one object holding the stream-info fields plus action, status, the
	 * derived processingStatus and nbretry; parseAnswerArray does not read processingStatus back.
	 */
	public static String answersToJson(List<ProcessingAnswer> as) {
		StringWriter w = new StringWriter();
		JsonGenerator gen = generatorFactory.createGenerator(w);
		{
			gen.writeStartObject();
			gen.writeStartArray(ANSWER);
			for (ProcessingAnswer a : as) {
				gen.writeStartObject();
				a.si.writeJson(gen);
				gen.write(ACTION, a.action.toString());
				gen.write(STATUS, a.status.toString());
				gen.write(PROCSTATUS, a.status.toProcStatus().toString());
				gen.write(NBRETRY, a.nbRetry);
				gen.writeEnd();
			}
			gen.writeEnd();
			gen.writeEnd(); // root object
		}
		gen.close();
		return w.toString();
	}

	/**
	 * Never returns null: null or empty input gives an empty list, and on a JSON error the answers
	 * added before the failure are kept.
	 */
	public static List<ProcessingAnswer> answersFromJson(String json, Logger logger) {
		List<ProcessingAnswer> rt = new ArrayList<>();
		if (json == null || json.isEmpty()) {
			return rt;
		}
		try (JsonParser parser = parserFactory.createParser(new StringReader(json))) {
			while (parser.hasNext()) {
				if (parser.next() == Event.KEY_NAME) {
					switch (parser.getString()) {
					case ANSWER:
						parseAnswerArray(parser, rt);
						break;
					}
				}
			}
		} catch (JsonException e) {
			logger.error("Failed to parse json {} : {}", json, e);
		}
		return rt;
	}

	private static List<ProcessingAnswer> parseAnswerArray(JsonParser parser, List<ProcessingAnswer> as) {
		Event ev = parser.next();
		if (ev == Event.START_ARRAY) {
			while (ev != Event.END_ARRAY) {
				ev = parser.next();
				// When an entry fails, it is dropped and the outer loop passes over the rest of
				// that object's events until the next object start.
				try {
					if (ev == Event.START_OBJECT) {
						String fileFormat = null;
						String fileName = null;
						String version = null;
						String fileSize = null;
						ConversionInputFormat inputFormat = null;
						ConvertActions action = null;
						ThumbnailRepStatus status = null;
						int nbRetry = 0;

						while (ev != Event.END_OBJECT) {
							ev = parser.next();
							if (ev == Event.KEY_NAME) {
								switch (parser.getString()) {
								case VERSION:
									parser.next();
									version = parser.getString();
									break;
								case FILENAME:
									parser.next();
									fileName = parser.getString();
									break;
								case FILESIZE:
									parser.next();
									fileSize = parser.getString();
									break;
								case FILEFORMAT:
									parser.next();
									fileFormat = parser.getString();
									break;
								case INPUTFORMAT:
									parser.next();
									inputFormat = ConversionInputFormat.valueOf(parser.getString());
									break;
								case ACTION:
									parser.next();
									action = ConvertActions.valueOf(parser.getString());
									break;
								case STATUS:
									parser.next();
									status = ThumbnailRepStatus.valueOf(parser.getString());
									break;
								case NBRETRY:
									parser.next();
									nbRetry = parser.getInt();
									break;
								}
							}
						}
						// An entry with all three identity fields becomes a resolved stream info,
						// and one with none becomes an implicit one carrying only the input
						// format. An entry with some but not all of them is dropped. Absent action
						// and status stay null, and nbRetry stays 0.
						if (fileFormat != null && fileName != null && version != null) {
							if (fileSize == null)
								fileSize = "-1";
							as.add(new ProcessingAnswer(new StreamInfos.Resolved(inputFormat, fileFormat, fileName,
									StreamVersion.fromProtoStr(version), Long.parseLong(fileSize)), action, status,
									nbRetry));
						} else if (fileFormat == null && fileName == null && version == null) {
							as.add(new ProcessingAnswer(new StreamInfos.Implicit(inputFormat), action, status, nbRetry));
						}
					}
				} catch (IllegalArgumentException e) {
					// noop
				}
			}
		}
		return as;
	}

}
