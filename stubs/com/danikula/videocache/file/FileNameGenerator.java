// Stand-in for AndroidVideoCache (com.danikula.videocache, not served by a registry): own code,
// written from the project's callers.
package com.danikula.videocache.file;

/** Names the cache file of a URL. */
public interface FileNameGenerator {
    String generate(String url);
}
