package com.telsaria.tools.eclipse.common;

import com.telsaria.tools.eclipse.CubaPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

/**
 * Finds files and projects in the Eclipse workspace.
 */
public class Workspace {

	private IWorkspace getEclipseWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * @return the XML descriptor in the project whose window class is the given class, or null
	 */
	public IFile findXMLForController(IProject project, String className) {
		for (IFile file : findFiles(project, null, "xml")) {
			try {
				XmlHelper xmlHelper = new XmlHelper(file.getLocation().toOSString());
				if (className.equals(xmlHelper.getControllerClassValue()))
					return file;
			} catch (ParserConfigurationException | SAXException | IOException e) {
				// not a readable XML file, so not a descriptor
			}
		}
		return null;
	}

	/**
	 * Finds a file by its path or by the end of its path: a class path (com/x/Foo.java), a
	 * resource name (com/x/app.properties, /WEB-INF/app.properties, spring.xml) or an absolute
	 * file system path all match the file whose location ends with them.
	 * 
	 * @return the first matching file of the project, or null
	 */
	public IFile findFile(IProject project, String path) {
		String suffix = "/" + new Path(path).makeRelative().toString();
		for (IFile file : findFiles(project, null, null)) {
			IPath location = file.getLocation();
			if (location != null && location.toString().endsWith(suffix))
				return file;
		}
		return null;
	}

	/**
	 * @return the first file matching the path in the open projects of the workspace, or null
	 */
	public IFile findFile(String path) {
		for (IProject project : getEclipseWorkspace().getRoot().getProjects()) {
			IFile file = findFile(project, path);
			if (file != null)
				return file;
		}
		return null;
	}

	public List<IFile> findFilesByName(IProject project, String name) {
		return findFiles(project, name, null);
	}

	/**
	 * @return the workspace project located in the given folder, or null
	 */
	public IProject getProject(String location) {
		IPath path = new Path(location);
		for (IProject project : getEclipseWorkspace().getRoot().getProjects()) {
			if (path.equals(project.getLocation()))
				return project;
		}
		return null;
	}

	/**
	 * Creates the project that the folder's .project file describes in the workspace.
	 */
	public IProject loadProject(String location) throws CoreException {
		IProjectDescription description = getEclipseWorkspace().loadProjectDescription(
				new Path(location).append(IProjectDescription.DESCRIPTION_FILE_NAME));
		IProject project = getEclipseWorkspace().getRoot().getProject(description.getName());
		project.create(description, null);
		return project;
	}

	/**
	 * @return the files of an open project that are not derived, filtered by name and by extension where given
	 */
	private List<IFile> findFiles(IProject project, final String name, final String extension) {
		final List<IFile> files = new ArrayList<IFile>();
		if (project == null || !project.isOpen())
			return files;

		try {
			// derived resources, such as the copies in a Java output folder, are passed over
			project.accept(resource -> {
				if (resource.isDerived())
					return false;
				if (resource.getType() == IResource.FILE
						&& (name == null || name.equals(resource.getName()))
						&& (extension == null || extension.equals(resource.getFileExtension())))
					files.add((IFile) resource);
				return true;
			});
		} catch (CoreException e) {
			CubaPlugin.getDefault().getLogWrapper().error("Failed to search files", e);
		}
		return files;
	}
}
