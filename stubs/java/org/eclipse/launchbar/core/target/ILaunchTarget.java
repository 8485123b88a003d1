/*
 * Stand-in for a launch target of the Eclipse launch bar.
 */
package org.eclipse.launchbar.core.target;

public interface ILaunchTarget {
}
