package com.dormevan.launcher.util;

import android.util.Base64;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHasher {

	/**
	 * This hashes the whole file, taking its current length as the size, and always closes the
	 * stream.
	 */
	public static String computeFileHash(File file) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return computeStreamHash(in, file.length());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Computes the hash of an input stream. Does not close the input
	 * stream.
	 * 
	 * @param in
	 *            the input stream from which to read bytes.
	 * @param size
	 *            the number of bytes which can be read from the input stream.
	 * @return the hash as a Base64 string.
	 * @throws IOException
	 *             if there was a problem reading the input stream.
	 */
	public static String computeStreamHash(InputStream in, long size) throws IOException {
		if (size == 0) {
			// special case to not read at all in this case
			// note this is a special constant value
			return "Fto5o-5ea0sNMlW_75VgGJCv2AcJ";
		}

		final int bufferLength = 65536;
		final long chunkSize = 4 * 1024 * 1024;
		// This rounds up, so 9 MiB gives 3 chunks of 4, 4 and 1 MiB.
		int numChunks = (int) ((size + chunkSize - 1) / chunkSize);
		byte[] buffer = new byte[bufferLength];
		byte[][] chunkHashes = new byte[numChunks][];
		// read the file
		for (int i = 0; i < numChunks; i++) {
			// chunkLen never exceeds 4 MiB, so the int cast below cannot overflow.
			long chunkLen = size - chunkSize * i;
			if (chunkLen > chunkSize) {
				chunkLen = chunkSize;
			}

			// compute the hash for this chunk
			chunkHashes[i] = readChunkDigest(buffer, in, (int) chunkLen);
		}

		// compute the hash of the block hashes
		return combineDigests(chunkHashes);
	}

	/**
	 * This feeds exactly chunkLen bytes to a fresh SHA-1, at most buffer.length bytes per update.
	 */
	private static byte[] readChunkDigest(byte[] buffer, InputStream in, int chunkLen) throws IOException {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("sha-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		int bufferLength = buffer.length;
		while (chunkLen != 0) {
			int readLen = bufferLength;

			if (readLen > chunkLen) {
				readLen = chunkLen;
			}

			readLen = in.read(buffer, 0, readLen);
			if (readLen == -1) {
				throw new EOFException("stream ended before its size");
			}

			md.update(buffer, 0, readLen);
			chunkLen -= readLen;
		}

		return md.digest();

	}

	private static String combineDigests(byte[][] digests) {
		// One chunk gives prefix 0x16 plus that chunk's SHA-1. Several chunks give prefix 0x96
		// plus the SHA-1 of all chunk digests concatenated in order. The 21-byte result encodes to
		// 28 Base64 characters with no padding.
		int magic = 0x16;
		byte[] singleDigest = digests[0];
		if (digests.length != 1) {
			magic = 0x96;

			MessageDigest digester = null;
			try {
				digester = MessageDigest.getInstance("sha-1");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			}
			for (byte[] hash : digests) {
				digester.update(hash);
			}

			singleDigest = digester.digest();
		}

		byte[] output = new byte[singleDigest.length + 1];

		output[0] = (byte) magic;
		System.arraycopy(singleDigest, 0, output, 1, singleDigest.length);

		// encode the digest with "URL and Filename safe" Base64 (RFC 3548)
		return Base64.encodeToString(output, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
