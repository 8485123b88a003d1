/* memory map of GD32F303CC */
MEMORY
{
  FLASH (rx) : ORIGIN = 0x08000000, LENGTH = 256K
  RAM (xrw)  : ORIGIN = 0x20000000, LENGTH = 48K
}

ENTRY(Reset_Handler)
