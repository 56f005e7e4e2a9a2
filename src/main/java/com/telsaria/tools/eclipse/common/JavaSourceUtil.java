package com.telsaria.tools.eclipse.common;

import com.telsaria.tools.eclipse.CubaPlugin;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IEditorPart;

/**
 * Access to the Java source open in an editor.
 */
public final class JavaSourceUtil {

	private JavaSourceUtil() {
	}

	/**
	 * @return the compilation unit the editor shows, or null for any other editor
	 */
	public static ICompilationUnit getCompilationUnit(IEditorPart editor) {
		if (editor == null)
			return null;

		IJavaElement element = JavaUI.getEditorInputJavaElement(editor.getEditorInput());
		if (element instanceof ICompilationUnit)
			return (ICompilationUnit) element;
		return null;
	}

	/**
	 * @return the type named like the unit's file, or null
	 */
	public static IType getMainClass(ICompilationUnit unit) {
		if (unit == null)
			return null;
		return unit.findPrimaryType();
	}

	/**
	 * A screen controller is a class that an XML descriptor of its project names in its window
	 * class attribute.
	 */
	public static boolean isScreenController(IType type) {
		return type != null && CubaPlugin.getDefault().getWorkspace().findXMLForController(
				type.getJavaProject().getProject(), type.getFullyQualifiedName()) != null;
	}
}
