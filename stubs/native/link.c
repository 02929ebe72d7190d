/*
 * Stands in for the wire between the burner's device drivers (the stand-ins libhiusb, libhijtag and
 * libhiice) and their device: a Unix socket to the stand-in board (stubs.board.BoardLink) at the
 * path that the environment variable BOARD_SOCKET names. A driver opens it with the name of its
 * port ("usb", "jtag" or "i2c") on the first line, which the board answers with a line feed (its
 * USB port only while it is switched on). What the driver sends then goes in transfers, each its
 * length (4 bytes, big endian) and its bytes, as a USB or I2C transfer keeps its bounds; what the
 * board sends back is a plain stream.
 */
#include "link.h"

#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

int link_open(const char *port)
{
	const char *path = getenv("BOARD_SOCKET");
	struct sockaddr_un address = { .sun_family = AF_UNIX };
	if (path == NULL || strlen(path) >= sizeof address.sun_path)
		return -1;
	strcpy(address.sun_path, path);
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);
	char on = 0;
	if (fd >= 0 && (connect(fd, (struct sockaddr *) &address, sizeof address) < 0 || dprintf(fd, "%s\n", port) < 0
			|| link_recv(fd, &on, 1, 1000) != 1 || on != '\n')) {
		close(fd);
		fd = -1;
	}
	return fd;
}

static int write_all(int fd, const unsigned char *data, int len)
{
	for (int n; len > 0; data += n, len -= n)
		if ((n = write(fd, data, len)) <= 0)
			return -1;
	return 0;
}

/* One transfer of len bytes; len, or -1 when the board is gone. */
int link_send(int fd, const void *data, int len)
{
	unsigned char head[4] = { len >> 24, len >> 16, len >> 8, len };
	return write_all(fd, head, 4) == 0 && write_all(fd, data, len) == 0 ? len : -1;
}

/* Up to len bytes: waits up to timeout ms for the first, then takes what has come with it. */
int link_recv(int fd, void *buf, int len, int timeout)
{
	struct pollfd p = { .fd = fd, .events = POLLIN };
	int n = 0;
	if (len > 0 && poll(&p, 1, timeout) > 0)
		n = read(fd, buf, len);
	return n < 0 ? 0 : n;
}

/* Exactly len bytes; -1 when one does not come within timeout ms. */
int link_read(int fd, void *buf, int len, int timeout)
{
	for (int got = 0, n; got < len; got += n)
		if ((n = link_recv(fd, (char *) buf + got, len - got, timeout)) <= 0)
			return -1;
	return 0;
}

static int acknowledged(int fd)
{
	unsigned char reply[2];
	return link_read(fd, reply, 2, 5000) == 0 && reply[0] == 0xAA;
}

static void put32(unsigned char *at, uint32_t value)
{
	for (int i = 0; i < 4; i++)
		at[i] = value >> (24 - 8 * i);
}

/*
 * Loads the file into the board's memory at address in the USB bootrom's frames: head FE, length
 * and address; data DA and up to 511 bytes; tail ED; the head and the tail answered by AA and one
 * more byte. 0 when done; -1 when the file cannot be read, the board does not answer, or cancel
 * asks to stop.
 */
int link_load(int fd, const char *file, uint32_t address, int (*cancel)(void))
{
	FILE *in = fopen(file, "rb");
	if (in == NULL)
		return -1;
	unsigned char frame[512] = { 0xFE };
	fseek(in, 0, SEEK_END);
	put32(frame + 1, ftell(in));
	put32(frame + 5, address);
	rewind(in);
	int ok = link_send(fd, frame, 9) == 9 && acknowledged(fd);
	for (int n; ok && (n = fread(frame + 1, 1, 511, in)) > 0;) {
		frame[0] = 0xDA;
		ok = !(cancel != NULL && cancel()) && link_send(fd, frame, n + 1) == n + 1;
	}
	frame[0] = 0xED;
	ok = ok && link_send(fd, frame, 1) == 1 && acknowledged(fd);
	fclose(in);
	return ok ? 0 : -1;
}

/*
 * Fetches memory of the board into the file: asks with the given transfer (C, and an address and
 * a length where the driver names them), and the board answers a head FE, length and address, and
 * that many bytes. 0 when done, -1 when not.
 */
int link_fetch(int fd, const char *file, const unsigned char *ask, int length)
{
	unsigned char head[9];
	if (link_send(fd, ask, length) != length || link_read(fd, head, 9, 5000) != 0 || head[0] != 0xFE)
		return -1;
	uint32_t left = (uint32_t) head[1] << 24 | head[2] << 16 | head[3] << 8 | head[4];
	FILE *out = fopen(file, "wb");
	unsigned char data[4096];
	int ok = out != NULL;
	for (int n; ok && left > 0; left -= n) {
		n = left < sizeof data ? left : sizeof data;
		ok = link_read(fd, data, n, 5000) == 0 && fwrite(data, 1, n, out) == (size_t) n;
	}
	if (out != NULL && fclose(out) != 0)
		ok = 0;
	return ok ? 0 : -1;
}
