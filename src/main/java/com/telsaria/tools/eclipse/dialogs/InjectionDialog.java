/*
 * Shows a checkbox tree of injectable objects and keeps parent and child check marks consistent.
 * Checking a group checks its whole subtree, and checking a leaf recomputes its parent's checked
 * and grayed state. A separate checkbox chooses protected instead of private fields. Its value is
 * loaded from the plugin's dialog settings when the area is built and written back on close. The
 * same settings object also holds the dialog's bounds.
 */
package com.telsaria.tools.eclipse.dialogs;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.model.InjectableObject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

public class InjectionDialog extends CheckedTreeSelectionDialog {
	private static final String PROP_CREATE_PROTECTED_FIELDS = "InjectionDialog.createProtectedFields";
	
	private boolean isProtectedAccess;
	/**
	 * Plugin-wide dialog settings, shared by the protected-access flag and the window bounds.
	 */
	IDialogSettings settings;

	/**
	 * @param parent          - parent shell
	 * @param labelProvider   - tree label provider
	 * @param contentProvider - tree content provider
	 */
	public InjectionDialog(Shell parent, ILabelProvider labelProvider,
			ITreeContentProvider contentProvider) {
		super(parent, labelProvider, contentProvider);
		setTitle("Injection Dialog");
		setMessage("Choose Objects to Inject:");
		isProtectedAccess = false;
		settings = CubaPlugin.getDefault().getDialogSettings();
	}

	@Override
	public boolean close() {
		// Saved before super.close() disposes the widgets. The flag field outlives them, so the
		// handler can still read isProtectedAccess after open returns.
		settings.put(PROP_CREATE_PROTECTED_FIELDS, isProtectedAccess());
		CubaPlugin.getDefault().updateState();
		return super.close();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		
		final Button checkbox = new Button(container, SWT.CHECK);
		checkbox.setText("Use &protected access modifier");
		
		// An unset key reads as false, so the checkbox starts unchecked the first time.
		isProtectedAccess = settings.getBoolean(PROP_CREATE_PROTECTED_FIELDS);
		checkbox.setSelection(isProtectedAccess());
		checkbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isProtectedAccess = checkbox.getSelection();
			}
		});
		
		final CheckboxTreeViewer treeViewer = getTreeViewer();
		treeViewer.expandAll();
		treeViewer.addCheckStateListener(new ICheckStateListener() {
			// true if any child is selected
			private boolean childrenSelected;
			// true if all children are selected
			private boolean allChildrenSelected;

			public void checkStateChanged(CheckStateChangedEvent event) {
				if (event.getElement() instanceof InjectableObject) {
					InjectableObject element = (InjectableObject) event.getElement();
					if (element.getChildren().size() > 0) {
						// if it is a composite element, check/uncheck all children
						treeViewer.setSubtreeChecked(element, event.getChecked());
						// A group the user checks or unchecks is fully on or fully off, so it is
						// never shown grayed.
						treeViewer.setGrayed(element, false);
					} else {
						// if it is a leaf, check/uncheck parent
						InjectableObject parent = element.getParent();
						// Fills childrenSelected and allChildrenSelected, which the next two lines
						// read; they hold valid values only right after this call. Example: with
						// three children of which two are checked, count is 2, so the parent is
						// checked and grayed. With all three checked it is checked and not grayed,
						// and with none it is unchecked.
						checkChildrenSelected(parent, treeViewer);
						treeViewer.setChecked(parent, childrenSelected);
						treeViewer.setGrayed(parent, !allChildrenSelected);
					}
				}
			}

			/**
			 * Updates private variables 'childrenSelected' and 'allChildrenSelected'.
			 */
			private void checkChildrenSelected(InjectableObject parent, CheckboxTreeViewer treeViewer) {
				Object[] checkedElements = treeViewer.getCheckedElements();
				int count = 0;
				for (Object object : checkedElements) {
					for (Object child : parent.getChildren()) {
						// Matches by equals; the resulting count is compared below with the total
						// number of children.
						if (child.equals(object))
							count++;
					}
				}
				childrenSelected = count > 0;
				allChildrenSelected = count == parent.getChildren().size();
			}
		});
		
		// After "Select All", no element stays grayed
		getButton(IDialogConstants.SELECT_ALL_ID)
				.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Clear the grayed state of all grayed elements
						Object[] grayed = treeViewer.getGrayedElements();
						// Select All checks every element, so gray marks left by the leaf logic
						// would be stale; they are cleared here.
						for (Object object : grayed)
							treeViewer.setGrayed(object, false);
					}
				});
		return container;
	}

	public boolean isProtectedAccess() {
		return isProtectedAccess;
	}
	
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// Returning the plugin settings lets JFace save and restore the dialog's size and position
		// between openings.
		return this.settings;
	}
}
