/*
 * Checks the text forms of stream descriptors and space job ids. A descriptor prints as an SDv2
 * tuple of seven fields with single quotes doubled inside values, and a list of descriptors packs
 * into one attribute value that parses back in order. The older SDV0 form is still read and is
 * reprinted as SDv2. Malformed forms raise exceptions, and a job id prints as dashed text, builds
 * a URI key and parses back.
 */
package com.lanvebex.derived_object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.derived_object.SpaceJobIdForVisu.ConvertActionsForVisu;
import com.lanvebex.derived_object.StreamDescriptorForThumbnails.SDFormat;
import com.lanvebex.derived_object.StreamDescriptorForThumbnails.SDRole;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DescriptorsTest {

	@Test
	void streamDescriptorsToAndFromText() {
		StreamDescriptorForThumbnails jpeg = new StreamDescriptorForThumbnails(SDFormat.JpegThumbnail, SDRole.Empty, "it's");
		// The quote in "it's" is doubled, and the stamp fills both quoted stamp fields, while the
		// JPEG format prints as 6 and "jpeg".
		assertEquals("SDv2(6,'',jpeg,'it''s','it''s','','')", jpeg.toString());
		StreamDescriptorForThumbnails cgr = new StreamDescriptorForThumbnails(SDFormat.CGR, SDRole.Empty, "w2");
		String packed = StreamDescriptorForThumbnails.toAttributeValue(new ArrayList<>(Arrays.asList(jpeg, cgr)));
		ArrayList<StreamDescriptorForThumbnails> back = StreamDescriptorForThumbnails.fromAttributeValue(packed);
		assertEquals(2, back.size());
		assertEquals(SDFormat.JpegThumbnail, back.get(0).format);
		assertEquals("it's", back.get(0).watermarkstamp);
		// The CGR format fills latetype with "cgr" and keeps the Empty role.
		assertEquals("cgr", back.get(1).latetype);
		assertEquals(SDRole.Empty, back.get(1).role);

		// The SDV0 tuple with code 5 and "octree" reads as IndexRep, and its unquoted stamp is
		// taken as it stands.
		StreamDescriptorForThumbnails v0 = StreamDescriptorForThumbnails.fromString("SDV0(5,'',octree,stamp0)");
		assertEquals(SDFormat.IndexRep, v0.format);
		assertEquals("stamp0", v0.watermarkstamp);
		assertEquals("SDv2(5,'',octree,'stamp0','stamp0','','')", v0.toString());
		// An empty string gives null rather than an exception.
		assertNull(StreamDescriptorForThumbnails.fromString(""));
	}

	@Test
	void malformedDescriptorsAreRefused() {
		// The refused forms are an unknown version, a cut-off tuple, an SDv2 tuple with four
		// fields instead of seven, an SDV0 tuple without its closing parenthesis, and a
		// non-numeric format code.
		assertThrows(RuntimeException.class, () -> StreamDescriptorForThumbnails.fromString("SDV9(6,'',jpeg,'w')"));
		assertThrows(RuntimeException.class, () -> StreamDescriptorForThumbnails.fromString("SDv2(6"));
		assertThrows(RuntimeException.class, () -> StreamDescriptorForThumbnails.fromString("SDv2(6,'',jpeg,'w')"));
		assertThrows(RuntimeException.class, () -> StreamDescriptorForThumbnails.fromString("SDV0(6,'',jpeg,w"));
		assertThrows(NumberFormatException.class, () -> StreamDescriptorForThumbnails.fromString("SDv2(x,'',jpeg,'w','w','','')"));
	}

	@Test
	void spaceJobIds() {
		SpaceJobIdForVisu id = new SpaceJobIdForVisu("abc", "t1", ConvertActionsForVisu.TWODT);
		// The text is tenant, physical id and action joined by dashes, and the URI key is physical
		// id, tenant, zone and action with no separator.
		assertEquals("t1-abc-TWODT", id.toString());
		assertEquals("abct1zoneTWODT", id.toURI("zone"));
		SpaceJobIdForVisu back = SpaceJobIdForVisu.fromString(id.toString());
		assertEquals("abc", back.physicalid);
		assertEquals("t1", back.tenant);
		assertEquals(ConvertActionsForVisu.TWODT, back.action);
		// Four dash-separated parts give null, while three parts with an unknown action name throw
		// IllegalArgumentException.
		assertNull(SpaceJobIdForVisu.fromString("t-1-abc-PR"));
		assertThrows(IllegalArgumentException.class, () -> SpaceJobIdForVisu.fromString("t1-abc-2DT"));
	}
}
