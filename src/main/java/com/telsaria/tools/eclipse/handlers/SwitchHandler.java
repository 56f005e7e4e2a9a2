/*
 * Switches the editor between a screen controller and its XML descriptor. execute picks the
 * direction from the active file's extension, finds the counterpart file in the workspace and
 * queues an OpenAction on the UI thread. Nothing happens when no counterpart is found.
 */
package com.telsaria.tools.eclipse.handlers;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.common.JavaSourceUtil;
import com.telsaria.tools.eclipse.common.LogWrapper;
import com.telsaria.tools.eclipse.common.NamingUtil;
import com.telsaria.tools.eclipse.common.Workspace;
import com.telsaria.tools.eclipse.common.XmlHelper;
import com.telsaria.tools.eclipse.runnables.OpenAction;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.xml.sax.SAXException;

public class SwitchHandler extends AbstractHandler {
	private LogWrapper logger = CubaPlugin.getDefault().getLogWrapper();
	private IEditorPart activeEditor;
	private Workspace workspace;

	public SwitchHandler() {
		workspace = CubaPlugin.getDefault().getWorkspace();
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		activeEditor = CubaPlugin.getActiveEditor();
		if (activeEditor == null)
			return null;

		// An editor that is not backed by a workspace file gives null, and the command does
		// nothing.
		IFile file = activeEditor.getEditorInput().getAdapter(IFile.class);
		if (file == null)
			return null;

		OpenAction action = null;
		// The extension checks are exact and case-sensitive, so any other file, or an extension
		// written as "JAVA", leaves action null.
		if ("java".equals(file.getFileExtension()))
			action = getPathFromJava(file);
		if ("xml".equals(file.getFileExtension()))
			action = getPathFromXml(file);
		
		if (action != null)
			Display.getDefault().asyncExec(action);

		return null;
	}

	/**
	 * Search a proper path from a java-file of a screen controller to its XML-screen descriptor.
	 * 
	 * @param file
	 *            - controller
	 * @return action opening the XML-descriptor, or null if it is not found
	 */
	private OpenAction getPathFromJava(IFile file) {
		// The unit is read from the active editor rather than from file; both come from the same
		// editor.
		ICompilationUnit javaUnit = JavaSourceUtil.getCompilationUnit(activeEditor);
		IType mainClass = JavaSourceUtil.getMainClass(javaUnit);
		if (mainClass == null)
			return null;

		// The descriptor is looked up in the controller's own project by the controller's fully
		// qualified name.
		IFile target = workspace.findXMLForController(
				mainClass.getJavaProject().getProject(),
				mainClass.getFullyQualifiedName());
		if (target == null)
			return null;

		return new OpenAction(target);
	}

	/**
	 * Search a proper java-file of a screen controller from an XML-file of the screen descriptor.
	 * 
	 * @param file
	 *            - screen descriptor
	 * @return action opening the controller, or null if it is not found
	 */
	private OpenAction getPathFromXml(IFile file) {
		IFile target = null;
		try {
			// The descriptor is parsed from its absolute filesystem location.
			XmlHelper xmlHelper = new XmlHelper(file.getLocation().toOSString());
			// Null when the descriptor lacks a single window element or that element has no class
			// attribute.
			String className = xmlHelper.getControllerClassValue();
			if (StringUtils.isEmpty(className))
				return null;

			// NamingUtil.convertToPath turns the dotted class name into a path, and ".java" is
			// appended; the result is then looked up in the descriptor's project.
			String path = NamingUtil.convertToPath(className)
					+ ".java";

			target = workspace.findFile(file.getProject(), path);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			logger.error("Failed to parse XML-file", e);
			return null;
		}

		if (target == null)
			return null;

		return new OpenAction(target);
	}
}
