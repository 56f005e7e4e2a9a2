package com.telsaria.tools.eclipse.common;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * Creates launch configurations through Eclipse's launch manager.
 */
public class LaunchManager {

	/**
	 * Saves a Remote Java Application configuration that attaches to localhost at the port.
	 * 
	 * @param projectName - the configuration's name and project
	 * @param container   - where the configuration file is kept, created if it is a missing
	 *                      folder; null keeps it in the workspace metadata
	 */
	public void createRemoteDebugLaunchConfiguration(String projectName, int port, IContainer container)
			throws CoreException {
		if (container instanceof IFolder && !container.exists())
			((IFolder) container).create(true, true, null);
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_REMOTE_JAVA_APPLICATION);
		ILaunchConfigurationWorkingCopy configuration = type.newInstance(container, projectName);
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, projectName);
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
				IJavaLaunchConfigurationConstants.ID_SOCKET_ATTACH_VM_CONNECTOR);
		Map<String, String> connection = new HashMap<String, String>();
		connection.put("hostname", "localhost");
		connection.put("port", String.valueOf(port));
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connection);
		configuration.doSave();
	}
}
