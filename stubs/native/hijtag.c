/*
 * Stands in for libhijtag, the driver of the JTAG probe (LibJTAGByJNA): the probe reaches the
 * board as the "jtag" port of the stand-in board (link.c); attaching resets the board into its
 * bootrom. The probe loads memory in the USB bootrom's frames, and carries a fastboot command as
 * one transfer, DA and its text, returning the board's answer up to [EOT](OK) or [EOT](ERROR).
 */
#include "link.h"

#include <string.h>
#include <time.h>
#include <unistd.h>

/* Error codes of JTAG_STATUS. */
enum { USER_CANCEL = 0x100, OPENOCD_DEVICE_NOT_FOUND = 0x200, BOOT_NOT_RUN = 0x303, DOWNLOAD_FILE_FAILED = 0x307 };

static int fd = -1;
static int probe;
static int frequency;
static void (*print)(const char *, const char *);
static int (*cancel)(void);
static char answer[1 << 16];

static long long now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/*
 * Collects the board's text into answer until it holds one of the ends or timeout ms pass, telling
 * it on the way where tell is set; 1 when it came to an end.
 */
static int collect(const char *end, const char *other, long long timeout, int tell)
{
	size_t length = 0;
	answer[0] = 0;
	for (long long until = now() + timeout; now() < until;) {
		int n = link_recv(fd, answer + length, sizeof answer - 1 - length, 100);
		answer[length += n] = 0;
		if (n > 0 && tell && print != NULL)
			print(answer + length - n, NULL);
		if (strstr(answer, end) || (other != NULL && strstr(answer, other)))
			return 1;
	}
	return 0;
}

void jtag_Release(void)
{
	if (fd >= 0)
		close(fd);
	fd = -1;
}

/* Loads the boot to ddr[0] through a newly attached probe and, for a flash, waits until it runs. */
int jtag_BootDownload(int chipType, const char *port, int ddrOnly, int64_t *ddr, const char *boot, const char *path, int *error)
{
	jtag_Release();
	fd = link_open("jtag");
	if (fd < 0) {
		error[0] = OPENOCD_DEVICE_NOT_FOUND;
	} else if (link_load(fd, boot, (uint32_t) ddr[0], cancel) != 0) {
		error[0] = cancel != NULL && cancel() ? USER_CANCEL : DOWNLOAD_FILE_FAILED;
	} else if (!ddrOnly && !collect("start download process.", NULL, 30000, 1)) {
		error[0] = BOOT_NOT_RUN;
	} else {
		return 1;
	}
	return 0;
}

const char *jtag_SendCmd(const unsigned char *command, int length, int64_t timeout)
{
	unsigned char frame[1024] = { 0xDA };
	answer[0] = 0;
	if (fd >= 0 && length < (int) sizeof frame) {
		memcpy(frame + 1, command, length);
		if (link_send(fd, frame, length + 1) == length + 1)
			collect("[EOT](OK)", "[EOT](ERROR)", timeout, 0);
	}
	return answer;
}

const char *jtag_SendCmd_Semihosting(const unsigned char *command, int length, int64_t timeout)
{
	return jtag_SendCmd(command, length, timeout);
}

int jtag_LoadFile(const char *file, int64_t address)
{
	return fd >= 0 && link_load(fd, file, (uint32_t) address, cancel) == 0;
}

int jtag_DumpFile(const char *file, int64_t address, int64_t length)
{
	unsigned char ask[9] = { 'C' };
	for (int i = 0; i < 4; i++) {
		ask[1 + i] = address >> (24 - 8 * i);
		ask[5 + i] = length >> (24 - 8 * i);
	}
	return fd >= 0 && link_fetch(fd, file, ask, 9) == 0;
}

/* The signal test runs while the probe is attached to the board. */
int jtag_StartSignalTest(void)
{
	if (fd < 0)
		fd = link_open("jtag");
	return fd >= 0;
}

int jtag_StopSignalTest(void)
{
	jtag_Release();
	return 1;
}

void jtag_SetFT2232Chip(int chipType)
{
	probe = chipType;
}

void jtag_SetFrequency(int kHz)
{
	frequency = kHz;
}

void jtag_RegisterPrint(void (*printInfo)(const char *, const char *))
{
	print = printInfo;
}

void jtag_RegisterCancel(int (*isCancel)(void))
{
	cancel = isCancel;
}
