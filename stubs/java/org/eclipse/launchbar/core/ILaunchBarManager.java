/*
 * Stand-in for the launch bar manager of the Eclipse launch bar, which no registry serves. The IDE
 * registers it as a service; host.Ide implements it here.
 */
package org.eclipse.launchbar.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.launchbar.core.target.ILaunchTarget;

public interface ILaunchBarManager {

	ILaunchConfiguration getActiveLaunchConfiguration() throws CoreException;

	ILaunchDescriptor[] getLaunchDescriptors() throws CoreException;

	ILaunchTarget[] getLaunchTargets(ILaunchDescriptor descriptor) throws CoreException;

	ILaunchConfiguration getLaunchConfiguration(ILaunchDescriptor descriptor, ILaunchTarget target)
			throws CoreException;
}
