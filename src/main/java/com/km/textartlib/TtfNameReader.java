package com.km.textartlib;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The Class <code>TtfNameReader</code> extract fontname from file TTF.
 * 
 */
class TtfNameReader {

  /** A file */
  private RandomAccessFile f = null;

  /**
   * Get the Ttf name
   * 
   * @param fileName
   *            filename, the name of the ttf
   * @return <code>String</code> with the informed font content
   */
  public String findFontName(String fileName) {
    try {
      f = new RandomAccessFile(fileName, "r");
      // Only two header values are accepted; any other file yields null.
      int x = readInt();
      if (x != 0x74727565 && x != 65536) {
        return null;
      }
      // Skips the three shorts after the table count. Each directory entry that follows is 16
      // bytes: tag, an unused int, offset and length.
      int num_tables = readUnsignedShort();
      readUnsignedShort();
      readUnsignedShort();
      readUnsignedShort();
      for (int k = 0; k < num_tables; ++k) {
        int tag = readInt();
        readInt();
        int offset = readInt();
        int length = readInt();
        // "name" table
        if (tag == 0x6e616d65) {
          byte table[] = new byte[length];
          // Reads the whole table into memory. A short read throws, which ends in null.
          f.seek(offset);
          readFully(table);
          int num_records = readShortAt(table, 2);
          int string_offset = readShortAt(table, 4);
          for (int j = 0; j < num_records; ++j) {
            // Name records follow a 6-byte header and are 12 bytes each, so record 2 starts at 30.
            // Within a record, platformID is at +0, nameID at +6, length at +8 and offset at +10.
            int record = 6 + j * 12;
            int platformID = readShortAt(table, record);
            int nameID = readShortAt(table, record + 6);
            // The first record with nameID 4 on platform 1 whose bytes fit inside the table is
            // returned. Records that run past the table are skipped and the search goes on.
            if (nameID == 4 && platformID == 1) {
              int name_length = readShortAt(table, record + 8);
              int name_offset = readShortAt(table, record + 10);
              int start = string_offset + name_offset;
              if (start >= 0 && start + name_length <= table.length) {
                String fontData = new String(table, start, name_length);
                return fontData;
              }
            }
          }
        }
      }
    } catch (IOException e) {
      // Silently ignore the exception
    } finally {
      try {
        if (f != null) {
          f.close();
        }
      } catch (IOException e) {
        // The name, if any, is already read
      }
    }
    return null;
  }

  /**
   * Read byte at the current position
   * 
   * @return <code>Integer</code> with the content of the byte at current
   *         position
   * @throws IOException
   *             In case of any problem with the file
   */
  private int readByte() throws IOException {
    // Masking keeps the result in 0..255.
    return f.read() & 0xFF;
  }

  /**
   * Read Unsigned Short at the current position
   * 
   * @return the unsigned short
   * @throws IOException
   *             In case of any problem with the file
   */
  private int readUnsignedShort() throws IOException {
    // Big-endian order: bytes 0x01 0x02 give 258.
    int b1 = readByte();
    int b2 = readByte();
    return b1 << 8 | b2;
  }

  /**
   * Read Int at the current position
   * 
   * @return the int
   * @throws IOException
   *             In case of any problem with the file
   */
  private int readInt() throws IOException {
    int b1 = readByte();
    int b2 = readByte();
    int b3 = readByte();
    int b4 = readByte();
    return b1 << 24 | b2 << 16 | b3 << 8 | b4;
  }

  /**
   * Read fully
   * 
   * @param b
   *            the buffer to fill
   * @throws IOException
   *             In case of any problem with the file
   */
  private void readFully(byte b[]) throws IOException {
    // A single read call must fill the whole buffer; any shorter read becomes an IOException.
    int len = f.read(b);
    if (len != b.length) {
      throw new IOException();
    }
  }

  /**
   * Read Short
   * 
   * @param arr
   *            Array of byte with the content
   * @param n
   *            the index of the first byte
   * @return <code>Integer</code> with th result
   */
  private int readShortAt(byte[] arr, int n) {
    // Masking stops sign extension: bytes 0xFF 0x10 give 65296, not a negative number.
    int b1 = arr[n] & 0xFF;
    int b2 = arr[n + 1] & 0xFF;
    int ret = b1 << 8 | b2;
    return ret;
  }
}
