/*
 * Stands in for libhiice, the driver of the USB-to-I2C adapter (II2cDllByJNA): its channel is the
 * "i2c" port of the stand-in board (link.c). Each transfer starts with the address byte of the
 * bus, the slave's address and the direction bit; the board answers 0 when a slave acknowledges
 * it, and a read then with the bytes asked for. Results are FT_STATUS ordinals.
 */
#include "link.h"

#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { FT_OK = 0, FT_DEVICE_NOT_FOUND = 2, FT_DEVICE_NOT_OPENED = 3, FT_IO_ERROR = 4 };

static int fd = -1;

int I2C_OpenChannel(int channel, int baudRate, int mode)
{
	if (fd < 0)
		fd = link_open("i2c");
	return fd < 0 ? FT_DEVICE_NOT_FOUND : FT_OK;
}

int I2C_CloseChannel(int channel)
{
	if (fd >= 0)
		close(fd);
	fd = -1;
	return FT_OK;
}

static int transfer(const unsigned char *t, int length)
{
	unsigned char acknowledge;
	return link_send(fd, t, length) == length && link_read(fd, &acknowledge, 1, 5000) == 0 && acknowledge == 0;
}

/* Writes writeLength bytes to the slave at address, then reads readLength bytes from it (the callers pass the lengths in these places). */
int I2C_DeviceStream(int channel, int address, int writeLength, const unsigned char *write, int readLength, unsigned char *read)
{
	if (fd < 0)
		return FT_DEVICE_NOT_OPENED;
	int ok = 1;
	if (writeLength > 0) {
		unsigned char *t = malloc(writeLength + 1);
		t[0] = address << 1;
		memcpy(t + 1, write, writeLength);
		ok = transfer(t, writeLength + 1);
		free(t);
	}
	if (ok && readLength > 0) {
		unsigned char t[3] = { address << 1 | 1, readLength >> 8, readLength };
		ok = transfer(t, 3) && link_read(fd, read, readLength, 5000) == 0;
	}
	return ok ? FT_OK : FT_IO_ERROR;
}
