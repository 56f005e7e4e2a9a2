package com.telsaria.tools.eclipse.metadata.datasource;

import com.telsaria.tools.eclipse.common.NamingUtil;
import com.telsaria.tools.eclipse.model.InjectableObject;
import com.telsaria.tools.eclipse.model.InjectableObject.Type;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the datasources declared in a screen descriptor.
 */
public class DatasourceService {
    private static final String PACKAGE = "com.telsaria.cuba.gui.data.";

    /**
     * Each element with an id under dsContext, at any depth, whose tag names a datasource becomes
     * an object of that datasource class, e.g. collectionDatasource gives CollectionDatasource.
     */
    public List<InjectableObject> gatherDatasources(Node dsContext) {
        List<InjectableObject> datasources = new ArrayList<InjectableObject>();
        NodeList elements = ((Element) dsContext).getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String id = element.getAttribute("id");
            if (element.getTagName().endsWith("atasource") && !id.isEmpty()) {
                String className = NamingUtil.capitalFirst(element.getTagName());
                datasources.add(new InjectableObject(id, className, PACKAGE + className, Type.DATASOURCE));
            }
        }
        return datasources;
    }
}
