/*
 * Converts between bytes and Base64 text using the standard alphabet with '=' padding. encode
 * turns whole 3-byte groups into four 6-bit indexes into ALPHABET, then pads a final 1- or 2-byte
 * remainder. decode first drops every byte outside the alphabet and '=', then maps groups of four
 * characters back through DECODE_TABLE. It returns an empty array for empty input or misplaced
 * padding rather than throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class Base64Codec {
	/**
	 * Index 64 holds the padding character '=', which decode reads back as ALPHABET[64].
	 */
	private static final byte[] ALPHABET = {
			(byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G',
         (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N',
         (byte)'O', (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U',
         (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z', (byte)'a', (byte)'b',
         (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g', (byte)'h', (byte)'i',
         (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n', (byte)'o', (byte)'p',
         (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u', (byte)'v', (byte)'w',
         (byte)'x', (byte)'y', (byte)'z', (byte)'0', (byte)'1', (byte)'2', (byte)'3',
         (byte)'4', (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'+',
         (byte)'/', (byte)'='
    };
	
	/**
	 * Maps an ASCII code to its 6-bit value; -1 marks bytes outside the alphabet and '=' maps to
	 * 64, so isValidChar can reject a byte with one lookup.
	 */
	private static final byte[] DECODE_TABLE = new byte[128];
	
	static {	
		for(int i = 0; i < 128; i ++){
			DECODE_TABLE[i] = (byte) -1;
		}
		
		for (int  i = (int)'A'; i <= (int)'Z'; i++){
			DECODE_TABLE[i] = (byte) (i - (int)'A'); 
		}
		for (int i = (int)'a'; i <= (int)'z'; i++){
			DECODE_TABLE[i] = (byte) (i - (int)'a' + 26);
		}
		for (int i = (int)'0'; i <= (int)'9'; i++){
			DECODE_TABLE[i] = (byte) (i - (int)'0' +52);
		}
		DECODE_TABLE[(int)'+'] = (byte) 62;
		DECODE_TABLE[(int)'/'] = (byte) 63;
		DECODE_TABLE[(int)'='] = (byte) 64;
	}
	
	public static byte[] encode(byte[] in){
		// Each started 3-byte group gives four characters: 3 bytes give 4, 2 bytes give 4 ending
		// in one '=', 1 byte gives 4 ending in two '='; empty input gives an empty array.
		int    modulus = in.length % 3;
		byte[] out = null;
		
		if (modulus == 0) {
			out = new byte[(4 * in.length) / 3];
		} else {
			out = new byte[4 * ((in.length / 3) + 1)];
		}

		int dataLength = in.length - modulus;
		int a1, a2, a3;
		for (int i = 0, j = 0; i < dataLength; i += 3, j += 4) {
			a1 = in[i] & 0xff;
			a2 = in[i + 1] & 0xff;
			a3 = in[i + 2] & 0xff;

			out[j] = ALPHABET[(a1 >>> 2) & 0x3f];
			out[j + 1] = ALPHABET[((a1 << 4) | (a2 >>> 4)) & 0x3f];
			out[j + 2] = ALPHABET[((a2 << 2) | (a3 >>> 6)) & 0x3f];
			out[j + 3] = ALPHABET[a3 & 0x3f];
		}
		int b1, b2, b3, b4;
		switch (modulus) {
			case 0:
				// do nothing
				break;
			case 1:
				a1 = in[in.length - 1] & 0xff;
				b1 = (a1 >>> 2) & 0x3f;
				b2 = (a1 << 4) & 0x3f;

				out[out.length - 4] = ALPHABET[b1];
				out[out.length - 3] = ALPHABET[b2];
				out[out.length - 2] = (byte) '=';
				out[out.length - 1] = (byte) '=';
				break;
			// For "Ma" (0x4D, 0x61) the indexes are 19, 22 and 4, giving "TWE=".
			case 2:
				a1 = in[in.length - 2] & 0xff;
				a2 = in[in.length - 1] & 0xff;
				b1 = (a1 >>> 2) & 0x3f;
				b2 = ((a1 << 4) | (a2 >>> 4)) & 0x3f;
				b3 = (a2 << 2) & 0x3f;

				out[out.length - 4] = ALPHABET[b1];
				out[out.length - 3] = ALPHABET[b2];
				out[out.length - 2] = ALPHABET[b3];
				out[out.length - 1] = (byte) '=';
				break;
			default :
				// do nothing
		}
		
		return out;
	}
	
	/**
	 * Shared across calls and reset at the start of each decode; toByteArray hands back a separate
	 * copy.
	 */
	static ByteArrayOutputStream decodeBuffer;
	
	public static byte[] decode(byte[] in){
		if (decodeBuffer == null){
			decodeBuffer = new ByteArrayOutputStream();
		}
		decodeBuffer.reset();
		
		byte a1 = 0, a2 = 0, a3 = 0, a4 = 0;
		
		if (in == null || in.length == 0){
			return new byte[0];
		}
		if (in.length % 4 != 0) {
		}
		
		in = stripInvalid(in);
		// Input now holds only alphabet characters and '=', so spaces or line breaks in the source
		// are skipped.
		int i = 0;
		while (i < in.length) {
			// Positions past the end default to '=', so a last group of two or three characters
			// decodes as if padded; e.g. "TWE" gives the same two bytes as "TWE=".
			a1 = a2 = a3 = a4 = ALPHABET[64];
			if (i < in.length) {
				a1 = in[i++];
				if (!isValidChar(a1)) {
					return new byte[0];
				}
			}
			if (i < in.length) {
				a2 = in[i++];
				if (!isValidChar(a2)) {
					return new byte[0];
				}
			}
			if (i < in.length) {
				a3 = in[i++];
				if (!isValidChar(a3)) {
					return new byte[0];
				}
			}
			if (i < in.length) {
				a4 = in[i++];
				if (!isValidChar(a4)) {
					return new byte[0];
				}
			}

			// Padding in the first two positions, or a third-position '=' followed by a data
			// character, makes the whole result empty.
			if (a1 == ALPHABET[64] || a2 == ALPHABET[64]) {
				return new byte[0];
			}

			if (a3 == ALPHABET[64] && a4 != ALPHABET[64]) {
				return new byte[0];
			}
			
			if (a3 == ALPHABET[64]) {
				byte d1 = DECODE_TABLE[a1];
				byte d2 = DECODE_TABLE[a2];
		
				// One pair of '=' yields one byte: the 6 bits of d1 plus the top 2 bits of d2.
				decodeBuffer.write(((byte) (d1 << 2 | d2 >> 4)));
			} 
			else if (a4 == ALPHABET[64]) {
				byte d1 = DECODE_TABLE[a1];
				byte d2 = DECODE_TABLE[a2];
				byte d3 = DECODE_TABLE[a3];
		
				decodeBuffer.write(((byte) (d1 << 2 | d2 >> 4)));
				// For "TWE=", d1 19 and d2 22 give 0x4D; d2 << 4 is 0x160, or'd with 4 >> 2 gives
				// 0x161, and the byte cast keeps 0x61.
				decodeBuffer.write(((byte) (d2 << 4 | d3 >> 2)));
			} 
			else {
				byte d1 = DECODE_TABLE[a1];
				byte d2 = DECODE_TABLE[a2];
				byte d3 = DECODE_TABLE[a3];
				byte d4 = DECODE_TABLE[a4];
		
				decodeBuffer.write(((byte) (d1 << 2 | d2 >> 4)));
				decodeBuffer.write(((byte) (d2 << 4 | d3 >> 2)));
				decodeBuffer.write((byte) (d3 << 6 | d4));
			}
		}
		
		return decodeBuffer.toByteArray();
	}
	
	/**
	 * Copies only bytes accepted by isValidChar, in order, into an array sized to exactly that
	 * count.
	 */
	private static byte[] stripInvalid(byte[] in){
		byte[] out = new byte[in.length];
		int dataLength = 0;
		for (int i = 0; i < in.length; i++){
			if (isValidChar(in[i]))
				out[dataLength++] = in[i];
		}
		
		byte[] newout = new byte[dataLength];
		System.arraycopy(out, 0, newout, 0, dataLength);
		
		return newout;
	}
	
	/**
	 * Accepts '=' and any non-negative byte whose DECODE_TABLE entry is not -1; negative bytes are
	 * rejected before they could index the table.
	 */
	private static boolean isValidChar(byte b){
		if (b == '='){
			return true;
		}
		
		if (b < 0 || b >= 128){
			return false;
		}
		
		if (DECODE_TABLE[b] == -1){
			return false;
		}
		
		return true;
	}
}
