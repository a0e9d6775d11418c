// Stand-in for Luban's CompressionPredicate (top.zibin.luban, not served by a registry):
// own code, written from the project's callers. False leaves the file as it is.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
