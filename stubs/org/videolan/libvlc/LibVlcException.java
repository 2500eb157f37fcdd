// Stand-in for libVLC's LibVlcException, thrown when the player cannot be created.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
    private static final long serialVersionUID = 1L;
}
