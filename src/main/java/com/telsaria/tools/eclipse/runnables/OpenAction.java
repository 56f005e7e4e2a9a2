package com.telsaria.tools.eclipse.runnables;

import com.telsaria.tools.eclipse.CubaPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens a file in its editor in the active page, at the given line if there is one. Runs on the
 * UI thread.
 */
public class OpenAction implements Runnable {
	private final IFile file;
	private final int line;

	public OpenAction(IFile file) {
		this(file, 0);
	}

	/**
	 * @param line - line number, counted from 1
	 */
	public OpenAction(IFile file, int line) {
		this.file = file;
		this.line = line;
	}

	@Override
	public void run() {
		try {
			IEditorPart editor = IDE.openEditor(
					CubaPlugin.getActiveWorkbenchWindow().getActivePage(), file);
			ITextEditor textEditor = editor == null ? null : editor.getAdapter(ITextEditor.class);
			if (line > 0 && textEditor != null) {
				IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
				IRegion region = document.getLineInformation(line - 1);
				textEditor.selectAndReveal(region.getOffset(), 0);
			}
		} catch (PartInitException | BadLocationException e) {
			CubaPlugin.getDefault().getLogWrapper().error("Failed to open " + file.getFullPath(), e);
		}
	}
}
