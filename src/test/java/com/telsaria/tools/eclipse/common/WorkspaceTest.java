/*
 * Builds a project with source, derived, web and XML files and checks that findFile matches by
 * path suffix and findXMLForController by window class.
 */
package com.telsaria.tools.eclipse.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.TestUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

public class WorkspaceTest {

	@Test
	public void findsFilesAndDescriptors() throws Exception {
		IProject project = TestUtil.createJavaProject("lookup");
		IFile source = TestUtil.createFile(project, "src/com/x/app.properties", "a = 1\n");
		// The derived copy under bin has the same suffix but is skipped, so the src file is the
		// one found.
		TestUtil.createFile(project, "bin/com/x/app.properties", "a = 1\n").setDerived(true, null);
		IFile local = TestUtil.createFile(project, "web/WEB-INF/local.app.properties", "a = 2\n");
		// broken.xml has no closing tag, so parsing fails and it is passed over instead of
		// matching com.x.Screen.
		TestUtil.createFile(project, "src/com/x/broken.xml", "<window class=\"com.x.Screen\">\n");
		TestUtil.createFile(project, "src/com/x/other.xml", "<window class=\"com.x.Other\"/>\n");
		IFile descriptor = TestUtil.createFile(project, "src/com/x/screen.xml", "<window class=\"com.x.Screen\"/>\n");
		Workspace workspace = CubaPlugin.getDefault().getWorkspace();

		assertEquals(source, workspace.findFile(project, "com/x/app.properties"));
		assertEquals(local, workspace.findFile(project, "/WEB-INF/local.app.properties"));
		assertEquals(local, workspace.findFile(project, local.getLocation().toOSString()));
		// No match, because the slash put before the suffix forces whole path segments:
		// com/x/app.properties does not end with /om/x/app.properties.
		assertNull(workspace.findFile(project, "om/x/app.properties"));
		assertEquals(descriptor, workspace.findXMLForController(project, "com.x.Screen"));
		assertNull(workspace.findXMLForController(project, "com.x.Missing"));
	}
}
