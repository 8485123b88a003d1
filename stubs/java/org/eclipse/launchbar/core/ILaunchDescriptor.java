/*
 * Stand-in for a launch descriptor of the Eclipse launch bar.
 */
package org.eclipse.launchbar.core;

public interface ILaunchDescriptor {
}
