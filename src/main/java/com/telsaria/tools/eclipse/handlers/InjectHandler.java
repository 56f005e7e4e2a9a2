/*
 * Adds injected fields to the screen controller open in the Java editor. execute checks that the
 * editor holds a Java compilation unit with a main type and builds the dialog tree. The tree holds
 * the injections found for the controller's XML descriptor, minus those already injected in the
 * class. On OK, the chosen objects are applied later on the UI thread: fields are created, imports
 * are added and organized in a working copy, and the copy is committed. The editor, compilation
 * unit and main type are kept in fields between execute and that deferred work.
 */
package com.telsaria.tools.eclipse.handlers;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.common.JavaSourceUtil;
import com.telsaria.tools.eclipse.common.LogWrapper;
import com.telsaria.tools.eclipse.common.NamingUtil;
import com.telsaria.tools.eclipse.common.Workspace;
import com.telsaria.tools.eclipse.dialogs.InjectionDialog;
import com.telsaria.tools.eclipse.model.InjectableObject;
import com.telsaria.tools.eclipse.providers.InjectionContentProvider;
import com.telsaria.tools.eclipse.providers.InjectionLabelProvider;
import com.telsaria.tools.eclipse.scanners.InjectsScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.ui.actions.OrganizeImportsAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.xml.sax.SAXException;

/**
 * Allows a developer to inject objects into a screen controller.
 */
public class InjectHandler extends AbstractHandler {
	private LogWrapper logger = CubaPlugin.getDefault().getLogWrapper();
	private IEditorPart activeEditor;
	/**
	 * Set by each execute call and read later by the deferred insert and the input-building
	 * methods, so those run only after execute has filled these fields.
	 */
	private ICompilationUnit javaUnit;
	private IType mainClass;
	private Shell shell;

	public InjectHandler() {
		// The shell is taken once at construction and reused for every dialog.
		this.shell = CubaPlugin.getActiveWorkbenchWindow().getShell();
	}
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		activeEditor = CubaPlugin.getActiveEditor();
		if (!(activeEditor instanceof JavaEditor))
			return null;

		javaUnit = JavaSourceUtil.getCompilationUnit(activeEditor);
		if (javaUnit == null)
			return null;

		mainClass = JavaSourceUtil.getMainClass(javaUnit);
		if (mainClass == null)
			return null;

		final InjectionDialog dialog = new InjectionDialog(
				shell,
				new InjectionLabelProvider(),
				new InjectionContentProvider());
		// The input is set before open so the tree is built from it.
		dialog.setInput(getInitialInput());

		if (dialog.open() == Window.OK) {
			// The result and the flag are read after the dialog has closed, and the edit is queued
			// on the UI thread instead of running inside execute.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					insertInjectableObjects(
							dialog.getResult(),
							dialog.isProtectedAccess());
				}
			});
		}

		return null;
	}

	/**
	 * Inserts code into the class.
	 * 
	 * @param objects
	 *            - array of selected objects
	 * @param isProtectedAccess
	 *            - boolean correspondence to the user's choice on using "protected access
	 *            modifiers" option.
	 */
	private void insertInjectableFields(ICompilationUnit workingCopy,
			Object[] objects, boolean isProtectedAccess) {
		// The main type is looked up again in the working copy, so the edits go into the copy and
		// not into the original unit.
		IType mainClass = JavaSourceUtil.getMainClass(workingCopy);
		if (mainClass == null)
			return;

		for (Object object : objects) {
			if (!(object instanceof InjectableObject))
				continue;

			InjectableObject injection = (InjectableObject) object;
			// Entries without a variable name are tree groups, not fields, and are skipped.
			if (injection.getVariableName() == null)
				continue;
			
			// insert field
			StringBuilder sb = new StringBuilder();
			// Example: with annotation "@Inject", field string "Table usersTable" and private
			// access, the text is "@Inject", a line break, "private Table usersTable;" and a line
			// break.
			sb.append(injection.getAnnotation())
					.append(System.lineSeparator());
			if (isProtectedAccess)
				sb.append("protected ");
			else
				sb.append("private ");
			sb.append(injection.getFieldString())
					.append(";")
					.append(System.lineSeparator());
			try {
				// A null sibling appends the field at the end of the type. With force false, JDT
				// refuses a name that already exists; that failure is logged and the loop moves on
				// to the next object.
				mainClass.createField(sb.toString(), null, false, null);
			} catch (JavaModelException e) {
				logger.error(
						"Failed to create field: " + sb.toString(), e);
			}
		}
	}

	/**
	 * Inserts the related imports into the given compilation unit.
	 * 
	 * @param objects
	 *            - array of selected objects
	 */
	private void insertImports(ICompilationUnit workingCopy, Object[] objects) {
		for (Object object : objects) {
			if (!(object instanceof InjectableObject))
				continue;
			
			InjectableObject injection = (InjectableObject) object;
			if (injection.getVariableName() == null)
				continue;

			try {
				// A failure stops the remaining imports of this object only; later objects are
				// still handled.
				for (String iImport : injection.getImports()) {
					workingCopy.createImport(iImport, null, null);
				}
				// The annotation type is imported too, so the added annotation resolves.
				workingCopy.createImport(injection.getAnnotationClass(), null, null);
			} catch (JavaModelException e) {
				logger.error("Failed to create import", e);
			}
		}
	}

	/**
	 * Organizes imports of the given compilation unit.
	 */
	private void organizeImports(ICompilationUnit workingCopy) {
		OrganizeImportsAction organizeImportsAction = new OrganizeImportsAction(
				activeEditor.getSite());
		// Runs after the fields and imports are added, so the organize step sees the new code.
		organizeImportsAction.run(workingCopy);
	}

	/**
	 * The central method for manipulating the java-class.
	 */
	private void insertInjectableObjects(Object[] objects,
			boolean isProtectedAccess) {
		// An OK with nothing checked does nothing.
		if (objects.length == 0) {
			return;
		}
		
		ICompilationUnit workingCopy = null;
		try {
			// All edits go to this working copy and reach the file only on commit.
			workingCopy = javaUnit.getWorkingCopy(null);
		} catch (JavaModelException e) {
			logger.error("Failed to insert injectable objects.", e);
			return;
		}
		
		insertInjectableFields(workingCopy, objects, isProtectedAccess);
		
		insertImports(workingCopy, objects);
		
		organizeImports(workingCopy);
		
		try {
			// With force false, the commit throws if the file changed underneath the working copy;
			// the exception is logged, and the working copy is discarded either way.
			workingCopy.commitWorkingCopy(false, null);
		} catch (JavaModelException e) {
			logger.error("Failed to insert injectable objects.", e);
		} finally {
			try {
				workingCopy.discardWorkingCopy();
			} catch (JavaModelException e) {
				logger.error("Failed to insert injectable objects.", e);
			}
		}
	}

	/**
	 * @return prepared input data if the screen controller is accessible,
	 * i.e. has an XML-descriptor, empty root node otherwise
	 */
	private InjectableObject getInitialInput() {
		// The tree is built first, and then the names already injected in the class are pruned
		// from it.
		InjectableObject root = getAvailableInjections();
		List<String> existingInjections = findExistingInjections();
		removeExistingInjections(root, existingInjections);
		return root;
	}

	private InjectableObject getAvailableInjections() {
		// A class that is not a controller, or a descriptor that fails to parse, gets an empty
		// root, so the dialog shows an empty tree.
		if (JavaSourceUtil.isScreenController(mainClass)) {
			try {
				Workspace workspace = CubaPlugin.getDefault().getWorkspace();
				InjectsScanner scanner = new InjectsScanner(
						workspace.findXMLForController(
								mainClass.getJavaProject().getProject(),
								mainClass.getFullyQualifiedName()));
				return scanner.parseInjectableObjects();
			} catch (ParserConfigurationException | SAXException | IOException e) {
				logger.error("Failed to parse injectable objects", e);
			}
		}
		return new InjectableObject();
	}

	/**
	 * @return list of injection names, which are already in the java-class
	 */
	private List<String> findExistingInjections() {
		List<String> existingObjects = new ArrayList<String>();
		try {
			IField[] fields = mainClass.getFields();
			for (IField iField : fields) {
				IAnnotation[] annotations = iField.getAnnotations();
				for (IAnnotation iAnnotation : annotations) {
					// Compares the annotation name as written in the source with the short forms
					// of the two javax.inject names. A field carrying both annotations is added to
					// the list twice.
					if (iAnnotation
							.getElementName()
							.equals(NamingUtil.getShortClassName("javax.inject.Inject")) ||
							iAnnotation
							.getElementName()
							.equals(NamingUtil.getShortClassName("javax.inject.Named"))) {
						existingObjects.add(iField.getElementName());
					}
				}
			}
		} catch (JavaModelException e) {
			logger.error("Failed to find existing injected fields", e);
		}
		
		return existingObjects;
	}

	/**
	 * Removes already existing injectable objects from tree data.
	 * 
	 * @param root
	 *            - node whose children are checked
	 * @param existingFields
	 *            - names of fields already present in the class
	 */
	private void removeExistingInjections(InjectableObject root, List<String> existingFields) {
		// The size is read again on each pass because children are removed during the loop.
		for (int i = 0; i < root.getChildren().size(); i++) {
			InjectableObject injectionObject = root.getChildren().get(i);
			
			if (injectionObject.getVariableName() == null) {
				// Groups are pruned recursively, and a group left with no children is dropped too.
				removeExistingInjections(injectionObject, existingFields);
				
				if (injectionObject.getChildren().size() == 0) {
					root.removeChild(injectionObject);
					// Stepping back keeps the next sibling from being skipped. With children a, b,
					// c and b removed at index 1, i falls to 0 and the loop resumes at 1, which is
					// now c.
					i--;
				}
			} else if (existingFields.contains(injectionObject.getVariableName())) {
				root.removeChild(injectionObject);
				// Each existing name is used up once, so a second tree entry with the same name
				// stays unless the name is listed twice.
				existingFields.remove(injectionObject.getVariableName());
				i--;
			}
		}
	}
}
