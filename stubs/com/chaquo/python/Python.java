// Stand-in for Chaquopy's com.chaquo.python.Python (no registry here serves Chaquopy): runs a
// module of src/main/python with this machine's python3, one process per call.
package com.chaquo.python;

public class Python {
    /** Chaquopy's platform hook; the stand-in needs nothing from it. */
    public static class Platform {}

    private static volatile Python instance;

    public static boolean isStarted() { return instance != null; }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) { return new PyObject(name, null); }
}
