/*
 * Builds a tree of objects that a screen controller can inject, from one screen XML file and its
 * project. parseInjectableObjects parses the file once into the xmlHelper field, then fills five
 * groups in a fixed order: components, actions, datasources, infrastructure classes and middleware
 * services. Each gather method returns a list sorted by variable name. The XML-based ones return
 * the shared empty list when their tag is absent.
 */
package com.telsaria.tools.eclipse.scanners;

import com.telsaria.tools.eclipse.common.NamingUtil;
import com.telsaria.tools.eclipse.common.XmlHelper;
import com.telsaria.tools.eclipse.metadata.datasource.DatasourceService;
import com.telsaria.tools.eclipse.metadata.view.CubaConstants;
import com.telsaria.tools.eclipse.metadata.view.CubaScreenConstants;
import com.telsaria.tools.eclipse.model.ComponentLibrary;
import com.telsaria.tools.eclipse.model.InjectableObject;
import com.telsaria.tools.eclipse.model.InjectableObject.Type;
import com.telsaria.tools.eclipse.spring.MiddlewareServiceSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InjectsScanner {
	
	/**
	 * Shared immutable empty result, returned when the screen lacks the tag a group is built from
	 * and passed to setChildren as is.
	 */
	private static final List<InjectableObject> EMPTY_INJECTABLE_OBJECTS_LIST = Collections.emptyList();

	private IFile xmlFile;
	/**
	 * Assigned by parseInjectableObjects before any gather method runs; the XML-reading gather
	 * methods need it to be non-null.
	 */
	private XmlHelper xmlHelper;

	public InjectsScanner(IFile xmlFile) {
		this.xmlFile = xmlFile;
	}
	
	/**
	 * With no file, returns a root with no children. Otherwise the file is parsed from its local
	 * file-system path, and parse or read failures propagate before any group is added.
	 */
	public InjectableObject parseInjectableObjects() throws ParserConfigurationException, SAXException, IOException {
		InjectableObject root = new InjectableObject();
		if (this.xmlFile != null) {
			this.xmlHelper = new XmlHelper(this.xmlFile.getLocation().toOSString());
			
			InjectableObject components = new InjectableObject("Components", null, Type.COMPONENT);
			components.setChildren(this.gatherComponents());
			root.addChild(components);

			InjectableObject actions = new InjectableObject("Actions", null, Type.ACTION);
			actions.setChildren(this.gatherActions());
			root.addChild(actions);
			
			InjectableObject datasources = new InjectableObject("Datasources", null, Type.DATASOURCE);
			datasources.setChildren(this.gatherDatasources());
			root.addChild(datasources);
			
			InjectableObject infrastructure = new InjectableObject("Infrastructure", null, Type.INFRASTRUCTURE);
			infrastructure.setChildren(this.gatherInfrastructure());
			root.addChild(infrastructure);
			
			InjectableObject services = new InjectableObject("Services", null, Type.SERVICE);
			services.setChildren(this.gatherMiddlewareServices());
			root.addChild(services);
		}
		return root;
	}
	
	/**
	 * Each action under the actions tag becomes a variable named from the owning element's id plus
	 * the capitalized action id, annotated Named with owner.action. For example, owner usersTable
	 * and action edit give usersTableEdit and usersTable.edit. Actions without an id are skipped,
	 * and so are all actions when the owner has no id.
	 */
	private List<InjectableObject> gatherActions() {
		Node actionsTag = this.xmlHelper.getNodeByName("actions");

		if (actionsTag == null) {
			return EMPTY_INJECTABLE_OBJECTS_LIST;
		}
		
		List<InjectableObject> objects = new ArrayList<InjectableObject>();
		NodeList actions = actionsTag.getChildNodes();
		for (int i = 0 ; i < actions.getLength(); i++) {
			Node node = actions.item(i);
			if ("action".equals(node.getNodeName())) {
				String id = this.xmlHelper.getAttributeValueByName(node, "id");
				if (id != null && !id.isEmpty()) {

					String parentId = this.xmlHelper.getNodeIdValue(actionsTag.getParentNode());
					if (parentId != null) {
						String parentTag = actionsTag.getParentNode().getNodeName();
						
						String className = this.determineActionClass(parentTag, id);
						String shortClassName = NamingUtil.getShortClassName(className); 
						
						InjectableObject action = new InjectableObject(
								parentId + NamingUtil.capitalFirst(id), 
								shortClassName, 
								className, 
								Type.ACTION);
						action.setAnnotationClass("javax.inject.Named");
						action.setAnnotationParams(String.format("%s.%s", parentId, id));
						objects.add(action);
					}
				}
			}
		}
		
		this.sortByVariableName(objects);
		return objects;
	}
	
	/**
	 * Table-like tags and tree map known action ids through TABLE_ACTIONS, and picker field tags
	 * through PICKER_FIELD_ACTIONS. An unknown id, or any other owner, falls back to the generic
	 * Action interface.
	 */
	private String determineActionClass(String ownerName, String actionId) {
		if (CubaConstants.TABLE_TAGS.contains(ownerName) ||
				"tree".equals(ownerName)) {
			String knownClass = CubaScreenConstants.TABLE_ACTIONS.get(actionId);
			if (knownClass != null) {
				return knownClass;
			}
		}
		
		if ("pickerField".equals(ownerName) ||
				"lookupPickerField".equals(ownerName)) {
			String knownClass = CubaScreenConstants.PICKER_FIELD_ACTIONS.get(actionId);
			if (knownClass != null) {
				return knownClass;
			}
		}
		
		return "com.telsaria.cuba.gui.components.Action";
	}
	
	/**
	 * Does not read the XML: each qualified class name in CubaConstants.INFRASTRUCTURE becomes a
	 * variable named after its short class name with a lower-case first letter.
	 */
	private List<InjectableObject> gatherInfrastructure() {
		List<InjectableObject> objects = new ArrayList<InjectableObject>();
		for (String qualifiedClassName: CubaConstants.INFRASTRUCTURE) {
			String shortClassName = NamingUtil.getShortClassName(qualifiedClassName);
			String varName = NamingUtil.decapitalFirst(shortClassName);
			InjectableObject object = new InjectableObject(varName, shortClassName, qualifiedClassName, Type.INFRASTRUCTURE);
			objects.add(object);
		}
		
		this.sortByVariableName(objects);
		return objects;
	}
	
	private List<InjectableObject> gatherDatasources() {
		Node dsContextTag = this.xmlHelper.getNodeByName("dsContext");
		if (dsContextTag == null) {
			return EMPTY_INJECTABLE_OBJECTS_LIST;
		}
		
		List<InjectableObject> objects = new ArrayList<InjectableObject>();
		DatasourceService service = new DatasourceService();
		objects.addAll(service.gatherDatasources(dsContextTag));
		
		this.sortByVariableName(objects);
		return objects;
	}
	
	/**
	 * Uses the scanned file's project. The service names come back unordered, so the sort gives a
	 * stable list. For example, com.example.FooService becomes variable fooService of type
	 * FooService.
	 */
	private List<InjectableObject> gatherMiddlewareServices() {
		IProject project = this.xmlFile.getProject();
		MiddlewareServiceSearch search = new MiddlewareServiceSearch();
		Set<String> serviceNames = search.getMiddlewareServices(project);
		
		List<InjectableObject> services = new ArrayList<InjectableObject>();
		for (String serviceFullName: serviceNames) {
			String serviceName = NamingUtil.getShortClassName(serviceFullName);
			InjectableObject service = new InjectableObject(
					NamingUtil.decapitalFirst(serviceName), serviceName, serviceFullName, Type.SERVICE);
			services.add(service);
		}
		
		this.sortByVariableName(services);
		return services;
	}

	private List<InjectableObject> gatherComponents() {
		Node layoutTag = this.xmlHelper.getNodeByName("layout");

		if (layoutTag == null) {
			return EMPTY_INJECTABLE_OBJECTS_LIST;
		}
		
		return this.gatherNestedComponents(layoutTag);
	}
	
	/**
	 * Depth-first and flattened: a known component with an id is added, followed by its own nested
	 * components. Elements unknown to ComponentLibrary, or without an id, are not descended into,
	 * so components inside them are not collected. Each level sorts its own list, and the caller
	 * re-sorts the combined list.
	 */
	private List<InjectableObject> gatherNestedComponents(Node layoutTag) {
		List<InjectableObject> objects = new ArrayList<InjectableObject>();
		NodeList children = layoutTag.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			
			if (ComponentLibrary.knownComponent(node.getNodeName())) {
				String fullClassType = ComponentLibrary.getComponentClass(node.getNodeName());
				String classType = NamingUtil.getShortClassName(fullClassType);
				
				String id = this.xmlHelper.getNodeIdValue(node);
				if (id != null) {
					InjectableObject component = new InjectableObject(
							id, classType, fullClassType, Type.COMPONENT);
					objects.add(component);
					objects.addAll(this.gatherNestedComponents(node));
				}
			}
		}
		
		this.sortByVariableName(objects);
		return objects;
	}

	/**
	 * Sorts in place with String.compareTo, so upper-case letters order before lower-case ones.
	 */
	private void sortByVariableName(List<InjectableObject> objectList) {
		Collections.sort(objectList, new Comparator<InjectableObject>() {
			@Override
			public int compare(InjectableObject o1, InjectableObject o2) {
				return o1.getVariableName().compareTo(o2.getVariableName());
			}
		});
	}
	
}
