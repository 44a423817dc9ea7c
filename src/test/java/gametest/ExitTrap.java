package gametest;

import java.security.Permission;

/**
 * Keeps the test JVM alive through System.exit and tells the status. Outside com.ea., so
 * Robolectric leaves it uninstrumented: the checks it answers don't call back into the sandbox.
 */
public class ExitTrap extends SecurityManager {
    static class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        throw new ExitException(status);
    }

    /** Runs the code; answers the status it passed to System.exit, or null when it did not exit. */
    public static Integer exitStatus(Runnable code) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        try {
            code.run();
            return null;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitException) {
                    return ((ExitException) t).status;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
