package com.lenovo.weibo.ui;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF file (87a/89a) into full frames at construction: LZW image data, global and local
 * colour tables, transparency, interlacing and the disposal methods. parseOk() is false when the
 * file is not a GIF or holds no frame.
 */
public class GifDecoder {
	private byte[] mData;
	private int mPos;
	private int mWidth;
	private int mHeight;
	private int[] mGlobalColorTable;
	private final ArrayList<GifFrame> mFrames = new ArrayList<GifFrame>();

	// graphic control extension of the next image
	private int mDelay;
	private int mDispose;
	private int mTransIndex = -1;

	public GifDecoder(String filePath) {
		try {
			mData = readFile(filePath);
			parse();
		} catch (IOException e) {
			// no file or a truncated one: the frames read so far stay
		} catch (IndexOutOfBoundsException e) {
		}
		mData = null;
	}

	public boolean parseOk() {
		return mFrames.size() > 0;
	}

	public int getTotalFrameCount() {
		return mFrames.size();
	}

	public Bitmap getFrameBitmap(int index) {
		return mFrames.get(index).image;
	}

	/** In ms. */
	public int getFrameDuration(int index) {
		return mFrames.get(index).delay;
	}

	private static byte[] readFile(String filePath) throws IOException {
		InputStream in = new FileInputStream(new File(filePath));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private int readByte() {
		return mData[mPos++] & 0xff;
	}

	private int readShort() {
		return readByte() | (readByte() << 8);
	}

	private int[] readColorTable(int size) {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		}
		return table;
	}

	/** Reads data sub-blocks up to their terminator and returns them joined. */
	private byte[] readBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = readByte()) > 0) {
			out.write(mData, mPos, size);
			mPos += size;
		}
		return out.toByteArray();
	}

	private void parse() throws IOException {
		if (mData.length < 13 || !new String(mData, 0, 6, "US-ASCII").startsWith("GIF")) {
			return;
		}
		mPos = 6;
		mWidth = readShort();
		mHeight = readShort();
		int packed = readByte();
		mPos += 2; // background colour index and pixel aspect ratio
		if ((packed & 0x80) != 0) {
			mGlobalColorTable = readColorTable(2 << (packed & 7));
		}
		int[] canvas = new int[mWidth * mHeight];
		while (true) {
			int code = readByte();
			if (code == 0x21) { // extension
				int label = readByte();
				byte[] block = readBlocks();
				if (label == 0xf9 && block.length >= 4) { // graphic control
					mDispose = (block[0] & 0x1c) >> 2;
					mDelay = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
					mTransIndex = (block[0] & 1) != 0 ? block[3] & 0xff : -1;
				}
			} else if (code == 0x2c) { // image
				int[] before = mDispose == 3 ? canvas.clone() : null;
				int[] area = readImage(canvas);
				mFrames.add(new GifFrame(Bitmap.createBitmap(canvas, mWidth, mHeight, Bitmap.Config.ARGB_8888), mDelay));
				// disposal before the next frame: 2 clears the area to transparent, 3 restores
				if (mDispose == 2) {
					for (int y = area[1]; y < Math.min(area[1] + area[3], mHeight); y++) {
						for (int x = area[0]; x < Math.min(area[0] + area[2], mWidth); x++) {
							canvas[y * mWidth + x] = 0;
						}
					}
				} else if (mDispose == 3) {
					canvas = before;
				}
				mDispose = 0;
				mDelay = 0;
				mTransIndex = -1;
			} else { // 0x3b trailer, or anything else ends the file
				return;
			}
		}
	}

	/** Draws the next image onto the canvas and returns its area {x, y, width, height}. */
	private int[] readImage(int[] canvas) {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = readByte();
		int[] colorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGlobalColorTable;
		boolean interlace = (packed & 0x40) != 0;
		int minCodeSize = readByte();
		byte[] pixels = decodeLzw(minCodeSize, readBlocks(), iw * ih);
		// interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2,
		// every 2nd from 1
		int pass = 0;
		int step = interlace ? 8 : 1;
		int line = 0;
		for (int i = 0; i < ih; i++) {
			while (line >= ih) {
				pass++;
				line = 8 >> pass;
				step = 16 >> pass;
			}
			int y = iy + line;
			line += step;
			for (int x = 0; x < iw && y < mHeight && ix + x < mWidth; x++) {
				int index = pixels[i * iw + x] & 0xff;
				if (index != mTransIndex && colorTable != null && index < colorTable.length) {
					canvas[y * mWidth + ix + x] = colorTable[index];
				}
			}
		}
		return new int[] { ix, iy, iw, ih };
	}

	/** Decodes LZW codes into npix colour indexes; missing data leaves index 0. */
	private static byte[] decodeLzw(int minCodeSize, byte[] data, int npix) {
		byte[] out = new byte[npix];
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int available = clear + 2;
		int old = -1;
		int first = 0;
		int datum = 0;
		int bits = 0;
		int pos = 0;
		int op = 0;
		while (op < npix) {
			while (bits < codeSize) {
				if (pos >= data.length) {
					return out;
				}
				datum |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & codeMask;
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				codeMask = (1 << codeSize) - 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == end || code > available) {
				break;
			}
			if (old == -1) {
				out[op++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			int inCode = code;
			int sp = 0;
			if (code == available) {
				stack[sp++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[sp++] = (byte) first;
			if (available < 4096) {
				prefix[available] = (short) old;
				suffix[available] = (byte) first;
				available++;
				if ((available & codeMask) == 0 && available < 4096) {
					codeSize++;
					codeMask += available;
				}
			}
			old = inCode;
			while (sp > 0 && op < npix) {
				out[op++] = stack[--sp];
			}
		}
		return out;
	}
}
