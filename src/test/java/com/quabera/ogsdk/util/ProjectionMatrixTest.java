package com.quabera.ogsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectionMatrixTest
{
    // The optical axis through the matrix onDrawFrame builds for a ceiling mount (roll 0) on a
    // 1280 x 720 view: clip x, y, z, w.
    private static double[] axisInClipSpace( double pan, double tilt, double zoom )
    {
        ProjectionMatrix projectionMatrix = new ProjectionMatrix();
        projectionMatrix.rotateZAxis(0.0);
        projectionMatrix.rotateZAxis(90.0 - pan);
        projectionMatrix.rotateXAxis(-tilt);
        projectionMatrix.scale(1.0, 1.0, -1.0);
        projectionMatrix.translate(0.0, 0.0, -1.0);
        projectionMatrix.frustrum(zoom, 0.1f, 30.0f, 1280.0, 720.0);
        double[] m = projectionMatrix.get();
        double[] clip = new double[4];
        for (int row = 0; row < 4; row++)
        {
            // Column-major, the point (0, 0, 1, 1).
            clip[row] = m[8 + row] + m[12 + row];
        }
        return clip;
    }

    @Test
    public void defaultCeilingViewCentresTheOpticalAxisInFront()
    {
        double[] clip = axisInClipSpace(90.0, 0.0, 90.0);
        assertEquals(0.0, clip[0], 1e-9);
        assertEquals(0.0, clip[1], 1e-9);
        assertTrue(clip[2] >= 0.0);
        assertTrue(clip[3] > 0.0);
    }

    @Test
    public void tiltMovesTheAxisDownTheScreen()
    {
        // Looking out from the ceiling, the floor under the camera stays below the view's centre.
        double[] clip = axisInClipSpace(90.0, 45.0, 90.0);
        assertEquals(0.0, clip[0], 1e-9);
        assertTrue(clip[1] / clip[3] < -0.1);
        assertTrue(clip[2] >= 0.0);
    }
}
