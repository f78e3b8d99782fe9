/*
 * Builds and parses stream descriptor strings of the form version(format,role,latetype,...) and
 * packs several descriptors into one colon-separated attribute value. The nested enums map between
 * textual codes and constants for the version tag, the numeric format code and the role.
 * toAttributeValue joins toString outputs, and fromAttributeValue splits the packed value and
 * hands each part to fromString, which reads the fields by position.
 */
package com.lanvebex.derived_object;

import java.util.ArrayList;

public class StreamDescriptorForThumbnails {

	public enum SDVersion {
		SDV0("SDV0"), SDV2("SDv2");

		private String sdVersion;

		private SDVersion(String sdVersion) {
			this.sdVersion = sdVersion;
		}

		/**
		 * Matching is case-sensitive, and only SDV0 and SDv2 are recognised; any other tag returns
		 * null, which fromString turns into an exception.
		 */
		public static SDVersion fromString(String s) {
			if ("SDV0".equals(s)) {
				return SDV0;
			} else if ("SDv2".equals(s)) {
				return SDV2;
			} else {
				return null;
			}
		}

		@Override
		public String toString() {
			return this.sdVersion;
		}
	}

	public enum SDFormat {
		CGR(2), NavRep(4), IndexRep(5), JpegThumbnail(6);

		private int format;

		private SDFormat(int format) {
			this.format = format;
		}

		public static SDFormat fromString(String s) {
			return fromInt(Integer.parseInt(s));
		}

		/**
		 * Only codes 2, 4, 5 and 6 map to formats; any other code yields null rather than an
		 * exception.
		 */
		public static SDFormat fromInt(int i) {

			switch (i) {
			case 2:
				return CGR;
			case 4:
				return NavRep;
			case 5:
				return IndexRep;
			case 6:
				return JpegThumbnail;
			default:
				return null;
			}

		}

		public int toInt() {
			return format;
		}

		@Override
		public String toString() {
			return Integer.toString(this.format);
		}

		/**
		 * CGR and NavRep share the cgr late type, so the late type alone does not identify the
		 * format.
		 */
		public String toLatetype() {
			switch (this) {
			case CGR:
			case NavRep:
				return "cgr";
			case IndexRep:
				return "octree";
			case JpegThumbnail:
				return "jpeg";
			default:
				return null;
			}
		}
	}

	public final String latetype;

	public enum SDRole {
		Empty("");

		private String role;

		private SDRole(String role) {
			this.role = role;
		}

		/**
		 * Only a null or empty role maps to Empty; any other text gives null.
		 */
		public static SDRole fromString(String s) {
			if (null == s || s.isEmpty()) {
				return SDRole.Empty;
			} else {
				return null;
			}
		}

		@Override
		public String toString() {
			return this.role;
		}
	}

	public final static String SD_SEP = ":";

	/**
	 * Every instance carries SDV2, so a descriptor parsed from an SDV0 string is written back in
	 * the SDv2 layout.
	 */
	public final SDVersion sdVersion = SDVersion.SDV2;
	public final SDFormat format;
	public final SDRole role;
	public final String watermarkstamp;

	public StreamDescriptorForThumbnails(SDFormat format, SDRole role, String watermarkstamp) {
		this(format, role, format.toLatetype(), watermarkstamp);
	}

	public StreamDescriptorForThumbnails(SDFormat format, SDRole role, String latetype, String watermarkstamp) {
		this.format = format;
		this.role = role;
		this.latetype = latetype;
		this.watermarkstamp = watermarkstamp;
	}

	/**
	 * Wraps a name in single quotes and doubles any quote inside it: it's becomes 'it''s', and an
	 * empty name becomes ''.
	 */
	public static String marshallName(String n) {
		return "'" + n.replace("'", "''") + "'";
	}

	/**
	 * Reverses marshallName only when the text has at least two characters and starts and ends
	 * with a quote; other text is returned unchanged.
	 */
	private static String unmarshallName(String longName) {
		int pos = longName.length();
		if (pos >= 2 && longName.charAt(0) == '\'' && longName.charAt(pos - 1) == '\'') {
			longName = longName.substring(1, pos - 1);
			return longName.replace("''", "'");
		}
		return longName;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(sdVersion.toString());
		sb.append("(");
		sb.append(format.toString());
		sb.append(",");
		sb.append(marshallName(role.toString()));
		sb.append(",");
		sb.append(latetype);
		sb.append(",");
		// The SDV0 layout ends with the raw watermark. The SDV2 layout writes the quoted watermark
		// twice, then two quoted empty fields: JpegThumbnail with an empty role, late type jpeg
		// and watermark w gives SDv2(6,'',jpeg,'w','w','','').
		if (sdVersion == SDVersion.SDV0) {
			sb.append(watermarkstamp);
		} else if (sdVersion == SDVersion.SDV2) {
			sb.append(marshallName(watermarkstamp));
			sb.append(",");
			sb.append(marshallName(watermarkstamp));
			sb.append(",");
			sb.append(marshallName(""));
			sb.append(",");
			sb.append(marshallName(""));
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Joins with a colon and adds no trailing separator; an empty list gives an empty string.
	 */
	public static String toAttributeValue(ArrayList<StreamDescriptorForThumbnails> sds) {
		final StringBuilder sb = new StringBuilder();
		int car = 0;
		while (car < sds.size()) {
			if (car != 0) {
				sb.append(SD_SEP);
			}
			sb.append(sds.get(car).toString());
			car++;
		}
		return sb.toString();
	}

	/**
	 * Splits on every colon, so descriptors round-trip only when no field contains one. Empty
	 * parts, for which fromString returns null, are skipped, while malformed parts throw.
	 */
	public static ArrayList<StreamDescriptorForThumbnails> fromAttributeValue(String packedSDs) {
		final ArrayList<StreamDescriptorForThumbnails> rt = new ArrayList<>();
		for (String sd : packedSDs.split("\\:")) {
			StreamDescriptorForThumbnails parsedSD = StreamDescriptorForThumbnails.fromString(sd);
			if (parsedSD != null) {
				rt.add(parsedSD);
			}
		}
		return rt;
	}

	/**
	 * Reads the fields by position. For SDV2 only the watermark is kept after the late type, and
	 * the later fields are checked for their separators and closing parenthesis but not stored.
	 * SDv2(6,'',jpeg,'w','w','','') gives format 6, an empty role, late type jpeg and watermark w.
	 * Input shorter than four characters throws from substring before the try, and a non-numeric
	 * format code escapes as NumberFormatException.
	 */
	public static StreamDescriptorForThumbnails fromString(String s) {

		if (s == null || s.isEmpty()) {
			return null;
		}

		// Index 5 skips the four version characters and the opening parenthesis.
		int carIdx = 5;

		String versionStr = s.substring(0, 4);
		SDVersion version = SDVersion.fromString(versionStr);
		if (version == null) {
			throw new RuntimeException("Unexpected Stream Descriptor version format: " + versionStr);
		}

		try {

			int newCarIdx = s.indexOf(',');
			if (newCarIdx < 0) {
				throw new RuntimeException("no Format for " + s);
			}

			String formatStr = s.substring(carIdx, newCarIdx);
			// A quoted format code is accepted, so '6' becomes 6.
			if (formatStr.startsWith("'") && formatStr.endsWith("'")) {
				formatStr = formatStr.substring(1, formatStr.length() - 1);
			}
			carIdx = newCarIdx + 1;

			newCarIdx = s.indexOf(',', carIdx);
			if (newCarIdx < 0) {
				throw new RuntimeException("no Role for " + s);
			}
			String role = unmarshallName(s.substring(carIdx, newCarIdx));
			carIdx = newCarIdx + 1;

			StreamDescriptorForThumbnails sdft;

			newCarIdx = s.indexOf(',', carIdx);
			if (newCarIdx < 0) {
				throw new RuntimeException("no LateType for " + s);
			}
			String lateType = s.substring(carIdx, newCarIdx);
			carIdx = newCarIdx + 1;

			if (version == SDVersion.SDV0) {
				int lastCarIdx = s.indexOf(')', carIdx);
				if (lastCarIdx < 0) {
					throw new RuntimeException("no WaterMarkStamp for " + s);
				}
				String waterMarkStamp = s.substring(carIdx, lastCarIdx);

				SDFormat sdf = SDFormat.fromInt(Integer.parseInt(formatStr));
				sdft = new StreamDescriptorForThumbnails(sdf, SDRole.fromString(role), lateType, waterMarkStamp);
			} else if (version == SDVersion.SDV2) {
				int lastCarIdx = s.indexOf(',', carIdx);
				if (lastCarIdx < 0) {
					throw new RuntimeException("no WaterMarkStamp for " + s);
				}
				String waterMarkStamp = unmarshallName(s.substring(carIdx, lastCarIdx));
				carIdx = lastCarIdx + 1;

				lastCarIdx = s.indexOf(',', carIdx);
				if (lastCarIdx < 0) {
					throw new RuntimeException("no SynchroStamp for" + s);
				}
				carIdx = lastCarIdx + 1;

				lastCarIdx = s.indexOf(',', carIdx);
				if (lastCarIdx < 0) {
					throw new RuntimeException("no FileType for " + s);
				}

				lastCarIdx = s.lastIndexOf(')');
				if (lastCarIdx < 0) {
					throw new RuntimeException("no FileName for" + s);
				}

				SDFormat sdf = SDFormat.fromInt(Integer.parseInt(formatStr));

				sdft = new StreamDescriptorForThumbnails(sdf, SDRole.fromString(role), lateType, waterMarkStamp);
			} else {
				throw new RuntimeException("Error parsing Stream Descriptor: " + s);
			}
			return sdft;

		} catch (IndexOutOfBoundsException e) {
			throw new RuntimeException("Error parsing Stream Descriptor: " + s);
		}
	}
}
