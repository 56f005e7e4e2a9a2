/*
 * Runs a small HTTP listener on the loopback address that lets an outside tool ask Eclipse to
 * import a project tree and open a file in it. updateState reads two preferences and starts, stops
 * or restarts the nested server to match them. The server thread handles one connection at a time:
 * it checks the GET request line, parses the query into parameters, then opens or loads the root
 * project and each folder under its modules directory, refreshes them, creates a debug launch
 * configuration and a working set, and queues the requested file for opening on the UI thread.
 */
package com.telsaria.tools.eclipse.integration;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.common.LogWrapper;
import com.telsaria.tools.eclipse.common.Workspace;
import com.telsaria.tools.eclipse.runnables.OpenAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

public class StudioIntegration {

    /**
     * One server object lives as long as this class and is reused across restarts; only its port,
     * thread and socket change.
     */
    private IntegrationServer integration = new IntegrationServer();

    private static final String MODULES_FOLDER_NAME = "modules";

    /**
     * Can be called repeatedly: when disabled the server stops; on an unchanged port it is only
     * restarted if its thread has died; on a new port the old listener is stopped and joined
     * before starting again, e.g. running on 8080 with preference 9090 gives stop, setPort(9090),
     * start.
     */
    public void updateState() {
        IPreferenceStore store = CubaPlugin.getDefault().getPreferenceStore();

        //read current configuration statements
        boolean enabled = store.getBoolean("IntegrationEnabled");
        int port = store.getInt("ListeningPort");

        if (!enabled) {
            integration.stop();
            return;
        }

        if (port == integration.getPort()) {
            if (!integration.isRunning()) {
                integration.start();
            }
            return;
        }

        integration.stop();
        integration.setPort(port);
        integration.start();
    }
    
    private static class IntegrationServer implements Runnable {

        private LogWrapper logger;
        private Thread server;
        private ServerSocket socket;
        private int port;

        public IntegrationServer() {
            logger = CubaPlugin.getDefault().getLogWrapper();
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }

        /**
         * Closing the socket makes the blocked accept in run throw, which ends the loop and the
         * thread; join waits for that exit so the next start cannot overlap it. If binding failed,
         * the thread has already ended and this returns at once.
         */
        public void stop() {
            if (!isRunning()) {
                return;
            }

            try {
                socket.close();
                server.join();
            } catch (IOException e) {
                logger.warning("Integration server is already stopped", e);
            } catch (InterruptedException ignored) {
                //interrupted from outside
            }
        }

        public boolean isRunning() {
            if (server == null) {
                return false;
            }

            return server.isAlive();
        }

        public void start() {
            server = new Thread(this);
            server.setDaemon(true);
            server.start();
        }

        @Override
        public void run() {
            try {
                // Binding to the loopback address accepts only local connections, and a backlog of
                // 0 lets the library use its default queue length. A bind failure is logged and
                // ends the thread, so isRunning then reports false.
                socket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                logger.error("Server startup failed due to IOException", e);
                return;
            }

            boolean isAlive = true;

            while (isAlive) {
                Socket connection;

                try {
                    // Blocks until a client connects or stop closes the socket; only an accept
                    // failure reaches the outer catch and ends the loop.
                    connection = socket.accept();

                    // Closing these streams closes the connection, so each connection carries
                    // exactly one request.
                    try (InputStream is = connection.getInputStream();
                         OutputStream os = connection.getOutputStream()) {

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os));

                        process(reader, writer);
                    } catch (IOException e) {
                        //a failed connection does not stop the server
                        logger.warning("Integration request failed", e);
                    }
                } catch (IOException e) {
                    isAlive = false;
                }
            }
        }

        /**
         * Only the request line is read; headers and body are ignored. Replies use bare \n line
         * endings, and each branch flushes because the PrintWriter buffers and closing the raw
         * streams does not flush it.
         */
        private void process(BufferedReader reader, PrintWriter writer) throws IOException {
            // read first line
            String request = reader.readLine();

            //connection closed without a request
            if (request == null) {
                return;
            }

            //only GET requests over HTTP 1.1 are accepted
            if (!request.startsWith("GET ") || !request.endsWith(" HTTP/1.1")) {
                writer.print("HTTP/1.1 400 Bad Request\n\n");
                writer.print("Invalid request");
                writer.flush();
                return;
            }

            // Strips the 4-character GET prefix and 9-character HTTP/1.1 suffix: GET
            // /?project=p&open=f HTTP/1.1 becomes /?project=p&open=f, and the substring(2) below
            // leaves project=p&open=f.
            request = request.substring(4, request.length() - 9);

            //must contain parameters after the leading "/?"
            if (request.length() <= 2) {
                writer.print("HTTP/1.1 400 Bad Request\n\n");
                writer.print("Invalid parameters");
                writer.flush();
                return;
            }

            request = request.substring(2);

            Map<String, String> parameters = parseRequest(request);

            //both parameters are required
            if (!parameters.containsKey("project") || !parameters.containsKey("open")) {
                writer.print("HTTP/1.1 400 Bad Request\n\n");
                writer.print("Invalid parameters");
                writer.flush();
                return;
            }

            processRequest(parameters, writer);
        }

        /**
         * Splits on & and then on =: open=f maps open to f, a bare key like open maps to itself,
         * a=b=c keeps only b, and a repeated key keeps the last value. Values are not URL-decoded.
         */
        private Map<String, String> parseRequest(String request) {
            Map<String, String> parameters = new HashMap<>();

            for(String entry : request.split("&")) {
                String[] split = entry.split("=");

                if(split.length > 1)
                    parameters.put(split[0], split[1]);
                else
                    parameters.put(split[0], split[0]);
            }

            return parameters;
        }

        private void processRequest(Map<String, String> parameters, PrintWriter out) {
            //find project path
            String rootProjectPath = parameters.get("project");

            // An .ipr project parameter is replaced by its parent folder, so a/app/app.ipr becomes
            // a/app.
            if(rootProjectPath.endsWith(".ipr"))
                rootProjectPath = rootProjectPath.substring(0, rootProjectPath.lastIndexOf('/'));

            String open = parameters.get("open");
            String[] openParameters = open.split("::");

            String filepath = openParameters[0];

            out.print("HTTP/1.1 200 OK\nContent-Type: text/plain; charset=utf-8\n\n");

            Map<String, String> projects = getNestedProjectsPath(rootProjectPath);
            // The root name is the text after the last platform file separator; a file path
            // outside any module targets the root project.
            String rootProjectName = rootProjectPath.substring(rootProjectPath.lastIndexOf(File.separator) + 1);
            String targetProjectName = getTargetProjectName(filepath);

            if(targetProjectName == null)
                targetProjectName = rootProjectName;

            // The root is added last, so its path replaces a module folder that has the same name.
            projects.put(rootProjectName, rootProjectPath);

            Workspace workspace = CubaPlugin.getDefault().getWorkspace();

            IProject project = null;
            IContainer debugConfigContainer = null;

            // In one pass each project is looked up, loaded if unknown and opened, and the target
            // and root are picked out by name; a project that was found is refreshed even if
            // opening it threw.
            for(Map.Entry<String, String> entry : projects.entrySet()) {
                IProject currentProject = null;
                try {
                    currentProject = workspace.getProject(entry.getValue());

                    if (currentProject == null) {
                        currentProject = workspace.loadProject(entry.getValue());
                    }

                    if (currentProject != null && !currentProject.isOpen()) {
                        currentProject.open(null);
                    }

                    if (entry.getKey().equals(targetProjectName)) {
                        project = currentProject;
                    }

                    if (entry.getKey().equals(rootProjectName)) {
                        debugConfigContainer = currentProject.getFolder(".settings");
                    }
                } catch (CoreException e) {
                    logger.error("Failed to open project '" +
                        projects.get(targetProjectName) + "' due to CoreException, ", e);
                }

                try {
                    if (currentProject != null) {
                        currentProject.refreshLocal(IResource.DEPTH_INFINITE, null);
                    }
                } catch (CoreException e) {
                    logger.error("Failed to refresh project '" + 
                            projects.get(targetProjectName) + "' due to CoreException, ", e);
                }
            }

            try {
                CubaPlugin
                    .getDefault()
                    .getLaunchManager()
                    .createRemoteDebugLaunchConfiguration(rootProjectName, 8787, debugConfigContainer);
            } catch (CoreException e) {
                logger.error("Failed to create debug launch configuration due to CoreException, ", e);
            }

            CubaPlugin
                .getDefault()
                .getWorkingSetManager()
                .createWorkingSet(rootProjectName, projects);

            //open editor
            if (project != null) {
                IFile target = workspace.findFile(project, filepath);

                if (target != null) {
                    OpenAction action;

                    try {
                        // A missing or non-numeric line part, as in open=f or open=f::x, opens the
                        // file without moving to a line.
                        int line = Integer.parseInt(openParameters[1]);
                        action = new OpenAction(target, line);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        action = new OpenAction(target);
                    }

                    // Editors must be opened on the SWT UI thread and this runs on the listener
                    // thread, so the action is queued and the OK reply goes out before the editor
                    // opens.
                    Display.getDefault().asyncExec(action);

                    out.print("OK. File is opened successfully\n");
                } else {
                    out.print("Specified file is not found in the project directory\n");
                }
            } else {
                out.print("Project is not opened, please check the eclipse log for detailed information\n");
            }

            out.flush();
        }

        /**
         * Maps each immediate subfolder of root/modules from name to path; when the folder is
         * missing or unreadable, listFiles returns null and the map is empty.
         */
        private Map<String, String> getNestedProjectsPath(String root) {
            IPath path = new Path(root);
            File folder = new File(path.append(MODULES_FOLDER_NAME).toString());

            Map<String, String> nested = new HashMap<>();

            File[] entries = folder.listFiles();
            if (entries == null) return nested;

            for(File fileEntry : entries)
                if(fileEntry.isDirectory())
                    nested.put(fileEntry.getName(), fileEntry.getPath());

            return nested;
        }

        /**
         * Takes the segment after the first occurrence of modules: with / as File.separator,
         * modules/core/src/A.java gives core. Returns null if modules is absent or no separator
         * follows the module name.
         */
        private String getTargetProjectName(String filePath) {
            int index = filePath.indexOf(MODULES_FOLDER_NAME);
            if(index < 0) return null;

            String name = filePath.substring(index + MODULES_FOLDER_NAME.length() + 1);

            index = name.indexOf(File.separator);
            if(index < 0) return null;

            return name.substring(0, index);
        }

    }

}
