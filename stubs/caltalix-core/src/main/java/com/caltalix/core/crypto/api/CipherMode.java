// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.crypto.api;

public enum CipherMode {
    PLAIN
}
