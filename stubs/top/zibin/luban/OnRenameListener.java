// Stand-in for Luban's OnRenameListener (top.zibin.luban, not served by a registry):
// own code, written from the project's callers. Gives the output name (without extension).
package top.zibin.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
