/*
 * Computes a 16-bit table-driven CRC, shifting bytes into the register from the low end so each
 * one is processed most significant bit first. Every frame builder in Bootrom calls genCRC16 over
 * a byte range and appends the result high byte first. The static initialiser fills the lookup
 * table once, before any call can run. After the data bytes, the register is advanced twice more
 * with no input, which has the same effect as feeding two zero bytes.
 */
package com.selnelor.fastboot.communication;

public class CRC16 {


	/**
	 * Indexed by the register's high byte; the chosen entry is XORed into the register after it
	 * shifts left by eight.
	 */
	private static final int[] CRC16_TABLE = new int[256];
	static{
		 // Only entries 1 to 255 are assigned here; entry 0 keeps Java's array default of zero.
		 CRC16_TABLE[1] = 0x1021; CRC16_TABLE[2] = 0x2042; CRC16_TABLE[3] = 0x3063;
		 CRC16_TABLE[4] = 0x4084; CRC16_TABLE[5] = 0x50a5; CRC16_TABLE[6] = 0x60c6;
		 CRC16_TABLE[7] = 0x70e7; CRC16_TABLE[8] = 0x8108; CRC16_TABLE[9] = 0x9129;
		 CRC16_TABLE[10] = 0xa14a; CRC16_TABLE[11] = 0xb16b; CRC16_TABLE[12] = 0xc18c;
		 CRC16_TABLE[13] = 0xd1ad; CRC16_TABLE[14] = 0xe1ce; CRC16_TABLE[15] = 0xf1ef;
		 CRC16_TABLE[16] = 0x1231; CRC16_TABLE[17] = 0x0210; CRC16_TABLE[18] = 0x3273;
		 CRC16_TABLE[19] = 0x2252; CRC16_TABLE[20] = 0x52b5; CRC16_TABLE[21] = 0x4294;
		 CRC16_TABLE[22] = 0x72f7; CRC16_TABLE[23] = 0x62d6; CRC16_TABLE[24] = 0x9339;
		 CRC16_TABLE[25] = 0x8318; CRC16_TABLE[26] = 0xb37b; CRC16_TABLE[27] = 0xa35a;
		 CRC16_TABLE[28] = 0xd3bd; CRC16_TABLE[29] = 0xc39c; CRC16_TABLE[30] = 0xf3ff;
		 CRC16_TABLE[31] = 0xe3de; CRC16_TABLE[32] = 0x2462; CRC16_TABLE[33] = 0x3443;
		 CRC16_TABLE[34] = 0x0420; CRC16_TABLE[35] = 0x1401; CRC16_TABLE[36] = 0x64e6;
		 CRC16_TABLE[37] = 0x74c7; CRC16_TABLE[38] = 0x44a4; CRC16_TABLE[39] = 0x5485;
		 CRC16_TABLE[40] = 0xa56a; CRC16_TABLE[41] = 0xb54b; CRC16_TABLE[42] = 0x8528;
		 CRC16_TABLE[43] = 0x9509; CRC16_TABLE[44] = 0xe5ee; CRC16_TABLE[45] = 0xf5cf;
		 CRC16_TABLE[46] = 0xc5ac; CRC16_TABLE[47] = 0xd58d; CRC16_TABLE[48] = 0x3653;
		 CRC16_TABLE[49] = 0x2672; CRC16_TABLE[50] = 0x1611; CRC16_TABLE[51] = 0x0630;
		 CRC16_TABLE[52] = 0x76d7; CRC16_TABLE[53] = 0x66f6; CRC16_TABLE[54] = 0x5695;
		 CRC16_TABLE[55] = 0x46b4; CRC16_TABLE[56] = 0xb75b; CRC16_TABLE[57] = 0xa77a;
		 CRC16_TABLE[58] = 0x9719; CRC16_TABLE[59] = 0x8738; CRC16_TABLE[60] = 0xf7df;
		 CRC16_TABLE[61] = 0xe7fe; CRC16_TABLE[62] = 0xd79d; CRC16_TABLE[63] = 0xc7bc;
		 CRC16_TABLE[64] = 0x48c4; CRC16_TABLE[65] = 0x58e5; CRC16_TABLE[66] = 0x6886;
		 CRC16_TABLE[67] = 0x78a7; CRC16_TABLE[68] = 0x0840; CRC16_TABLE[69] = 0x1861;
		 CRC16_TABLE[70] = 0x2802; CRC16_TABLE[71] = 0x3823; CRC16_TABLE[72] = 0xc9cc;
		 CRC16_TABLE[73] = 0xd9ed; CRC16_TABLE[74] = 0xe98e; CRC16_TABLE[75] = 0xf9af;
		 CRC16_TABLE[76] = 0x8948; CRC16_TABLE[77] = 0x9969; CRC16_TABLE[78] = 0xa90a;
		 CRC16_TABLE[79] = 0xb92b; CRC16_TABLE[80] = 0x5af5; CRC16_TABLE[81] = 0x4ad4;
		 CRC16_TABLE[82] = 0x7ab7; CRC16_TABLE[83] = 0x6a96; CRC16_TABLE[84] = 0x1a71;
		 CRC16_TABLE[85] = 0x0a50; CRC16_TABLE[86] = 0x3a33; CRC16_TABLE[87] = 0x2a12;
		 CRC16_TABLE[88] = 0xdbfd; CRC16_TABLE[89] = 0xcbdc; CRC16_TABLE[90] = 0xfbbf;
		 CRC16_TABLE[91] = 0xeb9e; CRC16_TABLE[92] = 0x9b79; CRC16_TABLE[93] = 0x8b58;
		 CRC16_TABLE[94] = 0xbb3b; CRC16_TABLE[95] = 0xab1a; CRC16_TABLE[96] = 0x6ca6;
		 CRC16_TABLE[97] = 0x7c87; CRC16_TABLE[98] = 0x4ce4; CRC16_TABLE[99] = 0x5cc5;
		 CRC16_TABLE[100] = 0x2c22; CRC16_TABLE[101] = 0x3c03; CRC16_TABLE[102] = 0x0c60;
		 CRC16_TABLE[103] = 0x1c41; CRC16_TABLE[104] = 0xedae; CRC16_TABLE[105] = 0xfd8f;
		 CRC16_TABLE[106] = 0xcdec; CRC16_TABLE[107] = 0xddcd; CRC16_TABLE[108] = 0xad2a;
		 CRC16_TABLE[109] = 0xbd0b; CRC16_TABLE[110] = 0x8d68; CRC16_TABLE[111] = 0x9d49;
		 CRC16_TABLE[112] = 0x7e97; CRC16_TABLE[113] = 0x6eb6; CRC16_TABLE[114] = 0x5ed5;
		 CRC16_TABLE[115] = 0x4ef4; CRC16_TABLE[116] = 0x3e13; CRC16_TABLE[117] = 0x2e32;
		 CRC16_TABLE[118] = 0x1e51; CRC16_TABLE[119] = 0x0e70; CRC16_TABLE[120] = 0xff9f;
		 CRC16_TABLE[121] = 0xefbe; CRC16_TABLE[122] = 0xdfdd; CRC16_TABLE[123] = 0xcffc;
		 CRC16_TABLE[124] = 0xbf1b; CRC16_TABLE[125] = 0xaf3a; CRC16_TABLE[126] = 0x9f59;
		 CRC16_TABLE[127] = 0x8f78; CRC16_TABLE[128] = 0x9188; CRC16_TABLE[129] = 0x81a9;
		 CRC16_TABLE[130] = 0xb1ca; CRC16_TABLE[131] = 0xa1eb; CRC16_TABLE[132] = 0xd10c;
		 CRC16_TABLE[133] = 0xc12d; CRC16_TABLE[134] = 0xf14e; CRC16_TABLE[135] = 0xe16f;
		 CRC16_TABLE[136] = 0x1080; CRC16_TABLE[137] = 0x00a1; CRC16_TABLE[138] = 0x30c2;
		 CRC16_TABLE[139] = 0x20e3; CRC16_TABLE[140] = 0x5004; CRC16_TABLE[141] = 0x4025;
		 CRC16_TABLE[142] = 0x7046; CRC16_TABLE[143] = 0x6067; CRC16_TABLE[144] = 0x83b9;
		 CRC16_TABLE[145] = 0x9398; CRC16_TABLE[146] = 0xa3fb; CRC16_TABLE[147] = 0xb3da;
		 CRC16_TABLE[148] = 0xc33d; CRC16_TABLE[149] = 0xd31c; CRC16_TABLE[150] = 0xe37f;
		 CRC16_TABLE[151] = 0xf35e; CRC16_TABLE[152] = 0x02b1; CRC16_TABLE[153] = 0x1290;
		 CRC16_TABLE[154] = 0x22f3; CRC16_TABLE[155] = 0x32d2; CRC16_TABLE[156] = 0x4235;
		 CRC16_TABLE[157] = 0x5214; CRC16_TABLE[158] = 0x6277; CRC16_TABLE[159] = 0x7256;
		 CRC16_TABLE[160] = 0xb5ea; CRC16_TABLE[161] = 0xa5cb; CRC16_TABLE[162] = 0x95a8;
		 CRC16_TABLE[163] = 0x8589; CRC16_TABLE[164] = 0xf56e; CRC16_TABLE[165] = 0xe54f;
		 CRC16_TABLE[166] = 0xd52c; CRC16_TABLE[167] = 0xc50d; CRC16_TABLE[168] = 0x34e2;
		 CRC16_TABLE[169] = 0x24c3; CRC16_TABLE[170] = 0x14a0; CRC16_TABLE[171] = 0x0481;
		 CRC16_TABLE[172] = 0x7466; CRC16_TABLE[173] = 0x6447; CRC16_TABLE[174] = 0x5424;
		 CRC16_TABLE[175] = 0x4405; CRC16_TABLE[176] = 0xa7db; CRC16_TABLE[177] = 0xb7fa;
		 CRC16_TABLE[178] = 0x8799; CRC16_TABLE[179] = 0x97b8; CRC16_TABLE[180] = 0xe75f;
		 CRC16_TABLE[181] = 0xf77e; CRC16_TABLE[182] = 0xc71d; CRC16_TABLE[183] = 0xd73c;
		 CRC16_TABLE[184] = 0x26d3; CRC16_TABLE[185] = 0x36f2; CRC16_TABLE[186] = 0x0691;
		 CRC16_TABLE[187] = 0x16b0; CRC16_TABLE[188] = 0x6657; CRC16_TABLE[189] = 0x7676;
		 CRC16_TABLE[190] = 0x4615; CRC16_TABLE[191] = 0x5634; CRC16_TABLE[192] = 0xd94c;
		 CRC16_TABLE[193] = 0xc96d; CRC16_TABLE[194] = 0xf90e; CRC16_TABLE[195] = 0xe92f;
		 CRC16_TABLE[196] = 0x99c8; CRC16_TABLE[197] = 0x89e9; CRC16_TABLE[198] = 0xb98a;
		 CRC16_TABLE[199] = 0xa9ab; CRC16_TABLE[200] = 0x5844; CRC16_TABLE[201] = 0x4865;
		 CRC16_TABLE[202] = 0x7806; CRC16_TABLE[203] = 0x6827; CRC16_TABLE[204] = 0x18c0;
		 CRC16_TABLE[205] = 0x08e1; CRC16_TABLE[206] = 0x3882; CRC16_TABLE[207] = 0x28a3;
		 CRC16_TABLE[208] = 0xcb7d; CRC16_TABLE[209] = 0xdb5c; CRC16_TABLE[210] = 0xeb3f;
		 CRC16_TABLE[211] = 0xfb1e; CRC16_TABLE[212] = 0x8bf9; CRC16_TABLE[213] = 0x9bd8;
		 CRC16_TABLE[214] = 0xabbb; CRC16_TABLE[215] = 0xbb9a; CRC16_TABLE[216] = 0x4a75;
		 CRC16_TABLE[217] = 0x5a54; CRC16_TABLE[218] = 0x6a37; CRC16_TABLE[219] = 0x7a16;
		 CRC16_TABLE[220] = 0x0af1; CRC16_TABLE[221] = 0x1ad0; CRC16_TABLE[222] = 0x2ab3;
		 CRC16_TABLE[223] = 0x3a92; CRC16_TABLE[224] = 0xfd2e; CRC16_TABLE[225] = 0xed0f;
		 CRC16_TABLE[226] = 0xdd6c; CRC16_TABLE[227] = 0xcd4d; CRC16_TABLE[228] = 0xbdaa;
		 CRC16_TABLE[229] = 0xad8b; CRC16_TABLE[230] = 0x9de8; CRC16_TABLE[231] = 0x8dc9;
		 CRC16_TABLE[232] = 0x7c26; CRC16_TABLE[233] = 0x6c07; CRC16_TABLE[234] = 0x5c64;
		 CRC16_TABLE[235] = 0x4c45; CRC16_TABLE[236] = 0x3ca2; CRC16_TABLE[237] = 0x2c83;
		 CRC16_TABLE[238] = 0x1ce0; CRC16_TABLE[239] = 0x0cc1; CRC16_TABLE[240] = 0xef1f;
		 CRC16_TABLE[241] = 0xff3e; CRC16_TABLE[242] = 0xcf5d; CRC16_TABLE[243] = 0xdf7c;
		 CRC16_TABLE[244] = 0xaf9b; CRC16_TABLE[245] = 0xbfba; CRC16_TABLE[246] = 0x8fd9;
		 CRC16_TABLE[247] = 0x9ff8; CRC16_TABLE[248] = 0x6e17; CRC16_TABLE[249] = 0x7e36;
		 CRC16_TABLE[250] = 0x4e55; CRC16_TABLE[251] = 0x5e74; CRC16_TABLE[252] = 0x2e93;
		 CRC16_TABLE[253] = 0x3eb2; CRC16_TABLE[254] = 0x0ed1; CRC16_TABLE[255] = 0x1ef0;
	}
	
	
	
	/**
	 * Values for the crc_mode argument; Bootrom passes CALC_CRC_NORMAL in each of its calls.
	 */
	public static final int CALC_CRC_NORMAL = 1;
	public static final int CALC_CRC_MULTI_CONTINUE = 2;
	public static final int CALC_CRC_MULTI_END = 3;

	/**
	 * NOTICE: the function does NOT check buff is null or not;
	 * 
	 * @param buffer
	 * @param start_pos
	 *            must >=0
	 * @param end_pos
	 *            exclusive end index, must <= buffer.length
	 * @param crc_mode
	 *            not used
	 * @return
	 */
	public static int genCRC16(byte[] buffer, int start_pos, int end_pos, int crc_mode) {
		// The register starts at zero. An empty range, where start_pos equals end_pos, skips the
		// data loop, and both flush steps then XOR in entry 0, so the result is 0.
		int crc = 0;

		for (int offset = start_pos; offset < end_pos; offset++) {
			// Shifts the next byte into the low end and XORs in the entry chosen by the previous
			// high byte, bits 8 to 15. The & 0xff stops a negative byte from sign-extending across
			// the register. Bits pushed above bit 15 never matter, because both the index and the
			// result mask them off.
			crc = (crc << 8 | buffer[offset] & 0xff) ^ CRC16_TABLE[(crc >> 8) & 0xff];
		}

		// Worked example for the single byte 0x01: the data loop leaves 0x0001, and the first step
		// gives 0x0100. The second step XORs CRC16_TABLE[1] into 0x10000, giving 0x11021, which
		// masks to 0x1021.
		for (int step = 0; step < 2; step++) {
			crc = (crc << 8) ^ CRC16_TABLE[(crc >> 8) & 0xff];
		}

		// Drops the bits that built up above bit 15 during the shifts, leaving a value from 0 to
		// 0xFFFF.
		return 0xffff & crc;
	}

}
