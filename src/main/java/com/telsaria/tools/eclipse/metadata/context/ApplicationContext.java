/*
 * Pairs a context descriptor file with the kind of application it describes, and builds such pairs
 * in bulk for the context service.
 */
package com.telsaria.tools.eclipse.metadata.context;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

public class ApplicationContext {

    public enum Type {
        WEB_XML,
        DESCTOP_APP
    }
    private final IFile file;
    private final Type type;

    public ApplicationContext(IFile file, Type type) {
        this.file = file;
        this.type = type;
    }

    /**
     * A file given without a kind is treated as WEB_XML.
     */
    public ApplicationContext(IFile file) {
        this(file, Type.WEB_XML);
    }

    /**
     * @return context descriptor IFile (web.xml or template.jnlp) from which you can take app context parameters
     */
    public IFile getFile() {
        return file;
    }

    public Type getType() {
        return type;
    }


    /**
     * Wraps each file with the same type, keeping list order; an empty input gives an empty list.
     */
    public static List<ApplicationContext> factory(List<IFile> files, ApplicationContext.Type type) {
        List<ApplicationContext> result = new ArrayList<>();
        for (IFile file : files) {
            result.add(new ApplicationContext(file, type));
        }
        return result;
    }

}
