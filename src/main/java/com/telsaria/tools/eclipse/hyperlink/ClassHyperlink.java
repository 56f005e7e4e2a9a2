/*
 * An editor hyperlink that holds a fully qualified class name and, when activated, looks for the
 * matching .java source in the plugin's workspace and opens it.
 */
package com.telsaria.tools.eclipse.hyperlink;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.common.NamingUtil;
import com.telsaria.tools.eclipse.runnables.OpenAction;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.swt.widgets.Display;

public class ClassHyperlink implements IHyperlink {

    private String location;
    private IRegion region;

    public ClassHyperlink(IRegion region, String text) {
        this.region = region;
        this.location = text;
    }

    @Override
    public IRegion getHyperlinkRegion() {
        return region;
    }

    @Override
    public String getTypeLabel() {
        return null;
    }

    @Override
    public String getHyperlinkText() {
        return "Open Class Declaration";
    }

    @Override
    public void open() {
        if(location == null) return;

        // The class name is turned into a relative path by NamingUtil and .java is appended; if no
        // file is found nothing opens, and the editor is opened later on the SWT UI thread.
        String path = NamingUtil.convertToPath(location);
        IFile file = CubaPlugin.getDefault().getWorkspace().findFile(path + ".java");

        if (file != null)
            Display.getDefault().asyncExec(new OpenAction(file));
    }

}
