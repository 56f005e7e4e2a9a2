/*
 * Drives the plugin's local HTTP listener through raw sockets: a request carries project and open
 * parameters, and the plugin imports projects, opens the file at a line and answers in plain text.
 * The first test builds an on-disk tree with root and module .project files, then checks the
 * imported projects, the working set, a launch configuration and the editor selection. The second
 * sends malformed requests and changes the enable and port preferences, calling updateState after
 * each change. send does the socket exchange on another thread while the calling thread waits in
 * TestUtil.waitUntil.
 */
package com.telsaria.tools.eclipse.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaria.tools.eclipse.CubaPlugin;
import com.telsaria.tools.eclipse.TestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class StudioIntegrationTest {

    @Test
    public void requestOpensProjectsAndFile() throws Exception {
        Path root = Files.createTempDirectory("studio").resolve("app");
        for (String module : new String[] {"", "modules/core/", "modules/web/"}) {
            Files.createDirectories(root.resolve(module));
            // The module name lies between "modules/" and the trailing slash: "modules/core/"
            // gives substring(8, 12), "core"; the root gets "app".
            String name = module.isEmpty() ? "app" : module.substring(8, module.length() - 1);
            Files.writeString(root.resolve(module + ".project"), "<projectDescription><name>" + name
                    + "</name></projectDescription>\n");
        }
        Path source = root.resolve("modules/core/src/com/x/Foo.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package com.x;\n\npublic class Foo {\n\tint a;\n}\n");
        // The port is read from preferences, where the running listener is expected.
        int port = CubaPlugin.getDefault().getPreferenceStore().getInt("ListeningPort");

        String answer = send(port, "GET /?project=" + root.resolve("app.ipr") + "&open=" + source + "::4 HTTP/1.1");
        assertTrue(answer.startsWith("HTTP/1.1 200 OK") && answer.endsWith("OK. File is opened successfully\n"), answer);
        IProject app = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
        IProject core = ResourcesPlugin.getWorkspace().getRoot().getProject("core");
        IProject web = ResourcesPlugin.getWorkspace().getRoot().getProject("web");
        assertTrue(app.isOpen() && core.isOpen() && web.isOpen());
        IAdaptable[] elements = PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSet("app").getElements();
        assertEquals(new HashSet<>(Arrays.asList(app, core, web)), new HashSet<>(Arrays.asList(elements)));
        ILaunchConfiguration launch = DebugPlugin.getDefault().getLaunchManager()
                .getLaunchConfiguration(app.getFile(".settings/app.launch"));
        assertEquals("8787", launch.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map<String, String>) null).get("port"));
        assertTrue(TestUtil.waitUntil(() -> CubaPlugin.getActiveEditor() != null
                && core.getFile("src/com/x/Foo.java").equals(TestUtil.activeFile())));
        assertEquals(3, ((ITextSelection) CubaPlugin.getActiveEditor().getSite().getSelectionProvider().getSelection()).getStartLine());

        // Here project is the root folder itself rather than a file in it.
        answer = send(port, "GET /?project=" + root + "&open=" + root.resolve("modules/core/Missing.java") + "::1 HTTP/1.1");
        assertTrue(answer.endsWith("Specified file is not found in the project directory\n"), answer);

        //a project without modules, and a file without a line
        answer = send(port, "GET /?project=" + root.resolve("modules/core") + "&open=" + source + " HTTP/1.1");
        assertTrue(answer.endsWith("OK. File is opened successfully\n"), answer);
    }

    @Test
    public void badRequestsAndPreferences() throws Exception {
        IPreferenceStore store = CubaPlugin.getDefault().getPreferenceStore();
        int port = store.getInt("ListeningPort");
        // A POST, a GET with no query, one with open but no project, and one with only an unknown
        // parameter must all get 400.
        for (String request : new String[] {"POST / HTTP/1.1", "GET / HTTP/1.1", "GET /?open=x::1 HTTP/1.1", "GET /?x HTTP/1.0"})
            assertTrue(send(port, request).startsWith("HTTP/1.1 400 Bad Request"), request);

        //a connection reset in the middle of a request leaves the server answering
        try (Socket reset = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Linger with timeout zero makes close send a TCP reset, cutting off the half-sent
            // request.
            reset.setSoLinger(true, 0);
            reset.getOutputStream().write("GET /?pro".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(send(port, "GET / HTTP/1.1").startsWith("HTTP/1.1 400"));

        // Port of a just-closed ServerSocket, free at that moment, used to move the listener.
        int otherPort;
        try (ServerSocket free = new ServerSocket(0)) {
            otherPort = free.getLocalPort();
        }
        try {
            // With integration off, connects are refused through all of send's retries, so it
            // returns "refused".
            store.setValue("IntegrationEnabled", false);
            CubaPlugin.getDefault().updateState();
            assertEquals("refused", send(port, "GET / HTTP/1.1"));

            store.setValue("IntegrationEnabled", true);
            store.setValue("ListeningPort", otherPort);
            CubaPlugin.getDefault().updateState();
            assertTrue(send(otherPort, "GET / HTTP/1.1").startsWith("HTTP/1.1 400"));
            assertEquals("refused", send(port, "GET / HTTP/1.1"));
        } finally {
            store.setToDefault("IntegrationEnabled");
            store.setToDefault("ListeningPort");
            CubaPlugin.getDefault().updateState();
        }
        assertTrue(send(port, "GET / HTTP/1.1").startsWith("HTTP/1.1 400"));
    }

    /**
     * Sends the request line from another thread, while this one runs the event loop, and
     * returns the answer, or "refused". The server may still be starting, so refused connections
     * are retried for a while.
     */
    private static String send(int port, String request) throws Exception {
        // The socket work runs on a pool thread so the calling thread can keep waiting in
        // waitUntil.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            for (int attempt = 0; ; attempt++) {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    OutputStream out = socket.getOutputStream();
                    // The first newline ends the request line and the second ends an empty header
                    // block.
                    out.write((request + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    InputStream in = socket.getInputStream();
                    // readAllBytes returns only once the server closes the connection, so the
                    // answer is all it sent.
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (ConnectException e) {
                    // Attempts 0 to 20 with 100 ms sleeps between them give about two seconds
                    // before "refused".
                    if (attempt == 20)
                        return "refused";
                    sleep();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Waits up to a minute; getNow(null) gives null if the answer has not arrived by then.
        TestUtil.waitUntil(answer::isDone, 60000);
        return answer.getNow(null);
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
