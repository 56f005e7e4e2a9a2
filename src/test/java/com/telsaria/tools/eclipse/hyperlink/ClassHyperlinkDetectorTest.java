/*
 * Tests the hyperlink detector contributed for XML descriptors in the default text editor, finding
 * it in the registry by id and asking it for links at offsets in the text. A link must span the
 * whole qualified class name, and opening it must activate that class's source. An offset outside
 * any class name yields null, and a name with no source leaves the descriptor active.
 */
package com.telsaria.tools.eclipse.hyperlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.telsaria.tools.eclipse.TestUtil.activeFile;
import static com.telsaria.tools.eclipse.TestUtil.page;

import com.telsaria.tools.eclipse.TestUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.HyperlinkDetectorDescriptor;
import org.junit.jupiter.api.Test;

public class ClassHyperlinkDetectorTest {
    /**
     * Three dotted names in different attributes; Missing has no source file in the project.
     */
    private static final String TEXT = "<window class=\"com.h.LinkScreen\">\n"
            + "<button action=\"com.h.Other\"/><label value=\"com.h.Missing\"/>\n</window>\n";

    @Test
    public void opensClassNamedInDescriptor() throws Exception {
        IProject project = TestUtil.createJavaProject("links");
        TestUtil.createFile(project, "src/com/h/LinkScreen.java", "package com.h;\n\npublic class LinkScreen {\n}\n");
        TestUtil.createFile(project, "src/com/h/Other.java", "package com.h;\n\npublic class Other {\n}\n");
        IFile descriptor = TestUtil.createFile(project, "src/com/h/link-screen.xml", TEXT);

        IEditorPart editor = IDE.openEditor(page(), descriptor);
        assertEquals("org.eclipse.ui.DefaultTextEditor", editor.getSite().getId());
        // The text viewer the detector needs is got through the ITextOperationTarget adapter of
        // the default text editor.
        ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
        IHyperlinkDetector detector = null;
        for (HyperlinkDetectorDescriptor candidate : EditorsUI.getHyperlinkDetectorRegistry().getHyperlinkDetectorDescriptors())
            if (candidate.getId().equals("com.telsaria.tools.eclipse.classHyperlinkDetector"))
                detector = candidate.createHyperlinkDetectorImplementation();

        // Offset 3 falls inside the tag name window, so no link is found.
        assertNull(detector.detectHyperlinks(viewer, new Region(3, 0), false));
        for (String name : new String[] {"LinkScreen", "Other"}) {
            // Clicks two characters into the simple name: LinkScreen starts at 21, so offset 23
            // must give the region from 15 with length 16, the whole of "com.h.LinkScreen".
            IHyperlink[] links = detector.detectHyperlinks(viewer, new Region(TEXT.indexOf(name) + 2, 0), false);
            assertEquals(new Region(TEXT.indexOf("com.h." + name), ("com.h." + name).length()), links[0].getHyperlinkRegion());
            links[0].open();
            assertTrue(TestUtil.waitUntil(() -> project.getFile("src/com/h/" + name + ".java").equals(activeFile())), name);
            // Brings the descriptor back to the front so the next link is opened from it.
            IDE.openEditor(page(), descriptor);
        }

        // A link is still returned for Missing; only opening it changes nothing visible.
        detector.detectHyperlinks(viewer, new Region(TEXT.indexOf("Missing"), 0), false)[0].open();
        TestUtil.waitUntil(() -> false, 1000);
        assertEquals(descriptor, activeFile());
    }
}
