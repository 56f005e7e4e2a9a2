/*
 * Finds web.xml and template.jnlp descriptors in given projects, works out the application
 * property files each one names, and reads a property from those files. For web.xml the list is
 * the appPropertiesConfig context-param. For a JNLP template, the main-class attribute leads to a
 * Java source whose getDefaultAppPropertiesConfig method is found with the JDT search engine, and
 * the string literal it returns is used. The listed names are then looked up in the descriptor's
 * own project.
 */
package com.telsaria.tools.eclipse.metadata.context;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.common.LogWrapper;
import com.telsaria.tools.eclipse.common.NamingUtil;
import com.telsaria.tools.eclipse.common.Workspace;
import com.telsaria.tools.eclipse.common.XmlHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApplicationContextService {

    private LogWrapper logger;
    private Workspace workspace;
    public static final String EMPTY_STRING = "";
    /**
     * Captures the literal of a statement like return "app.properties"; as group 1; a returned
     * variable or a concatenation does not match.
     */
    private static final Pattern RETURN_LITERAL = Pattern.compile("\\breturn\\s*\"([^\"]*)\"\\s*;");

    public ApplicationContextService() {
        workspace = CubaPlugin.getDefault().getWorkspace();
        logger = CubaPlugin.getDefault().getLogWrapper();
    }

    /**
     * Search for web.xml and template.jnlp in all projects modules
     * @return list of application contexts for the found files
     */
    public List<ApplicationContext> getContexts(List<IProject> modulesToScan) {
        // Each project adds its web.xml contexts first, then its template.jnlp contexts.
        List<ApplicationContext> contextFiles = new ArrayList<>();

        for(IProject iProject : modulesToScan) {
            contextFiles.addAll(ApplicationContext.factory(workspace.findFilesByName(iProject, "web.xml"), ApplicationContext.Type.WEB_XML));
            contextFiles.addAll(ApplicationContext.factory(workspace.findFilesByName(iProject, "template.jnlp"), ApplicationContext.Type.DESCTOP_APP));
        }

        return contextFiles;
    }

    /**
     * Create list of app property files of the context
     * @return list of property files IFiles
     */
    public List<IFile> loadAppPropertyFiles(ApplicationContext context) {
        // A null config, which only the desktop path returns, gives an empty list; the web.xml
        // path returns empty text instead of null when nothing is found.
        String appPropertiesConfig;
        if (context.getType().equals(ApplicationContext.Type.WEB_XML)) {
            appPropertiesConfig = getAppPropertiesConfigFromWebXml(context);
        } else {
            appPropertiesConfig = getAppPropertiesConfigFromDesktopApp(context);
        }

        if (appPropertiesConfig == null) return new ArrayList<>();

        List<IFile> propertiesFiles = new ArrayList<>();

        String[] propertyFileNames = NamingUtil.splitListOfFiles(appPropertiesConfig);

        for (String propertyFileName : propertyFileNames) {
            // Entries with a file: prefix are skipped; a classpath: prefix is stripped, so
            // classpath:app.properties is looked up as app.properties in the descriptor's project.
            if (propertyFileName.startsWith("file:")) continue;

            if (propertyFileName.startsWith("classpath:")) {
                propertyFileName = propertyFileName.substring("classpath:".length());
            }

            IFile foundFile = workspace.findFile(context.getFile().getProject(), propertyFileName);

            if (foundFile != null) {
                propertiesFiles.add(foundFile);
            }
        }

        return propertiesFiles;
    }

    /**
     * Returns String with web-context param appPropertiesConfig from web.xml
     *
     */
    private String getAppPropertiesConfigFromWebXml(ApplicationContext context) {
        return getContextParamFromWebXml(context.getFile(), "appPropertiesConfig");
    }


    /**
     * Returns the param-value of the first context-param whose param-name equals paramName
     * exactly, with no trimming; an unreadable file, no matching entry or a missing value all give
     * empty text.
     */
    private String getContextParamFromWebXml(IFile file, String paramName) {
        // We should skip parsing if parameter name is empty
        if (StringUtils.isEmpty(paramName)) return EMPTY_STRING;

        // Load web.xml file as DOM object
        XmlHelper xmlHelper = null;
        try {
            xmlHelper = new XmlHelper(file.getLocation().toOSString());
        } catch (SAXException | IOException | ParserConfigurationException ignored) {
            return EMPTY_STRING;
        }

        NodeList entries = xmlHelper.getElementsByName("context-param");
        if (entries == null) return EMPTY_STRING;

        // Find entry that has parameter name equal to the specified one
        // and get its value
        for (int nodeIndex = 0; nodeIndex < entries.getLength(); nodeIndex++) {
            Node contextNode = entries.item(nodeIndex);

            if (contextNode instanceof Element) {
                Element contextTag = (Element) contextNode;

                Node name = xmlHelper.getNodeByName(contextTag, "param-name");
                // Check node name
                if (name != null && paramName.equals(name.getTextContent())) {
                    // If node has param name that equals to our name, then get value from it
                    Node value = xmlHelper.getNodeByName(contextTag, "param-value");
                    if (value != null) {
                        return value.getTextContent();
                    }
                }
            }
        }
        return EMPTY_STRING;
    }

    private String getAppPropertiesConfigFromDesktopApp(ApplicationContext context){
        // A main-class such as a.b.App is turned into a relative path by NamingUtil, and .java is
        // appended before the lookup in the template's project.
        String classFullName = getDesctopAppClass(context.getFile());
        String path = NamingUtil.convertToPath(classFullName) + ".java";

        IFile appFile = workspace.findFile(context.getFile().getProject(), path);

        return getContextParamFromDesctop(appFile);
    }

    private String getContextParamFromDesctop(IFile file){
        // JavaCore.create gives null when the file cannot be mapped to a Java element; in that
        // case, or when no single matching method is found, the result is null.
        IJavaElement element = JavaCore.create(file);

        IMethod method = element == null ? null : findAppPropertiesConfigMethod(element);

        return method == null ? null : getAppPropertiesConfigFromMethod(method);
    }

    /**
     * Only the first matching return statement in the source counts; a method that returns
     * anything else gives null, while a failure to read the source gives empty text.
     */
    private String getAppPropertiesConfigFromMethod(IMethod method) {
        try {
            String source = method.getSource();

            //the value of a return statement that gives a single string literal
            Matcher matcher = RETURN_LITERAL.matcher(source);

            return matcher.find() ? matcher.group(1) : null;
        } catch (JavaModelException jme) {
            logger.error("Specified method does not contain any source code", jme);
        }

        return EMPTY_STRING;
    }

    /**
     * Searches only within the given element for declarations named exactly
     * getDefaultAppPropertiesConfig, and accepts exactly one match, so an overloaded or absent
     * method gives null.
     */
    private IMethod findAppPropertiesConfigMethod(IJavaElement appClass) {
        SearchPattern pattern = SearchPattern.createPattern(
            "getDefaultAppPropertiesConfig", //method name
            IJavaSearchConstants.METHOD,     //search for method
            IJavaSearchConstants.DECLARATIONS,
            SearchPattern.R_EXACT_MATCH
        );

        IJavaSearchScope scope = SearchEngine.createJavaSearchScope(new IJavaElement[] {appClass});

        SearchEngine searchEngine = new SearchEngine();
        MySearchRequestor requestor = new MySearchRequestor();

        try {
            searchEngine.search(
                    pattern,
                    new SearchParticipant[]{
                            SearchEngine.getDefaultSearchParticipant()
                    },
                    scope,
                    requestor,
                    null
            );

            while(!requestor.isDone());

            // Matches are read only after the waiting loop has seen endReporting set the
            // requestor's flag.
            List<SearchMatch> matches = requestor.getMatches();

            if(matches.size() != 1) return null;
            return (IMethod)matches.get(0).getElement();

        } catch (CoreException e) {
            logger.error("Failed to search method", e);
            return null;
        }
    }

    /**
     * Reads the main-class attribute of the application-desc element; a missing element or
     * attribute gives empty text, and a parse error is logged and also gives empty text.
     */
    private String getDesctopAppClass(IFile file){
        XmlHelper xmlHelper = null;
        try {
            xmlHelper = new XmlHelper(file.getLocation().toOSString());

            Node appDescriptionTag = xmlHelper.getNodeByName("application-desc");
            if (appDescriptionTag == null) return EMPTY_STRING;

            return StringUtils.defaultString(xmlHelper.getAttributeValueByName(appDescriptionTag, "main-class"));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            logger.error("Failed to find desctop App class", e);
            return EMPTY_STRING;
        }
    }

    /**
     * Resolve app.property using list of IFiles of .properties files and property name
     *
     * @param propertyFiles   files in which method will search property
     * @param propertyName    property to resolve
     * @return property value from the first readable file (null if it has no such property),
     *         or empty string if no file could be read
     */
    public String resolveAppProperty(List<IFile> propertyFiles, String propertyName) {
        // Example: with files A, which throws IOException, and B, the result is B's value and any
        // later files are never read; an empty list gives empty text.
        Properties allProperties = new Properties();
        for(IFile iFile : propertyFiles) {
            try(
                    InputStream input = new FileInputStream(iFile.getLocation().toOSString())
            ) {
                allProperties.load(input);
                return allProperties.getProperty(propertyName);
            } catch (IOException io) {
                logger.error("Failed to resolve property", io);
            }
        }

        return EMPTY_STRING;
    }

    /**
     * Collects every reported match and sets a done flag in endReporting, which the waiting loop
     * in findAppPropertiesConfigMethod polls.
     */
    private class MySearchRequestor extends SearchRequestor {
        private List<SearchMatch> matches;
        private boolean isDone;

        public MySearchRequestor() {
            matches = new ArrayList<>();
            isDone = false;
        }

        @Override
        public void acceptSearchMatch(SearchMatch match) throws CoreException {
            matches.add(match);
        }

        @Override
        public void endReporting() {
            super.endReporting();
            isDone = true;
        }

        public List<SearchMatch> getMatches() {
            return matches;
        }

        public boolean isDone() {
            return isDone;
        }
    }
}
