package com.quabera.onvu360;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Robolectric's extractor as a device's: unselecting a track that is not selected does nothing
 * (Robolectric's own shadow throws, which VideoTester's unselect-all step would hit).
 * Registered for all tests in robolectric.properties (shadows=...).
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void unselectTrack(int index) {
        try {
            super.unselectTrack(index);
        } catch (IllegalStateException notSelected) {
            // not selected: nothing to do
        }
    }
}
