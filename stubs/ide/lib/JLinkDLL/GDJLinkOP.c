/*
 * Stand-in for the native J-Link library of the IDE (GDJLinkOP), with the functions that
 * JLinkOperation.downloadBin calls. It drives the simulated board of the probe tool stand-ins:
 * flash of FLASH_SIZE bytes at FLASH_BASE, kept in board/flash.bin of the install folder, and
 * board/settings, where "attached=0" means that no board answers. The Maven build compiles it
 * to GDJLinkOP.so beside this file.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <libgen.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define FLASH_BASE 0x08000000LL
#define FLASH_SIZE 0x40000LL

static int initialized;
static int connected;

/* A file of the board folder: board/ of the install folder, two levels above this library */
static const char *boardPath(const char *name)
{
	static char path[4096];
	char lib[4096];
	Dl_info info;

	dladdr((void *)boardPath, &info);
	snprintf(lib, sizeof lib, "%s", info.dli_fname);
	snprintf(path, sizeof path, "%s/../../board/%s", dirname(lib), name);
	return path;
}

int GDJLinkOP_Init(void)
{
	initialized = 1;
	return 1;
}

int GDJLinkOP_UnInit(void)
{
	int was = initialized;

	initialized = connected = 0;
	return was;
}

int GDJLinkOP_SetInterface(int interfaceType)
{
	return initialized && (interfaceType == 0 || interfaceType == 1);
}

int GDJLinkOP_SetSpeed(int speed)
{
	return initialized && speed > 0;
}

int GDJLinkOP_Connect(const char *mcuPartNo)
{
	char line[256];
	FILE *settings = fopen(boardPath("settings"), "r");

	connected = initialized;
	if (settings) {
		while (fgets(line, sizeof line, settings))
			if (strncmp(line, "attached=0", 10) == 0)
				connected = 0;
		fclose(settings);
	}
	return connected;
}

int GDJLinkOP_DisConnect(void)
{
	int was = connected;

	connected = 0;
	return was;
}

int GDJLinkOP_Download(const unsigned char *pData, int64_t DownloadAddress, int64_t DataLenght)
{
	FILE *flash;
	int written;

	if (!connected || DataLenght < 0 || DownloadAddress < FLASH_BASE
			|| DownloadAddress + DataLenght > FLASH_BASE + FLASH_SIZE)
		return 0;
	flash = fopen(boardPath("flash.bin"), "r+b");
	if (!flash) {
		/* a new board: its flash is erased */
		mkdir(boardPath(""), 0755);
		flash = fopen(boardPath("flash.bin"), "w+b");
		if (!flash)
			return 0;
		for (long i = 0; i < FLASH_SIZE; i++)
			fputc(0xFF, flash);
	}
	fseek(flash, (long)(DownloadAddress - FLASH_BASE), SEEK_SET);
	written = fwrite(pData, 1, (size_t)DataLenght, flash) == (size_t)DataLenght;
	return fclose(flash) == 0 && written;
}

int GDJLinkOP_ResetCPU(void)
{
	return connected;
}

int GDJLinkOP_RunCPU(void)
{
	return connected;
}
