/*
 * Exposes a native GD-Link probe library to Java through JNA, binding each method by its exact
 * name to the matching export of the library held in INSTANCE. The calls cover probe setup, target
 * connection, flash erase, download and read, option bytes and CPU control, and most of them
 * report success as a Boolean.
 */
package com.cyralix.adapter.gdlink;

import com.cyralix.venustool.mcuxmlinfo.McuFactory;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface GDLink extends Library {

	// native GD-Link library, loaded from the platform specific DLL/SO path
	GDLink INSTANCE = Native.loadLibrary(McuFactory.getDLLAndSOPath(), GDLink.class);

	public Boolean GDLink_Init();

	public Boolean GDLink_UnInit();

	public Boolean GDLink_SetInterface(int interfaceType);

	public Boolean GDLink_SetSpeed(int speed);

	public Boolean GDLink_Connect();

	public Boolean GDLink_DisConnect();

	public Boolean GDLink_Erasechip();

	public Boolean GDLink_RecognizeTarget();

	public Boolean GDLink_Erasesector(long address);

	public Boolean GDLink_Download(byte[] pData, long DownloadAddress, long DataLenght, Boolean VerifyFlag);

	/**
	 * The one-element long array lets the native side write a length back, since JNA passes arrays
	 * as pointers.
	 */
	public Boolean GDLink_Read(byte[] pData, long readAddress, long[] datalength);

	public Boolean GDLink_ConfigReadProtect(int flag);

	public Boolean GDLink_GetOPTBytes(byte[] OPTBytes, long OPTByteNum);

	public Boolean GDLink_ResetCPU();

	public Boolean GDLink_RunCPU();

	public Boolean GDLink_HaltCPU();

	public Boolean GDLink_SetPC(long addr);

	public Boolean GDLink_SetMSP(long addr);

	public Boolean GDLink_GetRegister(char[] ccRegisterName, int[] RegisterValue);

	public String GDLink_GetCurrentOperation();

	public String GDLink_GetLastOperationState();

	public String GDLink_GetMCUPartNo();

	public int GDLink_GetRealTimeProportion();
	
	public int GDLink_GetFlashSize();
	
	public int GDLink_GetSRAMSize();
	
    public String GDLink_GetMCUID();
    
    /**
     * This takes a raw Pointer rather than a String, so the caller must first place the
     * part-number text in native memory.
     */
    public Boolean GDLink_CheckByPartNo(Pointer pMcuPartNo);
    
    public Boolean GDLink_ConnectByPartNo(Pointer pMcuPartNo);
    
    public void GDLink_ResetBeforeConnect(Boolean bResetBeforeConnect);
	
}
