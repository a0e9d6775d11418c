// Stand-in for AndroidVideoCache (com.danikula.videocache, not served by a registry): own code,
// written from the project's callers.
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
