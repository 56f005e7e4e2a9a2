package com.telsaria.tools.eclipse.providers;

import com.telsaria.tools.eclipse.model.InjectableObject;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Shows a group by its name and an object by its type and variable name.
 */
public class InjectionLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		InjectableObject object = (InjectableObject) element;
		if (object.getVariableName() == null)
			return object.getName();
		return object.getFieldString();
	}
}
