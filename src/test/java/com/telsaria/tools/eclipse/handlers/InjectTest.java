/*
 * Exercises the inject command end to end in a running workbench against a throwaway Java project.
 * The setup writes a screen controller, its XML descriptor and the web.xml, properties, Spring and
 * JNLP files from which service names are gathered. The controller tests open a controller in an
 * editor and fire the command; runInject answers the dialog from a timer on the UI thread,
 * collecting the tree labels as it checks them, and the edited source is then matched with
 * regexes. A separate test drives InjectsScanner directly on a descriptor and compares the grouped
 * annotation and field strings it yields.
 */
package com.telsaria.tools.eclipse.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.telsaria.tools.eclipse.TestUtil.page;

import com.telsaria.tools.eclipse.TestUtil;
import com.telsaria.tools.eclipse.dialogs.InjectionDialog;
import com.telsaria.tools.eclipse.model.InjectableObject;
import com.telsaria.tools.eclipse.scanners.InjectsScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class InjectTest {
	/**
	 * Created once in createProject and shared, so every test sees the same files, including the
	 * descriptor the scanner test adds later.
	 */
	private static IProject project;

	@BeforeAll
	public static void createProject() throws Exception {
		project = TestUtil.createJavaProject("inject");
		TestUtil.createFile(project, "src/com/x/UserBrowse.java", "package com.x;\n\npublic class UserBrowse {\n}\n");
		// No descriptor names Plain in its class attribute, which plainClassGetsEmptyTree relies
		// on.
		TestUtil.createFile(project, "src/com/x/Plain.java", "package com.x;\n\npublic class Plain {\n}\n");
		TestUtil.createFile(project, "src/com/x/user-browse.xml", "<window class=\"com.x.UserBrowse\">\n"
				+ "<dsContext><collectionDatasource id=\"usersDs\" class=\"com.x.User\"/></dsContext>\n"
				+ "<layout><table id=\"usersTable\"><actions><action id=\"edit\"/></actions></table>\n"
				+ "<button id=\"okBtn\"/></layout>\n</window>\n");
		// The param value lists a classpath entry and a quoted file entry on separate lines; only
		// com/x/web-app.properties exists in the project, and it points on to web-spring.xml.
		TestUtil.createFile(project, "web/WEB-INF/web.xml", "<web-app><context-param>"
				+ "<param-name>appPropertiesConfig</param-name>"
				+ "<param-value>\n classpath:com/x/web-app.properties\n \"file:/etc/local.app.properties\"\n</param-value>"
				+ "</context-param></web-app>\n");
		TestUtil.createFile(project, "src/com/x/web-app.properties", "cuba.springContextConfig = com/x/web-spring.xml\n");
		// Two beans declare remoteServices maps; the tests expect UserService from the first bean
		// to be offered but not HiddenService from the bean of class com.x.Other.
		TestUtil.createFile(project, "src/com/x/web-spring.xml", "<beans>"
				+ "<bean class=\"com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator\">"
				+ "<property name=\"remoteServices\"><map>"
				+ "<entry key=\"x_UserService\" value=\"com.x.service.UserService\"/>"
				+ "</map></property></bean>"
				+ "<bean class=\"com.x.Other\"><property name=\"remoteServices\"><map>"
				+ "<entry key=\"x_HiddenService\" value=\"com.x.service.HiddenService\"/>"
				+ "</map></property></bean></beans>\n");
		// The desktop JNLP names App as main class; App's getDefaultAppPropertiesConfig returns
		// the path of desktop-app.properties, whose relative desktop-spring.xml is created at the
		// source root.
		TestUtil.createFile(project, "desktop/template.jnlp", "<jnlp><application-desc main-class=\"com.x.App\"/></jnlp>\n");
		TestUtil.createFile(project, "src/com/x/App.java", "package com.x;\n\npublic class App {\n"
				+ "\t/** @return the properties; */\n\tprotected String getDefaultAppPropertiesConfig() {\n\t\treturn \"/com/x/desktop-app.properties\";\n\t}\n}\n");
		// A second JNLP whose main class has no source here; the scanner test still expects the
		// other services, so this template must not stop the scan.
		TestUtil.createFile(project, "other/template.jnlp", "<jnlp><application-desc main-class=\"com.x.Missing\"/></jnlp>\n");
		TestUtil.createFile(project, "src/com/x/desktop-app.properties", "cuba.springContextConfig = desktop-spring.xml\n");
		// The entry has a value but no key, yet the scanner test expects DesktopService to be
		// offered.
		TestUtil.createFile(project, "src/desktop-spring.xml", "<beans><bean class=\"x.DesktopProxyBeanCreator\">"
				+ "<property name=\"remoteServices\"><map><entry value=\"com.x.service.DesktopService\"/></map></property>"
				+ "</bean></beans>\n");
	}

	/**
	 * Checks four entries with protected access on, then polls the file until usersTable appears
	 * before reading it.
	 */
	@Test
	public void injectsCheckedObjectsIntoController() throws Exception {
		IFile controller = project.getFile("src/com/x/UserBrowse.java");
		IDE.openEditor(page(), controller);

		// The listed labels must also hold the group headings and objects left unchecked, such as
		// okBtn and the infrastructure Messages and DataService.
		List<String> listed = runInject(Arrays.asList("Table usersTable", "EditAction usersTableEdit",
				"CollectionDatasource usersDs", "UserService userService"), true);
		assertTrue(listed.containsAll(Arrays.asList("Components", "Actions", "Datasources", "Infrastructure",
				"Services", "Button okBtn", "Messages messages", "DataService dataService")), listed.toString());
		assertTrue(TestUtil.waitUntil(() -> read(controller).contains("usersTable")));

		String source = read(controller);
		// The regexes allow any whitespace between annotation and field; the edit action is
		// injected by the @Named value "usersTable.edit", while its field name joins the table id
		// and the action id in camel case.
		for (String expected : new String[] {"@Inject\\s+protected Table usersTable;",
				"@Named\\(\"usersTable.edit\"\\)\\s+protected EditAction usersTableEdit;",
				"@Inject\\s+protected CollectionDatasource usersDs;", "@Inject\\s+protected UserService userService;",
				"import com.telsaria.cuba.gui.components.Table;", "import com.x.service.UserService;",
				"import com.telsaria.cuba.gui.components.actions.EditAction;", "import javax.inject.Named;"})
			assertTrue(Pattern.compile(expected).matcher(source).find(), expected + " in\n" + source);

		// what is injected now is no longer offered
		listed = runInject(new ArrayList<String>(), false);
		// okBtn was never checked, so the second run must still offer it.
		assertTrue(listed.contains("Button okBtn"), listed.toString());
		assertFalse(listed.contains("Table usersTable") || listed.contains("UserService userService"), listed.toString());
	}

	/**
	 * Every tree level must be empty, not even group headings are expected.
	 */
	@Test
	public void plainClassGetsEmptyTree() throws Exception {
		IDE.openEditor(page(), project.getFile("src/com/x/Plain.java"));
		assertEquals(new ArrayList<String>(), runInject(new ArrayList<String>(), false));
	}

	/**
	 * Reads the scanner's model directly, without the UI: the root's children are groups, and
	 * their children are the injectable objects.
	 */
	@Test
	public void scannerFollowsDescriptorRules() throws Exception {
		// The nesting feeds the rules asserted below: the button inside a tab and the label with
		// no id are absent, vbox is offered as BoxLayout, and a datasource nested in another is
		// still listed.
		IFile descriptor = TestUtil.createFile(project, "src/com/x/user-edit.xml", "<window>\n"
				+ "<dsContext><datasource id=\"userDs\"><collectionDatasource id=\"rolesDs\"/></datasource></dsContext>\n"
				+ "<layout><vbox id=\"box\"><tabSheet id=\"tabs\"><tab id=\"t1\"><button id=\"hidden\"/></tab></tabSheet>\n"
				+ "<pickerField id=\"userField\"><actions><action id=\"lookup\"/><action id=\"custom\"/></actions></pickerField>\n"
				+ "</vbox><label/></layout>\n</window>\n");
		Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		for (InjectableObject group : new InjectsScanner(descriptor).parseInjectableObjects().getChildren()) {
			List<String> entries = new ArrayList<String>();
			for (InjectableObject object : group.getChildren())
				entries.add(object.getAnnotation() + " " + object.getFieldString());
			groups.put(group.getName(), entries);
		}

		assertEquals(Arrays.asList("@Inject BoxLayout box", "@Inject TabSheet tabs", "@Inject PickerField userField"),
				groups.get("Components"));
		// Actions come in alphabetical order of id rather than document order; the known id lookup
		// maps to LookupAction, while the unknown custom gets the plain Action type.
		assertEquals(Arrays.asList("@Named(\"userField.custom\") Action userFieldCustom",
				"@Named(\"userField.lookup\") LookupAction userFieldLookup"), groups.get("Actions"));
		// The type follows the tag, so datasource gives Datasource and collectionDatasource gives
		// CollectionDatasource.
		assertEquals(Arrays.asList("@Inject CollectionDatasource rolesDs", "@Inject Datasource userDs"),
				groups.get("Datasources"));
		// Services merge the web and desktop Spring configs with the built-in DataService;
		// containsAll allows extra entries in any order.
		assertTrue(groups.get("Services").containsAll(Arrays.asList("@Inject UserService userService",
				"@Inject DesktopService desktopService", "@Inject DataService dataService")), groups.toString());
		assertFalse(groups.get("Services").contains("@Inject HiddenService hiddenService"), groups.toString());
	}

	/**
	 * Wraps the checked exception so the helper can be called inside waitUntil lambdas.
	 */
	private static String read(IFile file) {
		try {
			return TestUtil.read(file);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the inject command and answers its dialog: checks the entries with the given labels,
	 * ticks the protected access checkbox as told and presses OK.
	 * 
	 * @return the labels the dialog listed
	 */
	private List<String> runInject(final List<String> toCheck, final boolean protectedAccess) throws Exception {
		// Filled by the timer callback while the command's dialog is open.
		final List<String> listed = new ArrayList<String>();
		final Display display = Display.getCurrent();
		// Armed before the command runs so the dialog can be answered from the event loop while it
		// is open; the callback re-arms itself every 100 ms until the active shell's data is an
		// InjectionDialog.
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell shell = display.getActiveShell();
				if (shell == null || !(shell.getData() instanceof InjectionDialog)) {
					display.timerExec(100, this);
					return;
				}
				// First pass records and checks the tree items and sets each check-style button to
				// protectedAccess, firing Selection by hand because setSelection alone does not
				// notify listeners.
				for (Control control : controls(shell)) {
					if (control instanceof Tree)
						check(((Tree) control).getItems(), toCheck, listed);
					if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
						((Button) control).setSelection(protectedAccess);
						control.notifyListeners(SWT.Selection, new Event());
					}
				}
				// OK is pressed in a second walk, only after every tree and checkbox has been set.
				for (Control control : controls(shell))
					if (control instanceof Button && "OK".equals(((Button) control).getText()))
						control.notifyListeners(SWT.Selection, new Event());
			}
		});
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.telsaria.tools.eclipse.inject", null);
		return listed;
	}

	/**
	 * Depth first, parent before children, so listed keeps the tree's visual order; an item not
	 * named in toCheck is explicitly unchecked.
	 */
	private static void check(TreeItem[] items, List<String> toCheck, List<String> listed) {
		for (TreeItem item : items) {
			listed.add(item.getText());
			item.setChecked(toCheck.contains(item.getText()));
			check(item.getItems(), toCheck, listed);
		}
	}

	/**
	 * Collects every descendant control recursively, depth first, leaving out the composite
	 * itself.
	 */
	private static List<Control> controls(Composite composite) {
		List<Control> controls = new ArrayList<Control>();
		for (Control control : composite.getChildren()) {
			controls.add(control);
			if (control instanceof Composite)
				controls.addAll(controls((Composite) control));
		}
		return controls;
	}
}
