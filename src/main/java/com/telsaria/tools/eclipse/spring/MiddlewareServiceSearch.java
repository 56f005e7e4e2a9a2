/*
 * Collects fully qualified middleware service names for a project by reading Spring context XML
 * files. getMiddlewareServices first builds the module list, which is the project plus the
 * projects that reference it. It then finds the context files that each application context names
 * in its cuba.springContextConfig property, extracts the remote service names from each file, and
 * adds the fixed ServiceLibrary names. Results go into a hash set, so duplicates collapse and no
 * order is kept.
 */
package com.telsaria.tools.eclipse.spring;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.common.LogWrapper;
import com.telsaria.tools.eclipse.common.NamingUtil;
import com.telsaria.tools.eclipse.common.Workspace;
import com.telsaria.tools.eclipse.common.XmlHelper;
import com.telsaria.tools.eclipse.metadata.context.ApplicationContext;
import com.telsaria.tools.eclipse.metadata.context.ApplicationContextService;
import com.telsaria.tools.eclipse.model.ServiceLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MiddlewareServiceSearch {

	/**
	 * Taken from the running plugin when the search object is created; used only to report context
	 * files that fail to load.
	 */
	private LogWrapper logger = CubaPlugin.getDefault().getLogWrapper();
	
	private static final Set<String> EMPTY_STRING_SET = Collections.emptySet();
	
	/**
	 * A null project yields the shared immutable empty set; any other project yields a new mutable
	 * HashSet.
	 */
	public Set<String> getMiddlewareServices(IProject project) {
		if (project == null) {
			return EMPTY_STRING_SET;
		}

		Set<String> services = new HashSet<String>();
		List<IProject> modulesToScan = this.getModulesToScan(project);
		
		List<IFile> springContextFiles = this.gatherSpringContextFiles(modulesToScan);
		for (IFile file: springContextFiles) {
			services.addAll(this.getServicesInFile(file));
		}
		
		services.addAll(Arrays.asList(ServiceLibrary.SERVICES));
		return services;
	}

	private List<IProject> getModulesToScan(IProject project) {
		List<IProject> dependentModules = this.getDependentModules(project);
		List<IProject> modulesToScan = new ArrayList<IProject>();
		modulesToScan.add(project);
		modulesToScan.addAll(dependentModules);
		return modulesToScan;
	}
	
	// returns modules referencing specified project,
	// skipping those whose location contains the project's location
	private List<IProject> getDependentModules(IProject project) {
		// Copied so that entries can be removed. A referencing project is dropped when its
		// location encloses this project's location; for example, a project at /ws/app/core
		// drops a referencing project at /ws/app, and one at /ws/app-core keeps it. Decrementing
		// i after a removal keeps the next element from being skipped.
		List<IProject> referencingProjects = new ArrayList<IProject>(Arrays.asList(project.getReferencingProjects()));
		for (int i = 0; i < referencingProjects.size(); i++) {
			IProject current = referencingProjects.get(i);
			if (current.getLocation().isPrefixOf(project.getLocation())) {
				referencingProjects.remove(i);
				i--;
			}
		}
		return referencingProjects;
	}
	
	/**
	 * Every file name from every context is looked up in every scanned module, so one file can be
	 * added more than once; the later set union absorbs the repeats. Contexts whose property is
	 * missing or empty contribute nothing.
	 */
	private List<IFile> gatherSpringContextFiles(List<IProject> modulesToScan) {
		List<IFile> result = new ArrayList<IFile>();
		ApplicationContextService contextService = new ApplicationContextService();
		List<ApplicationContext> contexts = contextService.getContexts(modulesToScan);
		Workspace workspace = CubaPlugin.getDefault().getWorkspace();
		
		for (ApplicationContext context: contexts) {
			List<IFile> appPropertyFiles = contextService.loadAppPropertyFiles(context);
			String springContextConfig = contextService.resolveAppProperty(appPropertyFiles, "cuba.springContextConfig");
			if (!StringUtils.isEmpty(springContextConfig)) {
				String[] fileNames = NamingUtil.splitListOfFiles(springContextConfig);
				for (String fileName: fileNames) {
					for (IProject iProject: modulesToScan) {
						IFile xmlFile = workspace.findFile(iProject, fileName);
						if (xmlFile != null) {
							result.add(xmlFile);
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Parse failures are logged and give an empty set. A service name is the value attribute of an
	 * entry element that sits inside a property named remoteServices, whose enclosing bean has a
	 * class name containing ProxyBeanCreator.
	 */
	private Set<String> getServicesInFile(IFile file) {
		XmlHelper xmlHelper = null;
		try {
			xmlHelper = new XmlHelper(file.getLocation().toOSString());
		} catch (ParserConfigurationException | SAXException | IOException e) {
			this.logger.error("Failed to load XmlDocument", e);
			return EMPTY_STRING_SET;
		}
		
		Set<String> services = new HashSet<String>();
		
		NodeList entries = xmlHelper.getElementsByName("entry");
		for (int entryIndex = 0; entryIndex < entries.getLength(); entryIndex++) {
			Node entryNode = entries.item(entryIndex);
			
			Node parent = xmlHelper.findParentByName(entryNode, "property");
			Node propertyAttribute = xmlHelper.getAttributeByName(parent, "name");
			if (propertyAttribute != null && "remoteServices".equals(propertyAttribute.getNodeValue())) {
				parent = xmlHelper.findParentByName(parent, "bean");
				Node beanAttribute = xmlHelper.getAttributeByName(parent, "class");
				if (beanAttribute != null && beanAttribute.getNodeValue().contains("ProxyBeanCreator")) {
					Node entryAttribute = xmlHelper.getAttributeByName(entryNode, "value");
					if (entryAttribute != null) {
						services.add(entryAttribute.getNodeValue());
					}
				}
			}
		}
		
		return services;
	}

}
