package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Minimal GIF89a animation writer: one 256-entry colour table per frame,
 * LZW image data, optional NETSCAPE2.0 looping block.
 */
public class AnimatedGifEncoder {

	/**
	 * The caller owns the stream; nothing here closes it.
	 */
	private OutputStream out;
	private boolean firstFrame = true;
	private int width, height;
	private int repeat = -1;
	/**
	 * Frame delay in hundredths of a second, as the graphic control extension stores it. The same
	 * value goes into every frame.
	 */
	private int delay = 0;

	/** Starts a new GIF on the given stream. */
	public boolean start(OutputStream os) {
		out = os;
		firstFrame = true;
		return true;
	}

	/** 0 = loop forever, n = loop n times, negative = no looping block. */
	public void setRepeat(int iter) {
		repeat = iter;
	}

	/** Frame delay derived from frames per second. */
	public void setFrameRate(float fps) {
		// For example, 4 fps gives 25 hundredths, and 30 fps gives 3 (3.33 rounded).
		delay = Math.round(100f / fps);
	}

	/** Adds a frame of the first frame's size. */
	public boolean addFrame(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		return writeFrame(px, w, h);
	}

	/** Writes the trailer and flushes; the stream is left open. */
	public boolean finish() {
		try {
			out.write(0x3B);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean writeFrame(int[] px, int w, int h) {
		// The first frame fixes the screen size, and every later image descriptor repeats it.
		if (firstFrame) {
			width = w;
			height = h;
		}
		int[] palette = new int[256];
		byte[] idx = new byte[px.length];
		// Exact colours are tried first; the lossy histogram palette is used only when the frame
		// has more than 256 colours.
		if (!exactPalette(px, palette, idx))
			quantize(px, palette, idx);

		// The frame is built in memory. firstFrame is cleared only after a successful write, so a
		// failed first frame sends the header again next time.
		ByteArrayOutputStream b = new ByteArrayOutputStream(px.length / 2 + 1024);
		if (firstFrame) {
			b.write('G'); b.write('I'); b.write('F');
			b.write('8'); b.write('9'); b.write('a');
			short16(b, width);
			short16(b, height);
			b.write(0xF7); // global table, colour resolution 8 bits, 256 entries
			b.write(0);    // background index
			b.write(0);    // aspect ratio
			table(b, palette);
			if (repeat >= 0) {
				b.write(0x21); b.write(0xFF); b.write(11);
				for (char c : "NETSCAPE2.0".toCharArray())
					b.write(c);
				// NETSCAPE2.0 application extension: a 3-byte sub-block with id 1, then the loop
				// count.
				b.write(3); b.write(1);
				short16(b, repeat);
				b.write(0);
			}
		}
		// graphic control extension: disposal "leave in place", no transparency
		b.write(0x21); b.write(0xF9); b.write(4);
		// 0x04 puts disposal method 1 in bits 2-4. The transparency flag in bit 0 stays clear.
		b.write(0x04);
		short16(b, delay);
		b.write(0);
		b.write(0);
		// image descriptor
		b.write(0x2C);
		short16(b, 0);
		short16(b, 0);
		short16(b, width);
		short16(b, height);
		if (firstFrame) {
			// The first frame uses the global table written above, so it has no local table.
			b.write(0);
		} else {
			b.write(0x87); // local table, 256 entries
			table(b, palette);
		}
		lzw(b, idx);
		try {
			b.writeTo(out);
		} catch (IOException e) {
			return false;
		}
		firstFrame = false;
		return true;
	}

	/** Uses the frame's colours directly if there are at most 256 of them. */
	private static boolean exactPalette(int[] px, int[] palette, byte[] idx) {
		// There are 1024 slots for at most 256 colours, so linear probing always finds a free
		// slot.
		int[] keys = new int[1024], vals = new int[1024];
		Arrays.fill(keys, -1);
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			int c = px[i] & 0xFFFFFF;
			// Multiplicative hash; the top 10 bits give a slot in 0..1023.
			int s = (c * 0x9E3779B1) >>> 22;
			while (keys[s] != -1 && keys[s] != c)
				s = (s + 1) & 1023;
			if (keys[s] == -1) {
				// A 257th colour aborts before it is stored, and quantize then overwrites idx.
				if (n == 256)
					return false;
				keys[s] = c;
				vals[s] = n;
				palette[n++] = c;
			}
			idx[i] = (byte) vals[s];
		}
		return true;
	}

	/** 5-6-5 histogram; the 256 fullest bins' mean colours form the palette. */
	private static void quantize(int[] px, int[] palette, byte[] idx) {
		int[] count = new int[65536];
		long[] sr = new long[65536], sg = new long[65536], sb = new long[65536];
		for (int c : px) {
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, bl = c & 0xFF;
			int k = bin(c);
			count[k]++;
			sr[k] += r;
			sg[k] += g;
			sb[k] += bl;
		}
		int used = 0;
		long[] order = new long[65536];
		for (int k = 0; k < 65536; k++)
			if (count[k] > 0)
				order[used++] = ((long) count[k] << 16) | k;
		Arrays.sort(order, 0, used);
		int[] mean = new int[65536];
		for (int j = 0; j < used; j++) {
			int k = (int) (order[j] & 0xFFFF);
			int n = count[k];
			mean[k] = (int) (sr[k] / n) << 16 | (int) (sg[k] / n) << 8 | (int) (sb[k] / n);
		}
		// With fewer than 256 bins, the remaining entries stay 0 and nearest never looks at them.
		int np = Math.min(256, used);
		for (int j = 0; j < np; j++)
			palette[j] = mean[(int) (order[used - 1 - j] & 0xFFFF)];
		// cache: bin -> nearest palette entry to that bin's mean colour
		int[] cache = new int[65536];
		Arrays.fill(cache, -1);
		for (int i = 0; i < px.length; i++) {
			int k = bin(px[i]);
			int p = cache[k];
			if (p < 0)
				p = cache[k] = nearest(mean[k], palette, np);
			idx[i] = (byte) p;
		}
	}

	private static int bin(int c) {
		// 5-6-5 key. For example, 0x123456 gives (2<<11)|(13<<5)|10 = 0x11AA.
		return ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x001F);
	}

	private static int nearest(int c, int[] palette, int n) {
		int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
		int best = 0, bestD = Integer.MAX_VALUE;
		// The search stops early on an exact match (distance 0).
		for (int j = 0; j < n && bestD > 0; j++) {
			int p = palette[j];
			int dr = r - ((p >> 16) & 0xFF), dg = g - ((p >> 8) & 0xFF), db = b - (p & 0xFF);
			int d = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
			if (d < bestD) {
				bestD = d;
				best = j;
			}
		}
		return best;
	}

	/** LZW with minimum code size 8, emitted in sub-blocks of up to 255 bytes. */
	private static void lzw(ByteArrayOutputStream b, byte[] data) {
		final int clear = 256, eoi = 257;
		// Minimum code size 8: codes 0-255 are palette indices, 256 is clear and 257 is end.
		b.write(8);
		BitSink sink = new BitSink(b);
		int[] keys = new int[8192], codes = new int[8192];
		Arrays.fill(keys, -1);
		int next = eoi + 1, bits = 9;
		sink.put(clear, bits);
		// data must hold at least one pixel.
		int prefix = data[0] & 0xFF;
		for (int i = 1; i < data.length; i++) {
			int c = data[i] & 0xFF;
			int key = (prefix << 8) | c;
			// The top 13 bits give a slot in 0..8191. At most 3838 entries are stored, so probing
			// always ends.
			int s = (key * 0x9E3779B1) >>> 19;
			while (keys[s] != -1 && keys[s] != key)
				s = (s + 1) & 8191;
			if (keys[s] == key) {
				prefix = codes[s];
				continue;
			}
			sink.put(prefix, bits);
			// Codes stop at 4095 (12 bits). When the table is full, a clear code resets both the
			// table and the code width.
			if (next < 4096) {
				keys[s] = key;
				codes[s] = next++;
				// the decoder lags one entry behind, hence '>' rather than '>='
				if (next > (1 << bits) && bits < 12)
					bits++;
			} else {
				sink.put(clear, bits);
				Arrays.fill(keys, -1);
				next = eoi + 1;
				bits = 9;
			}
			prefix = c;
		}
		sink.put(prefix, bits);
		sink.put(eoi, bits);
		sink.close();
	}

	/** Packs codes LSB-first into data sub-blocks. */
	private static final class BitSink {
		private final ByteArrayOutputStream out;
		private final byte[] block = new byte[255];
		private int len, acc, nbits;

		BitSink(ByteArrayOutputStream out) {
			this.out = out;
		}

		void put(int code, int bits) {
			// nbits stays below 8 between calls, so a 12-bit code needs at most 19 bits of acc.
			acc |= code << nbits;
			nbits += bits;
			while (nbits >= 8) {
				add(acc & 0xFF);
				acc >>>= 8;
				nbits -= 8;
			}
		}

		private void add(int v) {
			block[len++] = (byte) v;
			// A sub-block length is one byte, so 255 is the maximum.
			if (len == 255)
				flush();
		}

		private void flush() {
			if (len > 0) {
				out.write(len);
				out.write(block, 0, len);
				len = 0;
			}
		}

		void close() {
			// Pads the last partial byte with zero bits.
			if (nbits > 0)
				add(acc & 0xFF);
			acc = nbits = 0;
			flush();
			// A zero-length sub-block ends the image data.
			out.write(0);
		}
	}

	/**
	 * Always writes all 256 entries, which matches the size bits in 0xF7 and 0x87.
	 */
	private static void table(ByteArrayOutputStream b, int[] palette) {
		for (int c : palette) {
			b.write((c >> 16) & 0xFF);
			b.write((c >> 8) & 0xFF);
			b.write(c & 0xFF);
		}
	}

	private static void short16(ByteArrayOutputStream b, int v) {
		// Little-endian, as GIF stores every 16-bit field.
		b.write(v & 0xFF);
		b.write((v >> 8) & 0xFF);
	}
}
