/*
 * Adapts an InjectableObject tree to a JFace tree viewer: the input's children are the top rows,
 * and each node's children and parent come straight from the model.
 */
package com.telsaria.tools.eclipse.providers;

import com.telsaria.tools.eclipse.model.InjectableObject;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The tree of InjectableObject children below the input root.
 */
public class InjectionContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// The input and every element must be an InjectableObject; any other object fails the
		// cast.
		return ((InjectableObject) parentElement).getChildren().toArray();
	}

	@Override
	public Object getParent(Object element) {
		return ((InjectableObject) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		return !((InjectableObject) element).getChildren().isEmpty();
	}
}
