/*
 * Builds flash read commands "<device> <read|read.yaffs> <destination> <original> <length>", plus
 * a fixed "mmc read 0" form. Each hex argument gets "0x" when it lacks it, and the timeout is
 * SerialCommand.calculateTimeOut, length divided by 8, held to the 10000 floor.
 */
package com.selnelor.fastboot.commands;

import com.selnelor.fastboot.model.FlashType;

public class ReadCommand extends SerialCommand {
    private static final String KEY_READ = "read";
    private static final String KEY_READ_YAFFS = "read.yaffs";

    /**
     * getLength reads the length with or without "0x": "100000" is 1048576, a timeout of 131072.
     */
    private ReadCommand(final String command, final String length) {
        super(command);
        setTimeout(calculateTimeOut(length));
    }

    public static ReadCommand read(final FlashType flashType, final String destination, final String original, final String length) {
        return read(flashType, KEY_READ, destination, original, length);
    }

    /**
     * Same as read, with the read.yaffs keyword.
     */
    public static ReadCommand readYaffs(final FlashType flashType, final String destination, final String original, final String length) {
        return read(flashType, KEY_READ_YAFFS, destination, original, length);
    }

    // Format: mmc read 0 0x90000000 0x2000 0x4c
    public static ReadCommand readMMC_0_Destination_(final String destination, final String original, final String length) {
        final StringBuilder sb = new StringBuilder();
        sb.append("mmc").append(BLANK)
          .append(KEY_READ).append(BLANK)
          .append("0").append(BLANK);
        if (!destination.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(destination).append(BLANK);
          
        if (!original.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(original).append(BLANK);
          
        if (!length.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(length);
          
        final String command = sb.toString();
        final ReadCommand readCommand = new ReadCommand(command, length);
        return readCommand;
    }

    private static ReadCommand read(final FlashType flashType, final String KEY, final String destination, final String original, final String length) {
        final StringBuilder sb = new StringBuilder();
        // spi is written as "sf"; any other FlashType uses its constant name as written.
        if (flashType == FlashType.spi) {
            sb.append("sf");
        } else {
            sb.append(flashType.name());
        }
        sb.append(BLANK).append(KEY).append(BLANK);

        if (!destination.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(destination).append(BLANK);

        if (!original.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(original).append(BLANK);

        if (!length.startsWith(PREFIX_HEX)) {
            sb.append(PREFIX_HEX);
        }
        sb.append(length);

        final String command = sb.toString();
        return new ReadCommand(command, length);
    }

}
