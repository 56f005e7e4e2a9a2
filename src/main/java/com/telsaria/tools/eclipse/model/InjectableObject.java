package com.telsaria.tools.eclipse.model;

import com.telsaria.tools.eclipse.common.NamingUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the injection tree: a group, which has a name and no variable name, or an object
 * that can become an injected field of a screen controller.
 */
public class InjectableObject {

	public enum Type {
		COMPONENT,
		ACTION,
		DATASOURCE,
		INFRASTRUCTURE,
		SERVICE
	}

	private String name;
	private String variableName;
	private String shortClassName;
	private String fullClassName;
	private Type type;
	private String annotationClass = "javax.inject.Inject";
	private String annotationParams;
	private InjectableObject parent;
	private List<InjectableObject> children = new ArrayList<InjectableObject>();

	/**
	 * Creates the root of a tree.
	 */
	public InjectableObject() {
	}

	/**
	 * Creates a group.
	 */
	public InjectableObject(String name, InjectableObject parent, Type type) {
		this.name = name;
		this.parent = parent;
		this.type = type;
	}

	public InjectableObject(String variableName, String shortClassName, String fullClassName, Type type) {
		this.name = variableName;
		this.variableName = variableName;
		this.shortClassName = shortClassName;
		this.fullClassName = fullClassName;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getVariableName() {
		return variableName;
	}

	public Type getType() {
		return type;
	}

	public String getAnnotationClass() {
		return annotationClass;
	}

	public void setAnnotationClass(String annotationClass) {
		this.annotationClass = annotationClass;
	}

	public void setAnnotationParams(String annotationParams) {
		this.annotationParams = annotationParams;
	}

	/**
	 * @return the annotation as written in the code, e.g. @Inject or @Named("table.edit")
	 */
	public String getAnnotation() {
		String annotation = "@" + NamingUtil.getShortClassName(annotationClass);
		if (annotationParams != null)
			annotation += "(\"" + annotationParams + "\")";
		return annotation;
	}

	/**
	 * @return the field's type and name, e.g. "Table usersTable"
	 */
	public String getFieldString() {
		return shortClassName + " " + variableName;
	}

	public List<String> getImports() {
		return Collections.singletonList(fullClassName);
	}

	public InjectableObject getParent() {
		return parent;
	}

	public List<InjectableObject> getChildren() {
		return children;
	}

	public void addChild(InjectableObject child) {
		child.parent = this;
		children.add(child);
	}

	public void setChildren(List<InjectableObject> children) {
		this.children = new ArrayList<InjectableObject>();
		for (InjectableObject child : children)
			addChild(child);
	}

	public void removeChild(InjectableObject child) {
		children.remove(child);
	}
}
