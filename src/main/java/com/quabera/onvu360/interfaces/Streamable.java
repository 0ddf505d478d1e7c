package com.quabera.onvu360.interfaces;

/**
 * Provides an interface for streamable handlers so they may be started and stopped
 * in a uniform way.
 */

public interface Streamable {

    void start(String url, boolean force);
    void stop();

}
