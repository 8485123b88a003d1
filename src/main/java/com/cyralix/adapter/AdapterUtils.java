/*
 * Gathers the target facts that flashing and debugging need for a project. The active build
 * configuration's toolchain is classified as ARM or RISC-V, and queries for part number, toolchain
 * path, code position and linker script go to the matching TargetBuildInfo class. It also finds
 * the launch configuration for the project, derives the program image path from it, and scans
 * linker scripts for the flash origin. Tool paths for J-Link, GD-Link and OpenOCD are built under
 * the tool folders that McuFactory reports. The static server path set through setServerPath lets
 * J-Link helper executables come from a user-chosen server folder instead of the bundled one.
 */
package com.cyralix.adapter;

import com.cyralix.adapter.TargetAdapter.MbsType;
import com.cyralix.logging.ide.LogManager;
import com.cyralix.mbs.arm.TargetBuildInfo;
import com.cyralix.utils.ProjectUtils;
import com.cyralix.venustool.GlobalSelectInfo;
import com.cyralix.venustool.adapter.JLinkInfoUtils;
import com.cyralix.venustool.baseinfo.MCUSeletorInfo;
import com.cyralix.venustool.mcuxmlinfo.McuFactory;
import com.cyralix.venustool.xmlparse.CPNChangeXmlParse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.launchbar.core.ILaunchBarManager;
import org.eclipse.launchbar.core.ILaunchDescriptor;
import org.eclipse.launchbar.core.target.ILaunchTarget;

public class AdapterUtils {
	
	/**
	 * Null until setServerPath is called, and read by getJLinkExeNameByName. This field is
	 * separate from TargetAdapter's field of the same name, and only this one affects J-Link
	 * executable lookup here.
	 */
	private static String GlobalServerPath = null;
	
	public static void setServerPath(String serverPath)
	{
		GlobalServerPath = serverPath;
	}
	
	public static String getServerPath()
	{
		return GlobalServerPath;
	}
	
	/**
	 * Any toolchain id containing "arm" maps to ARM, and every other id maps to RISC-V. The result
	 * is null only when the project has no active configuration, and each delegating method below
	 * then returns its "no answer" value.
	 */
	public static MbsType getToolChainType(IProject project)
    {    	 	
    	IConfiguration cfg = ProjectUtils.getActiveConfigurationsForProject(project);
    	if(cfg != null)
    	{
    		IToolChain toolchain = cfg.getToolChain();
    		String idVal = toolchain.getId();
    		if(idVal.contains("arm"))
    		{
    			return MbsType.ARM;
    		}
    		else
    		{
    			return MbsType.RISCV;
    		}
    	}
    	
    	return null;
    	
    }
	
	/**
	 * FileType replaces ".elf" in the launch's program name, so ".hex" turns "Debug/app.elf" into
	 * "<project location>/Debug/app.hex". Null is returned when there is no launch configuration,
	 * the program name is blank, the attribute cannot be read, or the resulting file does not
	 * exist.
	 */
	public static String getDownloadFilePath(IProject project,String FileType){		
		final String DownloadFile = "org.eclipse.cdt.launch.PROGRAM_NAME";
		String TargetFileName = null;
		ILaunchConfiguration launchConfig = getTargetLanuchConfiguration(project);
		if(launchConfig == null){
			return null;
		}
		try {
			String progName = launchConfig.getAttribute(DownloadFile, "");
			progName = progName.trim();
			if(progName.length() > 0){
				if(progName.contains(":") || new File(progName).isAbsolute()){//绝对路径
					progName = progName.replace(".elf", FileType);
					TargetFileName = progName;
				}
				else{//相对路径
					String LocationVal = project.getLocation().toOSString();
					// The project location is normalised to platform separators before the
					// relative program name is joined onto it.
					LocationVal = LocationVal.replace("/", File.separator);
					progName = progName.replace(".elf", FileType);
					TargetFileName = LocationVal + File.separator + progName;
				}
				// Because of this existence check, callers only ever receive a path to a file that
				// is already on disk.
				File f=new File(TargetFileName);
				if(!f.exists()) {
					TargetFileName = null;
				}
			}
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest",e);
		}
		return TargetFileName;
	}

	public static String getToolChainPath(IProject project) {
		MbsType mbsSel = getToolChainType(project);
    	if(mbsSel != null)
    	{
    		if(mbsSel == MbsType.ARM)
    		{
    			TargetBuildInfo armInfo = new TargetBuildInfo();
    			return armInfo.getToolChainPath(project);
    		}
    		else
    		{
    			com.cyralix.mbs.riscv.TargetBuildInfo riscvInfo = new com.cyralix.mbs.riscv.TargetBuildInfo();
    			return riscvInfo.getToolChainPath(project);
    		}
    	}
    	
    	return null;
	}

	public static String getToolChainPrefix(IProject project) {
		MbsType mbsSel = getToolChainType(project);
    	if(mbsSel != null)
    	{
    		if(mbsSel == MbsType.ARM)
    		{
    			TargetBuildInfo armInfo = new TargetBuildInfo();
    			return armInfo.getToolChainPrefix(project);
    		}
    		else
    		{
    			com.cyralix.mbs.riscv.TargetBuildInfo riscvInfo = new com.cyralix.mbs.riscv.TargetBuildInfo();
    			return riscvInfo.getToolChainPrefix(project);
    		}
    	}
    	
    	return null;
	}
	
	public static String getTargetMcuPartNo(IProject project) {
		MbsType mbsSel = getToolChainType(project);
    	if(mbsSel != null)
    	{
    		if(mbsSel == MbsType.ARM)
    		{
    			TargetBuildInfo armInfo = new TargetBuildInfo();
    			return armInfo.getTargetMcuPartNo(project);
    		}
    		else
    		{
    			com.cyralix.mbs.riscv.TargetBuildInfo riscvInfo = new com.cyralix.mbs.riscv.TargetBuildInfo();
    			return riscvInfo.getTargetMcuPartNo(project);
    		}
    	}
    	
    	return null;
	}

    /**
     * Only ARM projects report a core type; RISC-V projects and projects with no configuration get
     * null.
     */
    public static String getTargetMcuCoreType(IProject project)	    
	{
	    	MbsType mbsSel = getToolChainType(project);
	    	if(mbsSel != null)
	    	{
	    		if(mbsSel == MbsType.ARM)
	    		{
	    			TargetBuildInfo armInfo = new TargetBuildInfo();
	    			return armInfo.getTargetMcuCoreType(project);
	    		}
	    		else
	    		{
	    			return null;
	    		}
	    	}
	    	
	    	return null; 
	}
    
    /**
     * Returns 0 when the project has no active configuration.
     */
    public static long getCodePositon(IProject project) {
		MbsType mbsSel = getToolChainType(project);
    	if(mbsSel != null)
    	{
    		if(mbsSel == MbsType.ARM)
    		{
    			TargetBuildInfo armInfo = new TargetBuildInfo();
    			return armInfo.getCodePositon(project);
    		}
    		else
    		{
    			com.cyralix.mbs.riscv.TargetBuildInfo riscvInfo = new com.cyralix.mbs.riscv.TargetBuildInfo();
    			return riscvInfo.getCodePositon(project);
    		}
    	}
    	
    	return 0;
	}
    
    /**
     * Returns null when the project has no active configuration.
     */
    public static String getLdFileName(IProject project) {
		String LdFileName = null;
		MbsType mbsSel = getToolChainType(project);
    	if(mbsSel != null)
    	{
    		if(mbsSel == MbsType.ARM)
    		{
    			TargetBuildInfo armInfo = new TargetBuildInfo();
    			return armInfo.getLdFileName(project);
    		}
    		else
    		{
    			com.cyralix.mbs.riscv.TargetBuildInfo riscvInfo = new com.cyralix.mbs.riscv.TargetBuildInfo();
    			LdFileName = riscvInfo.getLdFileName(project);
    		}
    	}
    	
    	return LdFileName;
	}    
    
    /**
     * Recursive depth-first walk that matches on a substring of the absolute path. A directory
     * whose path contains LdFileName is therefore added too, and so is everything beneath it.
     * Matches are appended to the caller's list, which is also the return value. A directory that
     * listFiles cannot read contributes nothing.
     */
    public static List<String> getLdFilePath(File dir,String LdFileName,List<String> ldFileLstList) {
		File[] fsFiles = dir.listFiles();  
		if(fsFiles != null){
			for (int i = 0; i < fsFiles.length; i++) {  
		         if (fsFiles[i].getAbsolutePath().contains(LdFileName)) { 
		        	 ldFileLstList.add(fsFiles[i].getAbsolutePath());
		         }  
		         if (fsFiles[i].isDirectory()) {  
		        	 getLdFilePath(fsFiles[i],LdFileName,ldFileLstList);  
		         }
			}
		}
		return ldFileLstList;
	}
    /**
     * Uses the first line that contains both FLASH and ORIGIN, ignoring case, and strips its
     * spaces. It returns the text from the first "0X" up to the first comma. For example, "FLASH
     * (rx) : ORIGIN = 0x08000000, LENGTH = 256K" yields "0x08000000". Scanning stops at that line
     * even when no address is found on it. Returns null on a missing file or a read error.
     */
    public static String getFlashAddress(String LdFilePath)
    {
	   	String flashAddress = null;
	   	String tempLineStr = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(LdFilePath))) {
			while((tempLineStr = reader.readLine()) != null)  
	        {
				String upperStr = tempLineStr.toUpperCase();
				if(upperStr.contains("FLASH") && upperStr.contains("ORIGIN"))
				{
					upperStr = upperStr.replace(" ", "");
					int beginIndex = upperStr.indexOf("0X");
					int endIndex = upperStr.indexOf(",");
					if(beginIndex > -1 && endIndex > -1)
					{
						flashAddress = upperStr.substring(beginIndex, endIndex);
						// Upper-casing turned the prefix into "0X", so it is lowered back here;
						// the hex digits themselves stay upper case.
						flashAddress = flashAddress.replace("0X", "0x");
					}
					break;
				}
	        }
			return flashAddress;
		} catch (IOException e) {
			LogManager.getInstance().logThrowable("GDLogTest",e);
		} catch (Exception e) {
			LogManager.getInstance().logThrowable("GDLogTest",e);
		}
		
		return flashAddress;
    }
    
    /**
     * Uses the launch bar's active configuration when its project attribute matches the project
     * name, ignoring case. Otherwise it checks each launch descriptor's configuration for that
     * descriptor's first target and returns the first match. Null is returned when nothing matches
     * or a CoreException occurs.
     */
    public static ILaunchConfiguration getTargetLanuchConfiguration(IProject project){
		ILaunchBarManager manager =Activator.getService(ILaunchBarManager.class);
		ILaunchConfiguration launchConfig = null;
		try {
			launchConfig = manager.getActiveLaunchConfiguration();
			if(launchConfig == null){
				return null;
			}
			String projectName = launchConfig.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR","");
			if(!projectName.equalsIgnoreCase(project.getName())){
				launchConfig = null;
				ILaunchDescriptor[] descs = manager.getLaunchDescriptors();
				ILaunchConfiguration tmp = null;
				for(int i = 0;i < descs.length;i++){
					ILaunchTarget[] targets = manager.getLaunchTargets(descs[i]);
					if(targets.length == 0)
						continue;
					tmp = manager.getLaunchConfiguration(descs[i], targets[0]);
					if(tmp == null)
						continue;
					String tmpName = tmp.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR","");
					if(tmpName.equalsIgnoreCase(project.getName())){
						launchConfig = tmp;
						break;
					}
				}
			}
			return launchConfig;
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest",e);
			return null;
		} 
    }

	/**
	 * Reads the whole file into memory in 1 MiB chunks, into an output buffer sized to the file
	 * length. Returns null for a missing or unreadable file. A zero-length file also returns null,
	 * because its IOException is thrown and caught here.
	 */
	public static byte[] File2ByteArray(File tFile)
	{
		 byte buffer[] = null;
		 try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(tFile))) {  
		        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) tFile.length());  
		        
		        if((int) tFile.length() == 0){
		        	throw new IOException("文件为空！");
		        }
		        byte[] b = new byte[1024*1024];
		        int n;  
		        while ((n = fis.read(b)) != -1) {  
		            bos.write(b, 0, n);  
		        }  
		        bos.close();  
		        buffer = bos.toByteArray();  
		    } catch (FileNotFoundException e) {  
		        LogManager.getInstance().logThrowable("GDLogTest",e);  
		    }catch (IOException e) {  
		        LogManager.getInstance().logThrowable("GDLogTest",e);  
		    }  
		 return buffer; 
	}
	
	// Reads 4 bytes starting at StartPos as a little-endian unsigned value
	public static long ByteArray2Long(byte[] inData,long inDataLen,int StartPos)
	{
		long retVal = 0;
		long tempVal = 0;
		// A window of four bytes running past inDataLen yields 0 instead of reading out of range.
		// For example, bytes 78 56 34 12 at StartPos give 0x12345678.
		if(StartPos + 4 > (int)inDataLen)
		{
			return 0;
		}
		for(int i = StartPos;i < StartPos + 4;i++)
		{
			// Masking with 0xff stops sign extension, so a byte of 0x80 contributes 128 rather
			// than -128.
			tempVal = inData[i] & 0xff;
			tempVal = tempVal << (8 * (i - StartPos));				
			retVal |= tempVal;
		}
		
		return retVal;
	}
	
	/**
	 * Returns 0 when ProjectUtils.getGDCList finds entries for the project, and 1 otherwise. The
	 * value is passed to McuFactory as the project type.
	 */
	public static int getProjectTypeByIProject(IProject project)
	{
		int ProjectType = 1;
		List<String> gdcList = ProjectUtils.getGDCList(project);
		if(gdcList.size() == 0)
		{
			ProjectType = 1;
		}
		else
		{
			ProjectType = 0;
		}
		return ProjectType;
	}
	
	/**
	 * The part number is mapped through CPNChangeXmlParse.getNewCPN before lookup. Returns null
	 * when that mapping gives null or an empty string.
	 */
	public static MCUSeletorInfo initMCUSeletorInfoByIProject(IProject project)
	{
		String McuNo = getTargetMcuPartNo(project);
		McuNo = CPNChangeXmlParse.getNewCPN(McuNo, false);
		if(McuNo == null || McuNo.isEmpty())
			return null;
		int ProjectType = getProjectTypeByIProject(project);
		return McuFactory.getSeletorInfoByPartNo(ProjectType, McuNo);
	}
	
	/**
	 * Starts from the global selector info and rebuilds it from the project when it has no MCU
	 * object. Returns "" when there is no global selection, no MCU is found for the project, or the
	 * file list is null or empty.
	 */
	public static String getFirstFileByType(IProject project,String FileType,boolean DoInitMCUSeletorInfo)
	{
		String FirstFile = "";
		MCUSeletorInfo info = GlobalSelectInfo.getInstance().getMcuSeletorInfo();
		if(info != null)
		{
			if(info.getMcuObj() == null)
				info = initMCUSeletorInfoByIProject(project);
			if(info == null)
				return FirstFile;
			
			ArrayList<String> Files = McuFactory.getFileParaList(FileType, info.getMcuObj());
			if(Files != null)
			{
				if(Files.size() > 0)
					FirstFile = Files.get(0);
			}
		}
		return FirstFile;
	}
	
	/**
	 * Uses the same lookup as getFirstFileByType but returns the whole list. Returns null when
	 * there is no global selection or no MCU is found for the project.
	 */
	public static ArrayList<String> getFilesByType(IProject project,String FileType,boolean DoInitMCUSeletorInfo)
	{
		MCUSeletorInfo info = GlobalSelectInfo.getInstance().getMcuSeletorInfo();
		if(info != null)
		{
			if(info.getMcuObj() == null)
				info = initMCUSeletorInfoByIProject(project);
			if(info == null)
				return null;
			
			ArrayList<String> Files = McuFactory.getFileParaList(FileType, info.getMcuObj());
			return Files;
		}
		return null;
	}
	
	/**
	 * Always points into the bundled J-Link folder and ignores the server path set through
	 * setServerPath.
	 */
	public static String getJlinkServerCLPath()
	{
		String gdbName = "JLinkGDBServerCL.exe";
		if(System.getProperty("os.name").toLowerCase().contains("win")){
			gdbName = "JLinkGDBServerCL.exe";
		}
		else{
			gdbName = "JLinkGDBServer";
		}
		return getJLinkDirPath() + gdbName;
	}
	
	public static String getJlinkExePath()
	{
		String exeName = "JLink.exe";
		if(System.getProperty("os.name").toLowerCase().contains("win")){
			exeName = "JLink.exe";
		}
		else{
			exeName = "JLinkExe";
		}
		return getJLinkExeNameByName(exeName);
	}
	
	/**
	 * Replacing the executable name puts the script beside whichever JLink executable
	 * getJlinkExePath chose.
	 */
	public static String getJlinkScriptPath()
	{
		String jlinkPath = getJlinkExePath();
		String exeName = "JLink.exe";
		if(System.getProperty("os.name").toLowerCase().contains("win")){
			exeName = "JLink.exe";
		}
		else{
			exeName = "JLinkExe";
		}
		return jlinkPath.replace(exeName, "jlinkscrippt.jlink");
	}
	
	public static String getJLinkRTTExePath()
	{
		String exeName = "JLinkRTTClient.exe";
		if(System.getProperty("os.name").toLowerCase().contains("win")){
			exeName = "JLinkRTTClient.exe";
		}
		else{
			exeName = "JLinkRTTClientExe";
		}
		return getJLinkExeNameByName(exeName);
	}

	/**
	 * Replacing the executable name puts the config file beside whichever JLink executable
	 * getJlinkExePath chose.
	 */
	public static String getJlinkConfigFilePath()
	{
		String jlinkPath = getJlinkExePath();
		String exeName = "JLink.exe";
		if(System.getProperty("os.name").toLowerCase().contains("win")){
			exeName = "JLink.exe";
		}
		else{
			exeName = "JLinkExe";
		}
		return jlinkPath.replace(exeName, "IDEJLinkConfig.txt");
	}
	
	// Prefers the executable next to a user-selected GDB server outside the bundled J-Link folder
	private static String getJLinkExeNameByName(String exeName)
	{
		String exePath = getJLinkDirPath() + exeName;
		String serverPath = getServerPath();
		if(serverPath == null)
			return exePath; 		
		// Acts only when the server path lies outside the bundled folder. It swaps the GDB server
		// file name for exeName within that path and keeps the result only if the path held that
		// name and the file exists. Otherwise the bundled path is used.
		if(!serverPath.contains(getJLinkDirPath()))
		{
			String gdbName = "JLinkGDBServerCL.exe";
			if(System.getProperty("os.name").toLowerCase().contains("win")){
				gdbName = "JLinkGDBServerCL.exe";
			}
			else{
				gdbName = "JLinkGDBServerCLExe";
			}
			String tmpPath = serverPath.replace(gdbName, exeName);
			Path checkpath = Paths.get(tmpPath);
			if (serverPath.contains(gdbName) && Files.exists(checkpath)) {
				exePath = tmpPath;
			}
		}
    	return exePath; 
	}
	
	/**
	 * Every folder path here ends with a separator so that callers can append a file name
	 * directly. Forward slashes from the tools path are converted to the platform separator.
	 */
	private static String getJLinkDirPath()
	{
		String dirPath = McuFactory.getJLinkToolsPath() + "Tools" + File.separator + "J-Link" + File.separator;
		dirPath = dirPath.replace("/",File.separator);
		return dirPath;
	}
	
	public static String getGDLinkDirPath()
	{
		String dirPath = McuFactory.getGdLinkToolsPath() + "Tools" + File.separator + "GDLinkGDBServer" + File.separator;
		dirPath = dirPath.replace("/",File.separator);
		return dirPath;
	}
	
	public static String getOpenocdDirPath()
	{
		String dirPath = McuFactory.getToolsPath("OpenOCD") + "Tools" + File.separator + "OpenOCD" + File.separator + "bin" + File.separator;
		dirPath = dirPath.replace("/",File.separator);
		return dirPath;
	}
	
	/**
	 * A null part number gives "Unspecified"; any other value goes through JLinkInfoUtils.
	 */
	public static String getJlinkMCUPart(String McuNo)
	{
		if(McuNo == null)
			return "Unspecified";
		return JLinkInfoUtils.getJLinkPartNum(McuNo);
	}
}
