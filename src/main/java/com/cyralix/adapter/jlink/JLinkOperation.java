/*
 * Runs the J-Link probe for chip erase, ID reads and downloads by writing a J-Link Commander
 * script file, starting the J-Link executable on it and then deleting the file. Most operations
 * first call readMcuID as a connection check and stop with false if no ID line appears. They then
 * pass their script to jlinkCliScriptExecute, which counts only exit code 0 within 10 seconds as
 * success. The byte-array downloadBin instead drives the native JLink.INSTANCE calls directly. All
 * script runs write and delete the same path from AdapterUtils, so they must not overlap.
 */
package com.cyralix.adapter.jlink;

import com.cyralix.adapter.AdapterContext;
import com.cyralix.adapter.AdapterInterface;
import com.cyralix.adapter.AdapterUtils;
import com.cyralix.adapter.TargetAdapter;
import com.cyralix.adapter.gdlink.GDLinkOperation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;

public class JLinkOperation extends AdapterInterface{
    /**
     * Reassigned from AdapterUtils at the start of readMcuID and jlinkCliScriptExecute before each
     * use.
     */
    private String JLINK_PATH = "";
    /**
     * Rewritten by every method that touches the script file, so each one reads the current path
     * from AdapterUtils.
     */
    private String SCRIPT_PATH = ""; 
    private AdapterContext context;

	public JLinkOperation(AdapterContext context){
		this.context = context;
	}
    
	@Override
	public Boolean eraseChip() {
		// The ID read here only proves the probe can reach the target; its ten characters are
		// discarded.
		char[] McuID = new char[10];
		if( readMcuID(McuID) == false){
			return false;
		}
		List<String> scriptStrList = new ArrayList<>();
        scriptStrList.add("device " + AdapterUtils.getJlinkMCUPart(context.getMcuPartNo()));

		// JTAG also gets a JTAGConf line; an interface type other than JTAG or SWD adds no
		// interface command at all.
		if(this.context.getInterfaceType() == TargetAdapter.TIFType.JTAG){
			scriptStrList.add("if JTAG");
			scriptStrList.add("JTAGConf -1,-1");
		}else if (this.context.getInterfaceType() == TargetAdapter.TIFType.SWD) {
            scriptStrList.add("if SWD");
        }
        // Speed is in kHz; the trailing q ends the session so the process exits within the
        // 10-second wait, otherwise the run counts as failed.
        scriptStrList.add("speed 4000");
        scriptStrList.add("erase");
        scriptStrList.add("r");
        scriptStrList.add("g");
        scriptStrList.add("q");

		String str = "";

		// Each command goes on its own line, joined with the platform line separator.
		for(String strLine:scriptStrList){
			str = str + strLine + System.getProperty("line.separator");
		}

		return jlinkCliScriptExecute(str);
	}

	/**
	 * The steps are joined with &&, so the first step that reports false skips every later one and
	 * makes flag false.
	 */
	public Boolean downloadBin(byte[] pData, long DownloadAddress, long DataLenght) {
		JLink jlink = JLink.INSTANCE;
		if (!jlink.GDJLinkOP_Init())
			return false;
		// Interface 0 is JTAG and 1 is SWD. Disconnect and UnInit run whatever the steps before
		// them answered.
		Boolean flag = jlink.GDJLinkOP_SetInterface(context.getInterfaceType() == TargetAdapter.TIFType.JTAG ? 0 : 1)
				&& jlink.GDJLinkOP_SetSpeed(4000)
				&& jlink.GDJLinkOP_Connect(AdapterUtils.getJlinkMCUPart(context.getMcuPartNo()))
				&& jlink.GDJLinkOP_Download(pData, DownloadAddress, DataLenght)
				&& jlink.GDJLinkOP_ResetCPU()
				&& jlink.GDJLinkOP_RunCPU();
		// The disconnect call comes before && flag so that short-circuiting never skips it; the
		// same order keeps UnInit running below.
		flag = jlink.GDJLinkOP_DisConnect() && flag;
		return jlink.GDJLinkOP_UnInit() && flag;
	}

	@Override
	public Boolean readMcuID(char[] retVal) {
        // Stays false unless a matching probe output line is seen, and is the method's only
        // result.
        Boolean readIDFlag = false;

		List<String> scriptStrList = new ArrayList<>();
		String McuNo = context.getMcuPartNo();
		// For these three part families the session connects as a generic Cortex-M7 first, then
		// switches to the specific device name after connect.
		if(McuNo.contains("GD32H737") || McuNo.contains("GD32H757") || McuNo.contains("GD32H759")){
			scriptStrList.add("device " + "Cortex-M7");
			if(this.context.getInterfaceType() == TargetAdapter.TIFType.JTAG){
				scriptStrList.add("if JTAG");
				scriptStrList.add("JTAGConf -1,-1");
			}else if (this.context.getInterfaceType() == TargetAdapter.TIFType.SWD) {
				scriptStrList.add("if SWD");
			}
			scriptStrList.add("speed 4000");
			scriptStrList.add("connect");
			scriptStrList.add("device " + AdapterUtils.getJlinkMCUPart(context.getMcuPartNo()));
		}else{
			scriptStrList.add("device " + AdapterUtils.getJlinkMCUPart(context.getMcuPartNo()));
			if(this.context.getInterfaceType() == TargetAdapter.TIFType.JTAG){
				scriptStrList.add("if JTAG");
				scriptStrList.add("JTAGConf -1,-1");
			}else if (this.context.getInterfaceType() == TargetAdapter.TIFType.SWD) {
				scriptStrList.add("if SWD");
			}
			scriptStrList.add("speed 4000");
		}
        // Both branches end with reset and quit, so J-Link exits on its own before the 5-second
        // wait expires.
        scriptStrList.add("r");
        scriptStrList.add("q");

        String scriptContent = "";
		for(String strLine:scriptStrList){
			scriptContent = scriptContent + strLine + System.getProperty("line.separator");
		}

		context.getServerPath();
		JLINK_PATH = AdapterUtils.getJlinkExePath();
        SCRIPT_PATH = AdapterUtils.getJlinkScriptPath();

		// The script must exist on disk before the process starts, because J-Link reads it through
		// -CommandFile.
		createJlinkScript(scriptContent);
		List<String> commands = new ArrayList<>();
		commands.add(JLINK_PATH);
		String jlinkConfigFile = AdapterUtils.getJlinkConfigFilePath();
        Path jlinkConfigPath = Paths.get(jlinkConfigFile);	
        if(Files.exists(jlinkConfigPath)){
            FileInputStream fin = null;
			try {
				fin = new FileInputStream(jlinkConfigFile);
				InputStreamReader reader= new InputStreamReader(fin);
				BufferedReader buffReader= new BufferedReader(reader);
	
				String strTmp="";
				try {
					// Each config line becomes one separate argument, so a line that contains
					// spaces reaches J-Link as a single argument.
					while((strTmp=buffReader.readLine())!=null)
					{
						commands.add(strTmp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				buffReader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }else{
            // Without a config file the default arguments are -NoGui 1.
            commands.add("-NoGui");
            commands.add("1");
        }
        commands.add("-CommandFile");
        commands.add(SCRIPT_PATH);

        ProcessBuilder processBuilder = new ProcessBuilder(commands);

        try {
			Process process = processBuilder.start();
			// A run still going after 5 seconds is destroyed and leaves readIDFlag false.
			boolean finished = process.waitFor(5000, TimeUnit.MILLISECONDS);
            
			if(finished){
				// 读取标准输出
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
                int len= 0;

				while((line = reader.readLine())!=null){
					System.out.println(line);
						if(context.getInterfaceType() == TargetAdapter.TIFType.JTAG){
							// A chain-detection line writes "Unknown" into retVal (7 of its
							// characters) and arms the Id match below, which is checked only once
							// readIDFlag is true.
							if(line.contains("JTAG chain detection found")){
								readIDFlag = true;
								char[] charArray = "Unknown".toCharArray();

								len = charArray.length < retVal.length ? charArray.length : retVal.length;

								for (int i = 0; i < len; i++) {
									retVal[i] = charArray[i];
								}
							}else if(line.contains("Id: 0x") && (readIDFlag)){
								// The check idIndex > 0 also rejects a line that starts with "Id:
								// 0x". For "#0 Id: 0x12345678, IRLen: 04" the substring from
								// idIndex + 4 up to the comma is "0x12345678", which fills a
								// ten-char buffer exactly.
								int idIndex = line.indexOf("Id: 0x");
                                if (idIndex > 0) {
                                    // Find the end of the ID (up to the comma or end of line)
                                    int endIndex = line.indexOf(",", idIndex);
                                    if (endIndex == -1) {
                                        endIndex = line.length();
                                    }

                                    // Extract the ID substring, keeping its "0x" prefix
                                    String idStr = line.substring(idIndex + 4, endIndex).trim();

                                    // Convert to char array
                                    char[] idCharArray = idStr.toCharArray ();

                                    // Copy no more than retVal can hold
                                    len = Math.min(idCharArray.length, retVal.length);

                                    // Copy the extracted ID into retVal
                                    for (int i = 0; i < len; i++) {
                                        retVal[i] = idCharArray[i];
                                    }

                                    // Mark the ID as read
                                    readIDFlag = true;
                                }
								// The loop stops at the first Id line whether or not the ID was
								// copied.
								break;
							}
						}else if(context.getInterfaceType() == TargetAdapter.TIFType.SWD){
							// For "Found SW-DP with ID 0x12345678" the phrase and every space are
							// removed, leaving "0x12345678". Characters past what fits in retVal
							// are dropped, and characters past the copied length keep their old
							// values.
							if(line.contains("Found SW-DP with ID")){
								line = line.replace("Found SW-DP with ID", "");
								line = line.replace(" ", "");
								len = Math.min(line.length(), retVal.length);
								for(int i=0; i<len; i++){
									retVal[i] = line.charAt(i);
								}
								readIDFlag = true;
								break;
							}else if (line.contains("DPIDR:")){
								line = line.replace("DPIDR:", "");
								line = line.replace(" ", "");
								len = Math.min(line.length(), retVal.length);
								for(int i=0; i<len; i++){
									retVal[i] = line.charAt(i);
								}
								readIDFlag = true;
								break;
							}
						}
					
				}

				reader.close();
				// The exit code is only printed; success here depends on the ID line alone.
				int exitCode = process.exitValue();
				System.out.println("Exited with code: " + exitCode);
			}else{
				System.out.println("Process did not finish within the timeout.");
				process.destroy();
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}

		// Runs after the process finished or timed out, or after a caught start or wait error.
		deleteJlinkScript();
		
		return readIDFlag;
	}

	@Override
	public Boolean downloadBin(String TargetFileName, long DownloadAddress) {
		char[] McuID = new char[10];
		if( readMcuID(McuID) == false){
			return false;
		}

		List<String> scriptStrList = new ArrayList<>();
        scriptStrList.add("device " + AdapterUtils.getJlinkMCUPart(context.getMcuPartNo()));

		if(this.context.getInterfaceType() == TargetAdapter.TIFType.JTAG){
			scriptStrList.add("if JTAG");
			scriptStrList.add("JTAGConf -1,-1");
		}else if (this.context.getInterfaceType() == TargetAdapter.TIFType.SWD) {
            scriptStrList.add("if SWD");
        }
        scriptStrList.add("speed 4000");
        // The address is written in lowercase hex without a 0x prefix; for example, 134217728
        // becomes "8000000".
        scriptStrList.add("loadfile \"" + TargetFileName + "\" " + Long.toHexString(DownloadAddress));
        scriptStrList.add("r");
        scriptStrList.add("g");
        scriptStrList.add("q");

		String str = "";

		for(String strLine:scriptStrList){
			str = str + strLine + System.getProperty("line.separator");
		}

		return jlinkCliScriptExecute(str);
	}

	/**
	 * Returns false before writing any script when the J-Link executable is missing, so no script
	 * file is left behind.
	 */
	public Boolean jlinkCliScriptExecute(String scriptContent) {
		Boolean flag = false;

		context.getServerPath();
		JLINK_PATH = AdapterUtils.getJlinkExePath();
		Path jlinkPath = Paths.get(JLINK_PATH);
		if (!Files.exists(jlinkPath)) {
            System.out.println("The file does not exist："+ jlinkPath);
			return false;
        }
        SCRIPT_PATH = AdapterUtils.getJlinkScriptPath();

		createJlinkScript(scriptContent);
		String jlinkConfigFile = AdapterUtils.getJlinkConfigFilePath();
        Path jlinkConfigPath = Paths.get(jlinkConfigFile);
        
        List<String> commands = new ArrayList<>();
        commands.add(JLINK_PATH);
        if(Files.exists(jlinkConfigPath)){
            FileInputStream fin = null;
			try {
				fin = new FileInputStream(jlinkConfigFile);
				InputStreamReader reader= new InputStreamReader(fin);
				BufferedReader buffReader= new BufferedReader(reader);
	
				String strTmp="";
				try {
					while((strTmp=buffReader.readLine())!=null)
					{
						commands.add(strTmp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				buffReader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }else{
            commands.add("-NoGui");
            commands.add("1");
        }
        commands.add("-CommandFile");
        commands.add(SCRIPT_PATH);

        ProcessBuilder processBuilder = new ProcessBuilder(commands);

        try {
			// Error output is merged into standard output and both are discarded, so the exit code
			// is the only result and the output pipe cannot fill up.
			Process process = processBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Success means that J-Link exited with code 0 within 10 seconds.
			boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            
			if(finished){
				int exitCode = process.exitValue();
				System.out.println("Exited with code: " + exitCode);
				flag = exitCode == 0;
			}else{
				System.out.println("Process did not finish within the timeout.");
				process.destroy();
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}

		deleteJlinkScript();
		
		return flag;
	}

    /**
     * Returns true only if the path exists and its last name segment exactly matches the
     * OS-specific server name; for example, ".../JLinkGDBServerCLExe" on Linux. The match is
     * case-sensitive.
     */
    public static Boolean checkJlinkGDBServerFile(String path){
        File file = new File(path);

        // Check if the file exists
        if (file.exists()) {
            // Get the OS name
            String os = System.getProperty("os.name").toLowerCase();

            // Determine the correct file name based on the OS
            String gdbName = os.contains("win") ? "JLinkGDBServerCL.exe" : "JLinkGDBServerCLExe";

            if (file.getName().equals(gdbName)) {
                // Check if the file name matches
                return true;
            } else {
                return false;
            }
        } 
        else {
            return false;
        }
    }

    @Override
    public Boolean setProjectAndUpdateOption(IProject project){
        // Project option updates are delegated to GDLinkOperation with the same context.
        return new GDLinkOperation(context).setProjectAndUpdateOption(project);
    }

    @Override
    public Boolean downloadHex(String TargetHexFileName) {

		char[] McuID = new char[10];
		if( readMcuID(McuID) == false){
			return false;
		}

		List<String> scriptStrList = new ArrayList<>();
		scriptStrList.add("device " + AdapterUtils.getJlinkMCUPart(context.getMcuPartNo()));

		if(this.context.getInterfaceType() == TargetAdapter.TIFType.JTAG){
			scriptStrList.add("if JTAG");
			scriptStrList.add("JTAGConf -1,-1");
		}else if (this.context.getInterfaceType() == TargetAdapter.TIFType.SWD) {
            scriptStrList.add("if SWD");
        }
		scriptStrList.add("speed 4000");
		// Unlike the bin download, this loadfile line carries no address argument.
		scriptStrList.add("loadfile \"" + TargetHexFileName + "\" ");
		scriptStrList.add("r");
		scriptStrList.add("g");
		scriptStrList.add("q");

		String str = "";

		for(String strLine:scriptStrList){
			str = str + strLine + System.getProperty("line.separator");
		}

		return jlinkCliScriptExecute(str);
	}

    /**
     * FileWriter truncates any existing script; on an IOException the message is printed and false
     * is returned.
     */
    private Boolean createJlinkScript(String scriptContent){
    	SCRIPT_PATH = AdapterUtils.getJlinkScriptPath();
		File file = new File(SCRIPT_PATH);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // Write the script content to the file
            writer.write(scriptContent);
			return true;
        } catch (IOException e) {
            // Handle File I/O Exceptions
            System.out.println("发生错误:" + e.getMessage());
        }
		return false;
    }

    /**
     * Returns true only when the file existed and was deleted; the return value is ignored at
     * every call site.
     */
    private Boolean deleteJlinkScript(){
    	SCRIPT_PATH = AdapterUtils.getJlinkScriptPath();
		File file = new File(SCRIPT_PATH);
		if (file.exists()) {
            if (file.delete()) {
                System.out.println("文件已成功删除。");
				return true;
            } else {
                System.out.println("无法删除文件");
            }
        } else {
            System.out.println("文件不存在。");
        }
		return false;
    }
}
