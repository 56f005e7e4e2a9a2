/*
 * Checks the switch command, which toggles the active editor between a screen controller and the
 * XML descriptor naming it in its class attribute. The setup gives both descriptors the same file
 * name screen.xml in different folders, so a file name alone cannot pick the right one, and it
 * adds a class and a descriptor with no counterpart. Each test opens a file, runs the command and
 * checks which file the active editor shows.
 */
package com.telsaria.tools.eclipse.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.telsaria.tools.eclipse.TestUtil.activeFile;
import static com.telsaria.tools.eclipse.TestUtil.page;

import com.telsaria.tools.eclipse.TestUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SwitchTest {
	private static IProject project;

	@BeforeAll
	public static void createProject() throws Exception {
		project = TestUtil.createJavaProject("switch");
		for (String name : new String[] {"First", "Second"}) {
			TestUtil.createFile(project, "src/com/s/" + name + "Screen.java",
					"package com.s;\n\npublic class " + name + "Screen {\n}\n");
			TestUtil.createFile(project, "src/com/s/" + name.toLowerCase() + "/screen.xml",
					"<window class=\"com.s." + name + "Screen\"/>\n");
		}
		TestUtil.createFile(project, "src/com/s/Plain.java", "package com.s;\n\npublic class Plain {\n}\n");
		TestUtil.createFile(project, "src/com/s/no-class.xml", "<window/>\n");
	}

	@Test
	public void switchesBetweenControllerAndDescriptor() throws Exception {
		for (String name : new String[] {"First", "Second"}) {
			IFile controller = project.getFile("src/com/s/" + name + "Screen.java");
			IFile descriptor = project.getFile("src/com/s/" + name.toLowerCase() + "/screen.xml");
			IDE.openEditor(page(), controller);

			runSwitch();
			assertTrue(TestUtil.waitUntil(() -> descriptor.equals(activeFile())), name);
			runSwitch();
			assertTrue(TestUtil.waitUntil(() -> controller.equals(activeFile())), name);
		}
	}

	@Test
	public void withoutCounterpartNothingOpens() throws Exception {
		for (String path : new String[] {"src/com/s/Plain.java", "src/com/s/no-class.xml"}) {
			IFile file = project.getFile(path);
			IDE.openEditor(page(), file);
			runSwitch();
			// An always-false condition makes waitUntil a fixed one-second pause, giving any
			// wrongly opened editor time to appear before the check.
			TestUtil.waitUntil(() -> false, 1000);
			assertEquals(file, activeFile());
		}
	}

	/**
	 * Runs the command on the calling thread; callers then poll for the editor change.
	 */
	private static void runSwitch() throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.telsaria.tools.eclipse.switch", null);
	}
}
