/*
 * Stand-in for the IDE that hosts the plug-in, and the program's start. It starts an OSGi
 * framework, opens project folders as the IDE's projects, registers a launch bar manager over
 * their .launch files and starts the plug-in, then runs the IDE's menu commands on a project:
 *   id <project folder> <debugger> <interface>   reads the MCU ID
 *   erase <project folder>                       erases the chip
 *   download <project folder>                    downloads the project's hex
 */
package host;

import com.cyralix.adapter.Activator;
import com.cyralix.adapter.TargetAdapter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.launchbar.core.ILaunchBarManager;
import org.eclipse.launchbar.core.ILaunchDescriptor;
import org.eclipse.launchbar.core.target.ILaunchTarget;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Ide {

	private static Framework framework;
	private static ServiceRegistration<ILaunchBarManager> launchBar;

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || (args[0].equals("id") && args.length < 4)) {
			System.err.println("usage: <id|erase|download> <project folder> [<debugger> <interface>]");
			return;
		}
		IProject project = open(new File(args[1]))[0];
		try {
			if (args[0].equals("id"))
				System.out.println("MCU ID: " + TargetAdapter.readMcuID(project, args[2], args[3]));
			else if (args[0].equals("erase"))
				System.out.println("Erase chip: " + TargetAdapter.eraseChip(project));
			else if (args[0].equals("download"))
				System.out.println("Download: " + TargetAdapter.downloadBin(project));
			else
				System.err.println("unknown command: " + args[0]);
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * Opens the project folders in place of the projects opened before. Each .launch file in them is
	 * one launch descriptor with one target; the first folder's first one is the active launch
	 * configuration. The framework and the plug-in are started on the first call.
	 */
	public static synchronized IProject[] open(File... folders) throws Exception {
		if (framework == null) {
			Map<String, String> config = new HashMap<String, String>();
			config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
			framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
			framework.start();
			new Activator().start(framework.getBundleContext());
		}
		IProject[] projects = new IProject[folders.length];
		Map<ILaunchDescriptor, ILaunchConfiguration> descriptors = new LinkedHashMap<ILaunchDescriptor, ILaunchConfiguration>();
		for (int i = 0; i < folders.length; i++) {
			projects[i] = project(folders[i].getAbsoluteFile());
			File[] launchFiles = folders[i].listFiles((dir, name) -> name.endsWith(".launch"));
			Arrays.sort(launchFiles);
			for (File launchFile : launchFiles)
				descriptors.put(new ILaunchDescriptor() {
				}, launchConfiguration(launchFile));
		}
		List<ILaunchConfiguration> configs = new ArrayList<ILaunchConfiguration>(descriptors.values());
		if (launchBar != null)
			launchBar.unregister();
		BundleContext context = framework.getBundleContext();
		launchBar = context.registerService(ILaunchBarManager.class, new ILaunchBarManager() {
			@Override
			public ILaunchConfiguration getActiveLaunchConfiguration() {
				return configs.isEmpty() ? null : configs.get(0);
			}

			@Override
			public ILaunchDescriptor[] getLaunchDescriptors() {
				return descriptors.keySet().toArray(new ILaunchDescriptor[0]);
			}

			@Override
			public ILaunchTarget[] getLaunchTargets(ILaunchDescriptor descriptor) {
				return new ILaunchTarget[] { new ILaunchTarget() {
				} };
			}

			@Override
			public ILaunchConfiguration getLaunchConfiguration(ILaunchDescriptor descriptor, ILaunchTarget target) {
				return descriptors.get(descriptor);
			}
		}, null);
		return projects;
	}

	// A project folder as a workspace project: named after the folder, located at it
	private static IProject project(File folder) {
		return (IProject) Proxy.newProxyInstance(Ide.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return folder.getName();
					case "getLocation":
						return new Path(folder.getPath());
					case "hashCode":
						return folder.hashCode();
					case "equals":
						return proxy == args[0];
					case "toString":
						return folder.getName();
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	// The string and boolean attributes of a .launch file
	private static ILaunchConfiguration launchConfiguration(File launchFile) throws Exception {
		Map<String, String> attributes = new HashMap<String, String>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(launchFile)
				.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				Element attribute = (Element) nodes.item(i);
				attributes.put(attribute.getAttribute("key"), attribute.getAttribute("value"));
			}
		}
		return (ILaunchConfiguration) Proxy.newProxyInstance(Ide.class.getClassLoader(),
				new Class<?>[] { ILaunchConfiguration.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute":
						String value = attributes.get(args[0]);
						if (value == null)
							return args[1];
						return args[1] instanceof Boolean ? Boolean.valueOf(value) : value;
					case "hashCode":
						return launchFile.hashCode();
					case "equals":
						return proxy == args[0];
					case "toString":
						return launchFile.getName();
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
