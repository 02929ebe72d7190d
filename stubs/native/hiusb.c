/*
 * Stands in for libhiusb, the USB driver of the burner's USB bootrom ways (LibHiUsbByJNA): the
 * board's USB device is the "usb" port of the stand-in board (link.c). A handle is the socket of
 * an open device; each send is one USB transfer.
 */
#include "link.h"

#include <unistd.h>

#define LIBUSB_ERROR_NO_DEVICE (-4)

static int (*cancel)(void);

/* 0 and the handle in handle[0], or LIBUSB_ERROR_NO_DEVICE when no board is plugged in. */
int USB_Open(int64_t *handle, int debug, int timeout)
{
	int fd = link_open("usb");
	if (fd < 0) {
		usleep(50000);
		return LIBUSB_ERROR_NO_DEVICE;
	}
	handle[0] = fd;
	return 0;
}

void USB_Close(int64_t handle)
{
	close((int) handle);
}

int USB_SendData(int64_t handle, const unsigned char *data, int size, int timeout)
{
	return link_send((int) handle, data, size);
}

int USB_RecvData(int64_t handle, unsigned char *buf, int size, int timeout)
{
	return link_recv((int) handle, buf, size, timeout);
}

/* 1 when the file is in the board's memory at address (the callers pass the DDR address). */
int USB_DownloadFile(int64_t handle, const char *file, int address)
{
	return link_load((int) handle, file, (uint32_t) address, cancel) == 0;
}

/* 1 when the memory that the board offers (its own request names it) is in the file. */
int USB_UploadFile(int64_t handle, const char *file)
{
	return link_fetch((int) handle, file, (const unsigned char *) "C", 1) == 0;
}

/* Nothing to tell beyond what the workers print themselves. */
void RegisterPrint(void (*print)(const char *, const char *))
{
}

void RegisterCancel(int (*isCancel)(void))
{
	cancel = isCancel;
}
