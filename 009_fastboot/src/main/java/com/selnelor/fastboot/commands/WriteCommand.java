/*
 * Builds flash write commands for the serial console and attaches a timeout to each. The yaffs,
 * yaffsuc, ubifs and raw writes go through the private write helper and keep the inherited
 * calculateTimeOut. The eMMC, ext4sp and boot-write factories return anonymous subclasses that
 * override calculateTimeOut with a speed-based formula. For the ufs flash type, the eMMC and
 * ext4sp factories hand off to getUfsCmd, which converts a 512-byte sector offset and count into
 * 4096-byte blocks. Each numeric argument arrives as hex text and gets "0x" when it lacks it.
 */
package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.model.FlashType;
import com.selnelor.fastboot.model.config.PreferenceConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.HiToolUtils;

public class WriteCommand extends SerialCommand {
	private static final String KEY_WRITE = "write";
	private static final String KEY_WRITE_YAFFS = "write.yaffs";
	private static final String KEY_WRITE_YAFFSUC = "write.yaffsuc";
	private static final String KEY_WRITE_UBIFS = "write.ubifs";
	private static final String KEY_MMC = "mmc write";

    private static final String KEY_UFS = "ufs write";

	private static final String KEY_MMC_BOOTWRITE = "mmc bootwrite";
    private static final String KEY_MMC_SP = "mmc write.ext4sp";

    private static final String KEY_UFS_SP = "ufs write.ext4sp";
	/**
	 * Radix used by getUfsCmd to parse the offset and length text.
	 */
	private static final int HEX = 16;

    /**
     * Sector size assumed for incoming offsets and lengths; it is also the multiplier in the eMMC
     * timeout formula.
     */
    public static final int EMMC_ALIGN_LEN = 512;
    /**
     * Block size of UFS commands; getUfsCmd rounds byte counts up to whole blocks of this size.
     */
    public static final int UFS_ALIGN_LEN = 4096;
	
	/**
	 * calculateTimeOut runs here, during construction, so the overrides in the anonymous
	 * subclasses below are the ones applied. Those overrides read only their argument and static
	 * settings, so they work before the subclass is fully built.
	 */
	private WriteCommand(String command, String len) {
		super(command);
		long timeout = calculateTimeOut(len);
		setTimeout(timeout);
	}

	/**
	 * Produces "<type> <key> 0x<dest> 0x<orig> 0x<len>". The spi type is spelled "sf", and every
	 * other type uses its enum name. No override is attached, so the inherited calculateTimeOut
	 * sets the timeout.
	 */
	private static WriteCommand write(FlashType flashType, String key, String destination, String orignial,
			String length) {
		StringBuilder sb = new StringBuilder();
		if (flashType == FlashType.spi) {
			sb.append("sf");
		} else {
			sb.append(flashType.name());
		}
		sb.append(" ").append(key).append(" ");
		if (!destination.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(destination).append(" ");

		if (!orignial.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(orignial).append(" ");

		if (!length.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(length);

		return new WriteCommand(sb.toString(), length);
	}

	/**
	 * Routes ufs to getUfsCmd with "ufs write". Any other value, null included, gets "mmc write"
	 * with a fixed first argument of 0x0.
	 */
	public static WriteCommand writeeMMC(FlashType flashType, String destination, String orignal, String length) {
        if (flashType == FlashType.ufs) {
            return getUfsCmd(KEY_UFS, destination, orignal, length);
        }

		StringBuilder sb = new StringBuilder(KEY_MMC);
		sb.append(" ").append("0x0").append(" ");
		if (!destination.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(destination).append(" ");

		if (!orignal.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(orignal).append(" ");

		if (!length.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(length);

		WriteCommand command = new WriteCommand(sb.toString(), length) {
			@Override
			public long calculateTimeOut(String length) {
                int cmdEmmcWriteSpeed = 0;
                if (HiToolUtils.isCmdLine()) {
                    cmdEmmcWriteSpeed = PreferenceConfig.getCmdEmmcWriteSpeed();
                } else {
                    cmdEmmcWriteSpeed = FastbootPreferences.getInt("selnelor.fastboot.commands.speed.emmc_write");
                }
                // Worked example: if getLength gives 2048 and the speed is 10240, then 2048 * 512
                // * 1000 / 10240 / 1024 = 100. Any smaller result is raised to 100.
                long mills = getLength(length) * EMMC_ALIGN_LEN * 1000 / cmdEmmcWriteSpeed / 1024;
				if (mills < 100) {
					mills = 100;
				}
				return mills;
			}
		};
		return command;
	}

    /**
     * Only the offset and length are rescaled; the destination passes through unchanged. Returns
     * null when either value is not valid hex, such as an empty string or one with an uppercase
     * "0X". That null is passed back to callers of writeeMMC and writeeMMCSP.
     */
    private static WriteCommand getUfsCmd(String firstKey, String destination, String orignal, String length) {
        StringBuilder sb = new StringBuilder(firstKey);
        sb.append(" ").append("0x0").append(" ");
        if (!destination.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(destination).append(" ");
        try {
            String orignalHex = orignal;
            String lengthHex = length;
            // The prefix is stripped because Long.parseLong with radix 16 rejects "0x".
            if (orignalHex.startsWith("0x")) {
                orignalHex = orignalHex.substring("0x".length());
            }
            if (lengthHex.startsWith("0x")) {
                lengthHex = lengthHex.substring("0x".length());
            }

            // convert 512-byte eMMC sectors into 4096-byte UFS blocks, rounding up
            long orignalNew = Long.parseLong(orignalHex, HEX) * EMMC_ALIGN_LEN + UFS_ALIGN_LEN - 1;
            long lengthNew = Long.parseLong(lengthHex, HEX) * EMMC_ALIGN_LEN + UFS_ALIGN_LEN - 1;

            // Example: an offset of 0x9 sectors is 4608 bytes, and (4608 + 4095) / 4096 = 2, so
            // the command carries 0x2. A length of 0x8 sectors is 4096 bytes, exactly one block.
            orignalNew = orignalNew / UFS_ALIGN_LEN;
            lengthNew = lengthNew / UFS_ALIGN_LEN;

            // Long.toHexString never emits a prefix, so the checks below always add "0x". The
            // timeout override receives this converted block count, not the caller's sector count.
            orignal = Long.toHexString(orignalNew);
            length = Long.toHexString(lengthNew);


            if (!orignal.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(orignal).append(" ");

            if (!length.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(length);
            // Here the timeout is computed from the converted block count multiplied by the
            // 4096-byte block size.
            WriteCommand command = new WriteCommand(sb.toString(), length) {
                @Override
                public long calculateTimeOut(String length) {
                    int cmdEmmcWriteSpeed = 0;
                    if (HiToolUtils.isCmdLine()) {
                        cmdEmmcWriteSpeed = PreferenceConfig.getCmdEmmcWriteSpeed();
                    } else {
                        cmdEmmcWriteSpeed = FastbootPreferences.getInt("selnelor.fastboot.commands.speed.emmc_write");
                    }
                    long mills = getLength(length) * UFS_ALIGN_LEN * 1000 / cmdEmmcWriteSpeed / 1024;
                    if (mills < 100) {
                        mills = 100;
                    }
                    return mills;
                }
            };
            return command;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same layout as writeeMMC, but uses the ext4sp form of the write verb for both mmc and ufs.
     */
    public static WriteCommand writeeMMCSP(FlashType flashType, String destination, String orignal, String length) {
        if (flashType == FlashType.ufs) {
            return getUfsCmd(KEY_UFS_SP, destination, orignal, length);
        }
        StringBuilder sb = new StringBuilder(KEY_MMC_SP);
        sb.append(" ").append("0x0").append(" ");
        if (!destination.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(destination).append(" ");

        if (!orignal.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(orignal).append(" ");

        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);

        WriteCommand command = new WriteCommand(sb.toString(), length) {
            @Override
            public long calculateTimeOut(String length) {
                int cmdEmmcWriteSpeed = 0;
                if (HiToolUtils.isCmdLine()) {
                    cmdEmmcWriteSpeed = PreferenceConfig.getCmdEmmcWriteSpeed();
                } else {
                    cmdEmmcWriteSpeed = FastbootPreferences.getInt("selnelor.fastboot.commands.speed.emmc_write");
                }
                long mills = getLength(length) * EMMC_ALIGN_LEN * 1000 / cmdEmmcWriteSpeed / 1024;
                if (mills < 100) {
                    mills = 100;
                }
                return mills;
            }
        };
        return command;
    }
	
	/**
	 * Takes no flash type, so it always emits "mmc bootwrite" and never takes the UFS path.
	 */
	public static WriteCommand bootWriteeMMC(String destination, String orignal, String length) {
		StringBuilder sb = new StringBuilder(KEY_MMC_BOOTWRITE);
		sb.append(" ").append("0x0").append(" ");
		if (!destination.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(destination).append(" ");

		if (!orignal.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(orignal).append(" ");

		if (!length.startsWith("0x")) {
			sb.append("0x");
		}
		sb.append(length);

		WriteCommand command = new WriteCommand(sb.toString(), length) {
			@Override
			public long calculateTimeOut(String length) {
                int cmdEmmcWriteSpeed = 0;
                if (HiToolUtils.isCmdLine()) {
                    cmdEmmcWriteSpeed = PreferenceConfig.getCmdEmmcWriteSpeed();
                } else {
                    cmdEmmcWriteSpeed = FastbootPreferences.getInt("selnelor.fastboot.commands.speed.emmc_write");
                }
                long mills = getLength(length) * EMMC_ALIGN_LEN * 1000 / cmdEmmcWriteSpeed / 1024;
				if (mills < 100) {
					mills = 100;
				}
				return mills;
			}
		};
		return command;
	}

	/**
	 * Write yaffs Img. yaffs2
	 */
	public static WriteCommand writeYaffs(FlashType flashType, String destination, String orignal, String length) {
		return write(flashType, KEY_WRITE_YAFFS, destination, orignal, length);
	}

	/**
	 * Same as writeYaffs but with the yaffsuc verb.
	 */
	public static WriteCommand writeYaffsuc(FlashType flashType, String destination, String orignal, String length) {
		return write(flashType, KEY_WRITE_YAFFSUC, destination, orignal, length);

	}

	/**
	 * Write ubifs img.
	 */
	public static WriteCommand writeUbiFs(FlashType flashType, String destination, String orignal, String length) {
		return write(flashType, KEY_WRITE_UBIFS, destination, orignal, length);
	}

	/**
	 * Write a raw image.
	 */
	public static WriteCommand write(FlashType flashType, String destination, String orignal, String length) {
		return write(flashType, KEY_WRITE, destination, orignal, length);
	}
}
