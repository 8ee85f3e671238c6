// Stand-in for Chaquopy's com.chaquo.python.PyObject: a module, or the text of a call's result.
// callAttr runs the function in python3 with src/main/python (or -Dpython.path) on sys.path;
// string, number and boolean arguments travel as JSON on standard input.
package com.chaquo.python;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PyObject {
    private static final String RUNNER = "import importlib, json, sys\n"
            + "call = json.load(sys.stdin)\n"
            + "result = getattr(importlib.import_module(call['module']), call['function'])(*call['args'])\n"
            + "sys.stdout.write(result if isinstance(result, str) else json.dumps(result))\n";
    private final String module;
    private final String value;

    PyObject(String module, String value) { this.module = module; this.value = value; }

    /**
     * Each call starts a fresh python3 process, so module state never carries over between calls,
     * unlike Chaquopy's single embedded interpreter. Arguments must also be JSON values.
     */
    public PyObject callAttr(String function, Object... args) {
        try {
            JSONArray arguments = new JSONArray();
            for (Object arg : args) arguments.put(arg);
            byte[] call = new JSONObject().put("module", module).put("function", function)
                    .put("args", arguments).toString().getBytes(StandardCharsets.UTF_8);
            ProcessBuilder builder = new ProcessBuilder("python3", "-c", RUNNER);
            builder.environment().put("PYTHONPATH", System.getProperty("python.path", "src/main/python"));
            builder.environment().put("PYTHONIOENCODING", "utf-8");
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process process = builder.start();
            try (OutputStream in = process.getOutputStream()) { in.write(call); }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream result = process.getInputStream()) { result.transferTo(out); }
            if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IllegalStateException("Python call " + module + "." + function + " failed");
            }
            // The result comes back as text only, not a live Python object.
            return new PyObject(null, out.toString(StandardCharsets.UTF_8.name()));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public String toString() { return value != null ? value : "<module '" + module + "'>"; }
}
