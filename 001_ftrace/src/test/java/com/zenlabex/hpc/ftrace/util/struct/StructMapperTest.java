/*
 * Checks that StructMapper fills @Bind fields in order of their Bind numbers. It covers two mapper
 * classes and two byte sources, nested structs, arrays of primitives and of structs, and the exact
 * bits of little-endian floats. The bytes helper writes values in the same order as Outer's Bind
 * numbers, so the same layout serves both byte orders.
 */
package com.zenlabex.hpc.ftrace.util.struct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class StructMapperTest {

	public static class Inner {
		@Bind(1) short s;
		@Bind(2) double d;
	}

	public static class Outer {
		// declared out of read order: @Bind decides
		@Bind(3) int i;
		@Bind(1) byte b;
		/**
		 * This field is null when loaded, and the test asserts that it stays null.
		 */
		@Bind(2) Inner skipped;
		@Bind(4) Inner inner = new Inner();
		@Bind(5) long[] longs = new long[2];
		@Bind(6) float f;
		long notBound = 99;
	}

	private static byte[] bytes(ByteOrder order) {
		// 1 byte, 8 zero bytes, an int, a short, a double, two longs and a float: 43 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(1 + 8 + 4 + 2 + 8 + 16 + 4).order(order);
		buffer.put((byte) 7).put(new byte[8]).putInt(-3).putShort((short) 300).putDouble(2.5);
		buffer.putLong(1L << 40).putLong(-2).putFloat(1.25f);
		return buffer.array();
	}

	private static void assertLoaded(Outer outer) {
		assertEquals(7, outer.b);
		assertEquals(null, outer.skipped);
		assertEquals(-3, outer.i);
		assertEquals(300, outer.inner.s);
		assertEquals(2.5, outer.inner.d, 0d);
		assertArrayEquals(new long[] {1L << 40, -2}, outer.longs);
		assertEquals(1.25f, outer.f, 0f);
		assertEquals(99, outer.notBound);
	}

	@Test
	public void fieldsLoadInBindOrderWithTheSourceByteOrder() throws Exception {
		StructMapper mapper = new DefaultStructMapper();
		mapper.setSource(new ByteBufferStructSource(ByteBuffer.wrap(bytes(ByteOrder.LITTLE_ENDIAN)),
				8, ByteOrder.LITTLE_ENDIAN));
		assertLoaded(mapper.load(Outer.class));

		StructMapper cached = new CachedStructMapper();
		byte[] big = bytes(ByteOrder.BIG_ENDIAN);
		// No byte order is given here; DataInputStream reads big-endian, which is why the
		// big-endian copy is used.
		cached.setSource(new DataInputStructSource(new DataInputStream(new ByteArrayInputStream(big))));
		assertLoaded(cached.load(Outer.class));

		// arrays of structs are filled element by element
		cached.setSource(new ByteBufferStructSource(ByteBuffer.wrap(new byte[] {0, 1, 0, 2})));
		// The second argument is the element count; each element is made and filled in turn.
		Inner2[] pair = cached.load(Inner2[].class, 2);
		assertEquals(1, pair[0].s);
		assertEquals(2, pair[1].s);
	}

	public static class Inner2 {
		@Bind(1) short s;
	}

	public static class Floats {
		@Bind(1) float f;
		@Bind(2) double d;
	}

	@Test
	public void littleEndianFloatingPointKeepsEveryBit() {
		// big-endian, these bytes are NaN patterns: their bits must survive the swap
		byte[] little = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(0x3F8080FF).putLong(0x3FF000000000F0FFL).array();
		// Each mapper is tried on both sources with the same little-endian bytes.
		StructMapper[] mappers = {new DefaultStructMapper(), new CachedStructMapper()};
		for (StructMapper mapper : mappers) {
			mapper.setSource(new ByteBufferStructSource(ByteBuffer.wrap(little), 8, ByteOrder.LITTLE_ENDIAN));
			assertBits(mapper.load(Floats.class));
			mapper.setSource(new DataInputStructSource(new DataInputStream(new ByteArrayInputStream(little)),
					8, ByteOrder.LITTLE_ENDIAN));
			assertBits(mapper.load(Floats.class));
		}
	}

	private static void assertBits(Floats floats) {
		// Raw bit conversions keep NaN payloads, which floatToIntBits would collapse to one
		// canonical NaN.
		assertEquals(0x3F8080FF, Float.floatToRawIntBits(floats.f));
		assertEquals(0x3FF000000000F0FFL, Double.doubleToRawLongBits(floats.d));
	}

	@Test(expected = StructException.class)
	public void wrapperTypesAreRejected() {
		// An array of the wrapper type Long is rejected, not unboxed.
		new DefaultStructMapper().load(Long[].class, 1);
	}
}
