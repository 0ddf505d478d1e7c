/*
 * Builds the mesh with the arguments the dewarper view uses and checks every vertex. Each vertex
 * must lie on the unit sphere and no more than 85 degrees from the optical axis. The axis point
 * must map to the image centre, and rim points to the matching place on the edge of the image
 * circle. Triangles come back as a flat array of five doubles per vertex: x, y, z, u, v.
 */
package com.quabera.ogsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GridMeshTest
{
    /**
     * One texel of the 1024-wide image, used as the tolerance for u and v.
     */
    private static final double STEP = 1.0 / 1024;

    @Test
    public void dewarperMeshMapsTheFieldOntoTheImageCircle()
    {
        // What DewarperGLSurfaceView.generateVertices asks for.
        GridMesh grid = new GridMesh();
        grid.GenerateMesh(25.6, new FisheyeConfig(512, 512, 170.0, 170.0, 512.0),
                1024, 1024, 1024, 1024, false, true);
        double[] triangles = grid.GetTriangles();
        // Three vertices of five doubles each gives 15 values per triangle.
        assertEquals(grid.GetTriangleCount() * 15, triangles.length);

        // The z of a point 85 degrees off the axis, about 0.087; no vertex may lie below it.
        double edgeZ = Math.cos(Math.toRadians(85.0));
        int onAxis = 0;
        int onRim = 0;
        for (int i = 0; i < triangles.length; i += 5)
        {
            double x = triangles[i], y = triangles[i+1], z = triangles[i+2];
            double u = triangles[i+3], v = triangles[i+4];
            assertEquals(1.0, x * x + y * y + z * z, 1e-9);
            assertTrue(z >= edgeZ - 1e-9);
            if (z > 1.0 - 1e-9)
            {
                assertEquals(0.5, u, STEP);
                assertEquals(0.5, v, STEP);
                onAxis++;
            }
            else if (Math.abs(z - edgeZ) < 1e-9)
            {
                // The rim, +x towards the image's right and +y towards its top.
                double sin = Math.sin(Math.toRadians(85.0));
                // For example, a rim vertex at x = sin 85°, y = 0 must get u = 1.0 and v = 0.5,
                // the right edge of the circle; +y goes to smaller v, towards the top.
                assertEquals(0.5 + 0.5 * x / sin, u, STEP);
                assertEquals(0.5 - 0.5 * y / sin, v, STEP);
                onRim++;
            }
        }
        // Both counts must be positive so the axis and rim checks are known to have run at least
        // once.
        assertTrue(onAxis > 0 && onRim > 0);
    }
}
