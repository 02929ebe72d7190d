package com.selnelor.fastboot.thirdparty;

import java.util.zip.CRC32;

/**
 * The CRC-32 of zlib, which U-Boot's crc32 command and environment use.
 */
public class ZlibCRC32 extends CRC32 {
}
