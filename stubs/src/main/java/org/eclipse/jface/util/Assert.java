// Stand-in (stubs/): for org.eclipse.jface.util.Assert, which the GEF 3.2 jars still call and current JFace dropped.
package org.eclipse.jface.util;

/**
 * Compatibility shim: org.eclipse.jface.util.Assert was deprecated in JFace 3.3 and later removed, but GEF/Draw2d 3.2
 * binaries call it (ActionRegistry, ZoomManager, ToolEntry, ...). Shipped as a fragment of org.eclipse.jface.
 * Delegates to org.eclipse.core.runtime.Assert semantics without requiring that bundle.
 */
public final class Assert {
    private Assert() { }

    /**
     * This exception class is public in this stub; in JFace it was a non-public nested class, so
     * callers there could not catch it by its type.
     */
    public static class AssertionFailedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public AssertionFailedException() { }
        public AssertionFailedException(String detail) { super(detail); }
    }

    public static boolean isLegal(boolean expression) { return isLegal(expression, ""); }

    public static boolean isLegal(boolean expression, String message) {
        if (!expression) throw new IllegalArgumentException(message);
        return expression;
    }

    public static void isNotNull(Object object) { isNotNull(object, ""); }

    public static void isNotNull(Object object, String message) {
        if (object == null) throw new AssertionFailedException("null argument:" + message);
    }

    public static boolean isTrue(boolean expression) { return isTrue(expression, ""); }

    public static boolean isTrue(boolean expression, String message) {
        if (!expression) throw new AssertionFailedException("Assertion failed: " + message);
        return expression;
    }
}
