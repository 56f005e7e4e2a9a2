/*
 * Test helpers that build Java projects, folders and files in the workspace, read files back,
 * reach the active page and editor, and pump the UI event loop while waiting.
 */
package com.telsaria.tools.eclipse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Builds projects in the test workspace and waits for the UI.
 */
public final class TestUtil {

	private TestUtil() {
	}

	/**
	 * Creates a Java project with the source folder src and the default JRE.
	 */
	public static IProject createJavaProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The project is opened before its nature is set, because a closed project's description
		// cannot be read or changed.
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] {JavaCore.NATURE_ID});
		project.setDescription(description, null);
		createFolders(project.getFolder("src"));
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaRuntime.getDefaultJREContainerEntry()}, project.getFullPath().append("bin"), null);
		return project;
	}

	public static IFile createFile(IProject project, String path, String content) throws CoreException {
		IFile file = project.getFile(path);
		createFolders(file.getParent());
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	private static void createFolders(IContainer container) throws CoreException {
		// Creates missing parents first, e.g. web before WEB-INF for web/WEB-INF; the recursion
		// ends at the project, which is not an IFolder.
		if (container instanceof IFolder && !container.exists()) {
			createFolders(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	public static String read(IFile file) throws CoreException, IOException {
		try (InputStream input = file.getContents(true)) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static IWorkbenchPage page() {
		return CubaPlugin.getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * @return the file of the active editor
	 */
	public static IFile activeFile() {
		// Fails with a NullPointerException when no editor is open, since getActiveEditor then
		// returns null.
		return ResourceUtil.getFile(CubaPlugin.getActiveEditor().getEditorInput());
	}

	/**
	 * Runs the event loop until the condition holds, for ten seconds at most.
	 */
	public static boolean waitUntil(BooleanSupplier condition) {
		return waitUntil(condition, 10000);
	}

	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		// Must run on the UI thread; elsewhere Display.getCurrent() is null and the loop fails.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Dispatches all pending events before each check so that work queued through the
			// display can finish, then sleeps 20 ms instead of spinning.
			while (display.readAndDispatch()) {
			}
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last check after the deadline, so a condition that became true during the final
		// sleep still counts.
		return condition.getAsBoolean();
	}
}
