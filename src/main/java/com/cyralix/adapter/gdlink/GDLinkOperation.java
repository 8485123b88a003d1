/*
 * Runs an external GDLink command-line tool by writing a script of tool commands to a fixed file,
 * starting the tool on that file and deleting the file afterwards. readMcuID is the probe: it
 * connects, parses an ID from the tool's output and, if the output asks for a part number, repeats
 * the probe with an "sd" line added. That probe sets the NeedSDCommand field, which downloadBin,
 * downloadHex and eraseChip read after calling it. All runs share one script path, so two
 * operations must not overlap.
 */
package com.cyralix.adapter.gdlink;

import com.cyralix.adapter.AdapterContext;
import com.cyralix.adapter.AdapterInterface;
import com.cyralix.adapter.AdapterUtils;
import com.cyralix.adapter.TargetAdapter;
import com.cyralix.venustool.TargetOSInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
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
import org.eclipse.debug.core.ILaunchConfiguration;

public class GDLinkOperation extends AdapterInterface {

    private TargetAdapter adapter;
    /**
     * Set by the latest readMcuID when the tool's output asked for a part number. The download and
     * erase methods read it right after their own probe to decide whether to add the "sd" line.
     */
    private boolean NeedSDCommand = false;
    private AdapterContext context;
    /**
     * Both path fields are recomputed before each use, so they only hold the value from the last
     * computation.
     */
    private String GDLINK_PATH = "";
    private String SCRIPT_PATH ="";

    public GDLinkOperation(TargetAdapter adapter) {
    	this.adapter = adapter;
    }

    /**
     * Stores the context that every script-building method reads for the connect-under-reset flag
     * and the part number.
     */
    public GDLinkOperation(AdapterContext context) {

        this.context = context;
    }

    @Override
	public Boolean setProjectAndUpdateOption(IProject project) {
    	try {
    		AdapterUtils.getToolChainType(project);
    		
    		ILaunchConfiguration launchConfig = AdapterUtils.getTargetLanuchConfiguration(project);
    		if (launchConfig != null) {
    			
    			context.setConnectUnderReset(launchConfig.getAttribute("com.cyralix.debug.connectUnderReset", false));
    			context.setMcuPartNo(launchConfig.getAttribute("com.cyralix.debug.launch.device", ""));
    		}
    		
		} catch (Exception e) {
			return false;
		}
    	return true;
    }

    @Override
	public Boolean readMcuID(char[] retVal)  {
        Boolean readIDFlag = false;
        
        // Reset so a result from an earlier probe cannot carry into this one.
        NeedSDCommand = false;
        
        List<String> scriptStrList = new ArrayList<String>();
        if(context.isConnectUnderReset()){
        	scriptStrList.add("SetConnectUnderReset 1");
        }else {
        	scriptStrList.add("SetConnectUnderReset 0");
		}
        scriptStrList.add("connect");
        scriptStrList.add("q");
        String str = "";
        // Each command ends with the platform line separator, e.g. on Linux "SetConnectUnderReset
        // 0\nconnect\nq\n".
        for(String tmp : scriptStrList)
        	str += tmp + System.getProperty("line.separator");

        GDLINK_PATH = getGDLinkPath();
        SCRIPT_PATH = getScriptPath();
        this.createGDLinkScript(str);
        ProcessBuilder processBuilder = createProcessBuilder(GDLINK_PATH, SCRIPT_PATH);
        try {
            Process process = processBuilder.start();

            // Output is read only after the tool has exited; on timeout the process is destroyed
            // and nothing is parsed, so the result stays false.
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);

            if (finished) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null) {
                	// Label and all spaces are removed, e.g. "SWD ID: 0x12345678" gives
                	// "0x12345678", 10 chars. Copying starts at index 0 and stops when retVal is
                	// full.
                	if(line.contains("SWD ID:")) {
                		line = line.replace("SWD ID:", "");
                		line = line.replace(" ", "");

                		// Slots of retVal past len keep whatever they held before.
                		int len = Math.min(line.length(), retVal.length);
                		for(int index = 0;index < len;index++) {
                			retVal[index] = line.charAt(index);
                		}
                		readIDFlag = true;
                		break;
                	}
                	else if(line.contains("#0 ID:")) {
                		// Only the text before the first comma is kept, e.g. "#0 ID: 0xABCD, x"
                		// gives "0xABCD".
                		line = line.split(",")[0];
                		line = line.replace("#0 ID:", "");
                		line = line.replace(" ", "");
                		
                		int len = Math.min(line.length(), retVal.length);
                		for(int index = 0;index < len;index++) {
                			retVal[index] = line.charAt(index);
                		}
                		readIDFlag = true;
                		break;
                	}	
                	// Reached only for lines without either ID label, because both ID branches
                	// break out first.
                	if(line.contains("please set Part No")) {
                		NeedSDCommand = true;
                		break;
                	}
                }
                reader.close();
                int exitCode = process.exitValue();
                System.out.println("Exited with code: " + exitCode);
            } else {
                System.out.println("Process did not finish within the timeout.");
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        
        // The script is deleted after every run, including a timed-out one, before any retry
        // writes it again.
        this.deleteGDLinkScript();
         // The retry's result replaces the flag, so the probe succeeds only if the run with "sd"
         // finds an ID.
         if(NeedSDCommand) {
        	 readIDFlag = readMcuIDByPartNo(retVal);
         }

        return readIDFlag;
    }
    
    /**
     * Same run and parse as readMcuID, but the script adds "sd" with the context's part number
     * after connect. It neither checks for the part-number prompt nor touches NeedSDCommand, so it
     * never retries.
     */
    public Boolean readMcuIDByPartNo(char[] retVal)  {
        Boolean readIDFlag = false;

        List<String> scriptStrList = new ArrayList<String>();
        if(context.isConnectUnderReset()){
        	scriptStrList.add("SetConnectUnderReset 1");
        }else {
        	scriptStrList.add("SetConnectUnderReset 0");
		}

        scriptStrList.add("connect");

        // The part number comes from the context and is "" if the launch configuration lacked it.
        scriptStrList.add("sd " + context.getMcuPartNo());
        
        scriptStrList.add("q");

        String str = "";
        for(String tmp : scriptStrList)
        	str += tmp + System.getProperty("line.separator");

        GDLINK_PATH = getGDLinkPath();
        SCRIPT_PATH = getScriptPath();
        this.createGDLinkScript(str);
        ProcessBuilder processBuilder = createProcessBuilder(GDLINK_PATH, SCRIPT_PATH);
        try {
            Process process = processBuilder.start();
            
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            
            if (finished) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                
                String line;
                while ((line = reader.readLine()) != null) {
                	if(line.contains("SWD ID:")) {
                		line = line.replace("SWD ID:", "");
                		line = line.replace(" ", "");
                		
                		int len = Math.min(line.length(), retVal.length);
                		for(int index = 0;index < len;index++) {
                			retVal[index] = line.charAt(index);
                		}
                		readIDFlag = true;
                		break;
                	}
                	else if(line.contains("#0 ID:")) {
                		line = line.split(",")[0];
                		line = line.replace("#0 ID:", "");
                		line = line.replace(" ", "");
                		
                		int len = Math.min(line.length(), retVal.length);
                		for(int index = 0;index < len;index++) {
                			retVal[index] = line.charAt(index);
                		}
                		readIDFlag = true;
                		break;
                	}	
                }
                reader.close();
                int exitCode = process.exitValue();
                System.out.println("Exited with code: " + exitCode);
            } else {
                System.out.println("Process did not finish within the timeout.");
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        
        this.deleteGDLinkScript();

        return readIDFlag;
    }
    
    @Override
	public Boolean downloadBin(String TargetFileName , long DownloadAddress) {
    	char[] McuID = new char[10];
    	if(!readMcuID(McuID)) {
    		return false;
    	}

    	List<String> scriptStrList = new ArrayList<String>();
        if(context.isConnectUnderReset()){
        	scriptStrList.add("SetConnectUnderReset 1");
        }else {
        	scriptStrList.add("SetConnectUnderReset 0");
		}
    	scriptStrList.add("connect");
    	
    	if(NeedSDCommand) {
    		scriptStrList.add("sd " +  context.getMcuPartNo());
    	}
    	
    	// Quotes keep a file name that contains spaces as one argument.
    	scriptStrList.add("load \"" + TargetFileName + "\" " + Long.toHexString(DownloadAddress));

        scriptStrList.add("q");

        String str = "";
        for(String tmp : scriptStrList)
        	str += tmp + System.getProperty("line.separator");
		return CliScriptExecute(str);
    }

    @Override
	public Boolean downloadHex(String TargetHexFileName) {
    	char[] McuID = new char[10];
    	if(!readMcuID(McuID)) {
    		return false;
    	}

        List<String> scriptStrList = new ArrayList<String>();
        if(context.isConnectUnderReset()){
        	scriptStrList.add("SetConnectUnderReset 1");
        }else {
        	scriptStrList.add("SetConnectUnderReset 0");
		}
    	scriptStrList.add("connect");
    	
    	if(NeedSDCommand) {
    		scriptStrList.add("sd " +  context.getMcuPartNo());
    	}
    	
    	scriptStrList.add("load \"" + TargetHexFileName + "\" ");

    	scriptStrList.add("halt");
		
    	scriptStrList.add("r");
		
    	scriptStrList.add("g");

        scriptStrList.add("q");

        String str = "";
        for(String tmp : scriptStrList)
        	str += tmp + System.getProperty("line.separator");
        
		return CliScriptExecute(str);
    }

    @Override
	public Boolean eraseChip() {
    	char[] McuID = new char[10];
    	if(!readMcuID(McuID)) {
    		return false;
    	}

        List<String> scriptStrList = new ArrayList<String>();
        if(context.isConnectUnderReset()){
        	scriptStrList.add("SetConnectUnderReset 1");
        }else {
        	scriptStrList.add("SetConnectUnderReset 0");
		}
    	scriptStrList.add("connect");
    	
    	if(NeedSDCommand) {
    		scriptStrList.add("sd " +  context.getMcuPartNo());
    	}
        
    	scriptStrList.add("erase");

        scriptStrList.add("q");

        String str = "";
        for(String tmp : scriptStrList)
        	str += tmp + System.getProperty("line.separator");
        
		return CliScriptExecute(str);
    }
     
    /**
     * Returns false without writing a script if the executable is missing. Otherwise it writes the
     * script, runs the tool with a 300-second limit and returns true only for exit code 0,
     * deleting the script afterwards.
     */
    public Boolean CliScriptExecute(String scriptContent) {
        Boolean flag = false;
    	String EXEPath = getGDLinkPath();
        Path path = Paths.get(EXEPath);

        // 检查文件是否存在
        if (!Files.exists(path)) {
            System.out.println("The file does not exist.");
            return false;
        }
        
        SCRIPT_PATH = getScriptPath();

        this.createGDLinkScript(scriptContent);
        
        ProcessBuilder processBuilder = createProcessBuilder(EXEPath, SCRIPT_PATH);

        if(processBuilder != null) {
	        try {
	            // Stderr is merged into stdout and both are discarded, so the tool cannot stall on
	            // a full output pipe while this thread waits.
	            Process process = processBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	            
	            // Erase and download get far longer than the 10-second ID probe.
	            boolean finished = process.waitFor(300, TimeUnit.SECONDS);
	            
	            if (finished) {
	                int exitCode = process.exitValue();
	                System.out.println("Exited with code: " + exitCode);
	                if(exitCode == 0) {
	                	flag = true;
	                }
	            } else {
	            	System.out.println("Process did not finish within the timeout.");
	                // A timed-out run yields false even if the tool would have finished later.
	                process.destroy();
	            }
	        } catch (IOException | InterruptedException e) {
	            e.printStackTrace();
	        }
        }

        this.deleteGDLinkScript();
		return flag;
    }
    
    /**
     * Arguments in order: executable, "-commandfile", "-e", script path.
     */
    public ProcessBuilder createProcessBuilder(String EXEPath,String SCRIPT_PATH) {

        return new ProcessBuilder(EXEPath, "-commandfile", "-e", SCRIPT_PATH);
    }
    
    /**
     * The name is appended directly to the directory from AdapterUtils, so that directory string
     * must end with a separator. Windows uses "GDLink_CLI.exe" there; other systems use
     * "bin/GDLink_CLI" beneath it.
     */
    private String getGDLinkPath() {
    	String path;
    	if(TargetOSInfo.isWindows()) 
    		path = AdapterUtils.getGDLinkDirPath() + "GDLink_CLI.exe";
    	else
    		path = AdapterUtils.getGDLinkDirPath() + "bin"+File.separator+"GDLink_CLI";
    	return path;
    }
    
    /**
     * The script gets a fixed name beside the executable, so each operation overwrites the same
     * file.
     */
    private static String getScriptPath() {
    	String path;
    	if(TargetOSInfo.isWindows()) 
    		path = AdapterUtils.getGDLinkDirPath() + "gdlinkscript.gdlink";
    	else
    		path = AdapterUtils.getGDLinkDirPath()+"bin"+File.separator+"gdlinkscript.gdlink";
    	return path;
    }
    
    /**
     * createNewFile returns false when the file already exists, yet the write still goes ahead
     * because FileWriter replaces the contents. Returns true once the content is written; callers
     * here ignore the result.
     */
    public Boolean createGDLinkScript(String content) {

        SCRIPT_PATH = getScriptPath();
    	File file = new File(SCRIPT_PATH);
        
        try {
            boolean isCreated = file.createNewFile();
            if (isCreated) {
                System.out.println("File create success");
            } else {
                System.out.println("File create not success");
            }
        } catch (IOException e) {
            System.out.println("create fail: " + e.getMessage());
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            System.out.println("发生错误:" + e.getMessage());
        }
        return false;
    }
    
    /**
     * Returns true only if the file existed and was removed.
     */
    private Boolean deleteGDLinkScript() {
    	SCRIPT_PATH = getScriptPath();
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
