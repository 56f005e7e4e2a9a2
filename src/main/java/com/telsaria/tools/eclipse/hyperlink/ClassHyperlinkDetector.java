/*
 * Grows the hyperlink offset to the surrounding run of dots and identifier characters, checks that
 * the run is a dotted name, and offers one ClassHyperlink over that span.
 */
package com.telsaria.tools.eclipse.hyperlink;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * Finds a fully qualified class name at the offset, e.g. com.x.FooScreen, and links it to its
 * declaration.
 */
public class ClassHyperlinkDetector extends AbstractHyperlinkDetector {

    @Override
    public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks) {
        IDocument document = textViewer.getDocument();
        int start = region.getOffset();
        int end = start;
        try {
            // Walks left, then right, from the offset; e.g. with the offset inside Foo in "x
            // com.x.Foo;" the span grows to com.x.Foo and stops at the space and the semicolon.
            while (start > 0 && isNamePart(document.getChar(start - 1)))
                start--;
            while (end < document.getLength() && isNamePart(document.getChar(end)))
                end++;

            String text = document.get(start, end - start);
            // At least one dot and a final identifier are required, so a lone word such as Foo, or
            // a run such as com.x. that ends in a dot, gives no link.
            if (!text.matches("([\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*\\.)+"
                    + "[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*"))
                return null;

            return new IHyperlink[] {new ClassHyperlink(new Region(start, end - start), text)};
        } catch (BadLocationException e) {
            return null;
        }
    }

    private boolean isNamePart(char c) {
        return c == '.' || Character.isJavaIdentifierPart(c);
    }
}
