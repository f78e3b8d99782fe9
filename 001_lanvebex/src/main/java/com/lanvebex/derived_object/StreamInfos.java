/*
 * Describes a conversion input stream at three levels of detail and writes each level to a
 * protobuf message and to JSON fields. Implicit carries only the conversion input format. Explicit
 * adds a format string and a filename, and Resolved adds a StreamVersion and a byte size. WithIFN
 * and WithBBox are Resolved objects built with an extra or preset value. fromProtoObject picks the
 * class from which optional proto fields are set, so a message written by toProtoObject comes back
 * at the same level of detail.
 */
package com.lanvebex.derived_object;

import com.lanvebex.derived_object.ProcessingSpec.ConversionInputFormat;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2.Proto_StreamInfos;

import jakarta.json.stream.JsonGenerator;

import java.io.Serializable;

public abstract class StreamInfos implements Serializable {
	private static final long serialVersionUID = 4631275474474151388L;

	/**
	 * Built once when the class loads, so its timestamp is the load time in milliseconds and
	 * differs from one JVM run to the next.
	 */
	public static final StreamVersion DEFAULT_VERSION = new StreamVersion("V0/_Default",
			Long.toString(System.currentTimeMillis()));

	public final ConversionInputFormat cif;
	/**
	 * isExplicit is true for Explicit and its subclasses. isResolved is true only for objects
	 * built through the private Explicit constructor, which Resolved's super call uses.
	 */
	public final boolean isExplicit;
	public final boolean isResolved;

	public StreamInfos(ConversionInputFormat cif, boolean isExplicit, boolean isResolved) {
		this.cif = cif;
		this.isExplicit = isExplicit;
		this.isResolved = isResolved;
	}

	public abstract String getKey();

	public abstract void writeJson(JsonGenerator jesc);

	protected abstract Proto_StreamInfos toProtoObject();

	/**
	 * toProtoObject is inherited from Resolved, so ifn is not written to the proto form, and
	 * fromProtoObject rebuilds such a message as a plain Resolved.
	 */
	public static class WithIFN extends Resolved {
		private static final long serialVersionUID = -437341705561076203L;

		public final String ifn;

		public WithIFN(Resolved s, String ifn) {
			super(s.cif, s.format, s.filename, s.version, s.streamSizeInBytes);
			this.ifn = ifn;
		}

	}

	public static class WithBBox extends Resolved {

		private static final long serialVersionUID = 4995748502351017430L;

		public WithBBox(StreamVersion version, String filename) {
			// Fixes the input format to VPM_POINT_CLOUD and the size to 0, and passes the filename
			// into both the format and the filename slots.
			super(ConversionInputFormat.VPM_POINT_CLOUD, filename, filename, version, 0);
		}

	}

	public static class Resolved extends Explicit {

		private static final long serialVersionUID = -7693663241793913169L;

		public final StreamVersion version;
		public final long streamSizeInBytes;

		public Resolved(ConversionInputFormat cif, String format, String filename, StreamVersion version,
				long streamSizeInBytes) {
			super(cif, format, filename);

			this.version = version;
			this.streamSizeInBytes = streamSizeInBytes;
		}

		@Override
		public Proto_StreamInfos toProtoObject() {
			return Proto_StreamInfos.newBuilder().setConversiontype(cif.toProtoObject()).setFormat(format)
					.setFilename(filename).setVersion(version.toProtoStr()).setStreamSize(streamSizeInBytes).build();
		}

		/**
		 * Leaves the version out, so Resolved objects with the same format, filename and input
		 * format share a key; getKeyWithVersion appends the version string to tell them apart.
		 */
		@Override
		public String getKey() {
			StringBuilder sb = new StringBuilder();

			sb.append(format);
			sb.append(filename);
			sb.append(cif);
			return sb.toString();
		}

		public String getKeyWithVersion() {
			return getKey() + version.toProtoStr();
		}

		@Override
		public void writeJson(JsonGenerator jesc) {
			jesc.write(JS0N.INPUTFORMAT, cif.toString());
			jesc.write(JS0N.VERSION, version.toProtoStr());
			jesc.write(JS0N.FILEFORMAT, format);
			jesc.write(JS0N.FILENAME, filename);
			jesc.write(JS0N.FILESIZE, Long.toString(streamSizeInBytes));
		}

	}

	public static class Explicit extends StreamInfos {
		private static final long serialVersionUID = 3282085584839725848L;

		public final String format;
		public final String filename;

		/**
		 * Takes cif first so it does not clash with the public constructor, which has the same
		 * three types in another order; this one marks the object resolved.
		 */
		private Explicit(ConversionInputFormat cif, String format, String filename) {
			super(cif, true, true);
			this.format = format;
			this.filename = filename;
		}

		public Explicit(String format, String filename, ConversionInputFormat cif) {
			super(cif, true, false);
			this.format = format;
			this.filename = filename;
		}

		@Override
		public Proto_StreamInfos toProtoObject() {
			// No version or stream size is set here, which is why fromProtoObject reads this
			// message back as Explicit rather than Resolved.
			return Proto_StreamInfos.newBuilder().setConversiontype(cif.toProtoObject()).setFormat(format)
					.setFilename(filename).build();
		}

		@Override
		public String getKey() {
			StringBuilder sb = new StringBuilder();
			sb.append(format);
			sb.append(filename);
			sb.append(cif);
			return sb.toString();
		}

		@Override
		public void writeJson(JsonGenerator jesc) {
			jesc.write(JS0N.INPUTFORMAT, cif.toString());
			jesc.write(JS0N.FILEFORMAT, format);
			jesc.write(JS0N.FILENAME, filename);
		}

	}

	public static class Implicit extends StreamInfos {
		private static final long serialVersionUID = 3282085584839725848L;

		public Implicit(ConversionInputFormat format) {
			super(format, false, false);
		}

		@Override
		public String getKey() {
			return cif.toString();
		}

		@Override
		public Proto_StreamInfos toProtoObject() {
			return Proto_StreamInfos.newBuilder().setConversiontype(cif.toProtoObject()).build();
		}

		@Override
		public void writeJson(JsonGenerator jesc) {
			jesc.write(JS0N.INPUTFORMAT, cif.toString());
		}
	}

	public static StreamInfos fromProtoObject(Proto_StreamInfos proto) {
		// Checked from most to least detailed: filename, format and version give Resolved;
		// filename and format alone give Explicit; anything else, such as a filename without a
		// format, gives Implicit and drops those fields.
		if (proto.hasFilename() && proto.hasFormat() && proto.hasVersion()) {
			return new Resolved(ConversionInputFormat.fromProtoObject(proto.getConversiontype()), proto.getFormat(),
					proto.getFilename(), StreamVersion.fromProtoStr(proto.getVersion()), proto.getStreamSize());
		} else if (proto.hasFilename() && proto.hasFormat()) {
			return new Explicit(proto.getFormat(), proto.getFilename(),
					ConversionInputFormat.fromProtoObject(proto.getConversiontype()));
		} else {
			return new Implicit(ConversionInputFormat.fromProtoObject(proto.getConversiontype()));
		}
	}
}
