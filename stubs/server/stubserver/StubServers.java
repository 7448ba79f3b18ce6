package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

/**
 * STAND-IN start for the two servers that cannot be had: the school web API
 * ({@link SchoolServer}, api.example) and the classroom server ({@link ClassroomServer},
 * global.roomhost.example and the other server areas), with their data from stubs/data (relative
 * to the working directory, the project root). The JVM must resolve the host names through
 * stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 */
public final class StubServers {
    private static boolean started;

    private StubServers() {
    }

    /**
     * Starts both servers once. A server whose address is already in use is taken to be running
     * already (started from another class loader of this JVM, such as another Robolectric sandbox).
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            SchoolServer schoolServer = new SchoolServer(Json.parseObject(Http.readFile("stubs/data/school.json")),
                    new File("stubs/data/covers"));
            ClassroomServer classroomServer = new ClassroomServer(Json.parseObject(Http.readFile("stubs/data/classroom.json")));
            try {
                schoolServer.start();
            } catch (BindException e) {
                // already running
            }
            try {
                classroomServer.start();
            } catch (BindException e) {
                // already running
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub servers could not start", e);
        }
        started = true;
    }
}
