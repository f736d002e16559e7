/*
 * Reads an image's width and height from its PNG or JPEG header without decoding pixels, and
 * enforces per-side and total-pixel limits. inspect picks the format from the declared MIME type,
 * walks the header with the big-endian helpers and passes the raw sizes to checked. Every
 * malformed, unsupported or oversized input throws IOException.
 */
package shop.narutoonline.red.android;

import java.io.IOException;

final class ImageBounds {
  static final class Size {
    final int width;
    final int height;

    Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  private static int unsignedByte(byte[] bytes, int index) {
    return bytes[index] & 0xff;
  }

  /**
   * A long keeps four-byte values above 2^31 positive, so checked rejects them instead of seeing
   * negatives.
   */
  private static long unsignedInt32(byte[] bytes, int index) {
    return ((long) unsignedByte(bytes, index) << 24)
        | ((long) unsignedByte(bytes, index + 1) << 16)
        | ((long) unsignedByte(bytes, index + 2) << 8)
        | unsignedByte(bytes, index + 3);
  }

  private static Size checked(long width, long height, int maxSide, long maxPixels)
      throws IOException {
    // Both sides are at most maxSide, an int, so their product fits in a long. For example,
    // 4000x3000 is 12000000 pixels, which is rejected when maxPixels is 10000000.
    if (width < 1 || height < 1 || width > maxSide || height > maxSide
        || width * height > maxPixels) {
      throw new IOException("ARTWORK_DIMENSIONS");
    }
    return new Size((int) width, (int) height);
  }

  /** Reads the dimensions from the PNG IHDR or JPEG SOF0/SOF2 header without decoding the image. */
  static Size inspect(byte[] bytes, String mime, int maxSide, long maxPixels) throws IOException {
    if (bytes == null || maxSide < 1 || maxPixels < 1) {
      throw new IOException("ARTWORK_IMAGE");
    }
    if ("image/png".equals(mime)) {
      int[] signature = {137, 80, 78, 71, 13, 10, 26, 10};
      // 33 bytes hold the 8-byte signature plus the first chunk's 4-byte length, 4-byte type, 13
      // data bytes and 4-byte CRC.
      if (bytes.length < 33) {
        throw new IOException("ARTWORK_IMAGE");
      }
      for (int i = 0; i < signature.length; i++) {
        if (unsignedByte(bytes, i) != signature[i]) {
          throw new IOException("ARTWORK_IMAGE");
        }
      }
      if (unsignedInt32(bytes, 8) != 13
          || unsignedByte(bytes, 12) != 0x49
          || unsignedByte(bytes, 13) != 0x48
          || unsignedByte(bytes, 14) != 0x44
          || unsignedByte(bytes, 15) != 0x52) {
        throw new IOException("ARTWORK_IMAGE");
      }
      return checked(unsignedInt32(bytes, 16), unsignedInt32(bytes, 20), maxSide, maxPixels);
    }
    if (!"image/jpeg".equals(mime) || bytes.length < 4
        || unsignedByte(bytes, 0) != 0xff || unsignedByte(bytes, 1) != 0xd8) {
      throw new IOException("ARTWORK_IMAGE");
    }
    int index = 2;
    while (index < bytes.length) {
      if (unsignedByte(bytes, index++) != 0xff) {
        throw new IOException("ARTWORK_IMAGE");
      }
      while (index < bytes.length && unsignedByte(bytes, index) == 0xff) {
        index++;
      }
      if (index >= bytes.length) {
        throw new IOException("ARTWORK_IMAGE");
      }
      int marker = unsignedByte(bytes, index++);
      // Any of these before a frame header is an error: a stuffed zero, another start-of-image,
      // end-of-image, or start of scan.
      if (marker == 0x00 || marker == 0xd8 || marker == 0xd9 || marker == 0xda) {
        throw new IOException("ARTWORK_IMAGE");
      }
      if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
        continue;
      }
      if (index + 2 > bytes.length) {
        throw new IOException("ARTWORK_IMAGE");
      }
      int length = (unsignedByte(bytes, index) << 8) | unsignedByte(bytes, index + 1);
      // The length counts its own two bytes; capping it at the remaining bytes keeps index +=
      // length inside the array.
      if (length < 2 || length > bytes.length - index) {
        throw new IOException("ARTWORK_IMAGE");
      }
      if (marker == 0xc0 || marker == 0xc2) {
        // Frame data starts with one precision byte, then two bytes of height and two of width, so
        // height is read at index+3 and width at index+5. A length of 8 or more keeps all of them
        // inside the segment.
        if (length < 8) {
          throw new IOException("ARTWORK_IMAGE");
        }
        long height = (unsignedByte(bytes, index + 3) << 8) | unsignedByte(bytes, index + 4);
        long width = (unsignedByte(bytes, index + 5) << 8) | unsignedByte(bytes, index + 6);
        return checked(width, height, maxSide, maxPixels);
      }
      index += length;
    }
    throw new IOException("ARTWORK_IMAGE");
  }
}
