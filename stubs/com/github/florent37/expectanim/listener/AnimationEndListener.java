// Stand-in for the ExpectAnim library (com.github.florent37.expectanim, not served by a registry):
// own code, written from the project's callers.
package com.github.florent37.expectanim.listener;

import com.github.florent37.expectanim.ExpectAnim;

public interface AnimationEndListener {
    void onAnimationEnd(ExpectAnim expectAnim);
}
