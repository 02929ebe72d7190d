/* The wire from the stand-in device drivers to the stand-in board: see link.c. */
#ifndef LINK_H
#define LINK_H

#include <stdint.h>

int link_open(const char *port);
int link_send(int fd, const void *data, int len);
int link_recv(int fd, void *buf, int len, int timeout);
int link_read(int fd, void *buf, int len, int timeout);
int link_load(int fd, const char *file, uint32_t address, int (*cancel)(void));
int link_fetch(int fd, const char *file, const unsigned char *ask, int length);

#endif
