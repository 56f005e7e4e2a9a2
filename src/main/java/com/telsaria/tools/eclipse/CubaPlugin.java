/*
 * The bundle activator. Its start creates the plug-in wide helpers and calls updateState, so the
 * integration server follows the preferences from the moment Eclipse starts: the org.eclipse.ui
 * startup extension names this class, which activates the bundle when the workbench comes up.
 */
package com.telsaria.tools.eclipse;

import com.telsaria.tools.eclipse.common.LaunchManager;
import com.telsaria.tools.eclipse.common.LogWrapper;
import com.telsaria.tools.eclipse.common.WorkingSetManager;
import com.telsaria.tools.eclipse.common.Workspace;
import com.telsaria.tools.eclipse.integration.StudioIntegration;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CubaPlugin extends AbstractUIPlugin implements IStartup {
	public static final String PLUGIN_ID = "com.telsaria.tools.eclipse";

	private static CubaPlugin plugin;

	private LogWrapper logWrapper;
	private Workspace workspace;
	private LaunchManager launchManager;
	private WorkingSetManager workingSetManager;
	private StudioIntegration integration;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		logWrapper = new LogWrapper(getLog());
		workspace = new Workspace();
		launchManager = new LaunchManager();
		workingSetManager = new WorkingSetManager();
		integration = new StudioIntegration();
		updateState();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Nothing to do here: loading this class for the startup extension has already started the
	 * bundle.
	 */
	@Override
	public void earlyStartup() {
	}

	public static CubaPlugin getDefault() {
		return plugin;
	}

	public LogWrapper getLogWrapper() {
		return logWrapper;
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	public LaunchManager getLaunchManager() {
		return launchManager;
	}

	public WorkingSetManager getWorkingSetManager() {
		return workingSetManager;
	}

	/**
	 * Starts, stops or moves the integration server as the preferences say.
	 */
	public void updateState() {
		integration.updateState();
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * @return the active editor of the active page, or null if there is none
	 */
	public static IEditorPart getActiveEditor() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window == null)
			return null;

		IWorkbenchPage page = window.getActivePage();
		if (page == null)
			return null;

		return page.getActiveEditor();
	}
}
