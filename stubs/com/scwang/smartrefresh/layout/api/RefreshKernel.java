// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by a registry):
// own code, written from the project's callers and the widget/refreshHeader classes that implement it.
package com.scwang.smartrefresh.layout.api;

/** Handed to a header or footer when it is set up; the code calls none of its members. */
public interface RefreshKernel {
}
