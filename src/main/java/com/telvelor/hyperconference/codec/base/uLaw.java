/*
 * Converts between 16-bit little-endian PCM and one-byte mu-law samples, halving the data size.
 * Encoding takes the sign, clips the magnitude, adds a bias, then stores a 3-bit exponent and
 * 4-bit mantissa, all inverted. Decoding reverses this. Example: sample 1000 encodes to 0xCE and
 * decodes back to 988.
 */
package com.telvelor.hyperconference.codec.base;

public class uLaw {

	public static short uLawToLinearSample(byte uLawSample) {
		uLawSample = (byte) (~uLawSample);

		// The bits were inverted above, so a set top bit here means a negative sample.
		int sign = uLawSample & 0x80;
		int exponent = (uLawSample >> 4) & 0x07;
		int mantissa = uLawSample & 0x0F;

		int sample = mantissa << 3;
		sample += 132; // Bias added
		// Example: for stored bits 0x31 the exponent is 3 and the mantissa is 1, giving (8+132)<<3
		// = 1120, minus the bias = 988.
		sample <<= exponent;
		sample -= 132;

		return (short) (sign == 0 ? sample : -sample);
	}

	public static byte[] decode(byte[] uLawBuffer) {
		byte[] linearBuffer = new byte[uLawBuffer.length * 2];

		for (int i = 0; i < uLawBuffer.length; i++) {
			short sample = uLawToLinearSample(uLawBuffer[i]);
			// Little endian
			linearBuffer[i << 1] = (byte) (sample & 0xFF);
			linearBuffer[(i << 1) + 1] = (byte) ((sample >> 8) & 0xFF);
		}

		return linearBuffer;
	}

	public static byte linearToULawSample(short sample) {
		final int BIAS = 0x84; // Bias constant for uLaw
		final int MAX = 32635; // Max signal

		// Takes bit 15 of the sample and shifts it to bit 7, so it lands in the sign position of
		// the output byte.
		int sign = (sample >> 8) & 0x80;
		if (sign != 0)
			sample = (short) -sample;
		// Negating -32768 overflows and stays negative, so clip it as well
		if (sample > MAX || sample < 0)
			sample = MAX;

		// Bias added so all values are positive
		sample += BIAS;

		// Searches down from bit 14 for the highest set bit. For 1000 plus the bias (1132), the
		// first set bit is 0x400, which gives exponent 3.
		int exponent = 7;
		for (int expMask = 0x4000; (sample & expMask) == 0 && exponent > 0; exponent--, expMask >>= 1) {
		}

		// For 1132 with exponent 3, shifting right by 6 gives 17, and the low 4 bits give mantissa
		// 1.
		int mantissa = (sample >> (exponent + 3)) & 0x0F;

		int uLawByte = sign | (exponent << 4) | mantissa;

		return (byte) ~uLawByte;
	}

	public static byte[] encode(byte[] linearBuffer, int numBytesRead) {
		// An odd byte count drops the last byte, since each sample needs two bytes.
		int samples = numBytesRead / 2;
		byte[] uLawBuffer = new byte[samples];

		for (int i = 0; i < samples; i++) {
			// Little endian
			int low = linearBuffer[i << 1] & 0xFF;
			// The high byte is left signed, so the shift sign-extends it and negative samples stay
			// negative.
			int high = linearBuffer[(i << 1) + 1];

			short sample = (short) ((high << 8) | low);
			uLawBuffer[i] = linearToULawSample(sample);
		}

		return uLawBuffer;
	}
}
