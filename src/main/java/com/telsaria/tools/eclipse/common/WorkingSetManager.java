package com.telsaria.tools.eclipse.common;

import com.telsaria.tools.eclipse.CubaPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;

/**
 * Creates working sets of the workbench.
 */
public class WorkingSetManager {

	/**
	 * Creates the working set, or replaces its content if it exists, with the workspace projects
	 * at the given locations.
	 * 
	 * @param projects - project names mapped to their folders
	 */
	public void createWorkingSet(final String name, Map<String, String> projects) {
		final List<IAdaptable> elements = new ArrayList<IAdaptable>();
		for (String location : projects.values()) {
			IProject project = CubaPlugin.getDefault().getWorkspace().getProject(location);
			if (project != null)
				elements.add(project);
		}

		// the working set manager informs the views, so it is changed on the UI thread
		Display.getDefault().syncExec(() -> {
			IWorkingSetManager manager = PlatformUI.getWorkbench().getWorkingSetManager();
			IWorkingSet workingSet = manager.getWorkingSet(name);
			IAdaptable[] content = elements.toArray(new IAdaptable[0]);
			if (workingSet == null) {
				workingSet = manager.createWorkingSet(name, content);
				workingSet.setId("org.eclipse.ui.resourceWorkingSetPage");
				manager.addWorkingSet(workingSet);
			} else {
				workingSet.setElements(content);
			}
		});
	}
}
