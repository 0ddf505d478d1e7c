package com.quabera.ogsdk.util;

/**
 * A polar grid over the fisheye's field: rings of equal angle from the optical axis, cut into
 * equal sectors. Each vertex is a direction (x, y, z) on the unit sphere, the optical axis on +z,
 * +x towards the image's right and +y towards its top, with (u, v) the point of the fisheye image
 * (0..1, v down) that sees it.
 */
public class GridMesh
{
    private double[] triangles = new double[0];
    private int triangleCount = 0;

    /**
     * @param filmback   spacing of the grid in pixels of the width x height image: the rings lie this
     *                   far apart and the rim is cut into pieces about this long
     * @param config     the lens and its image
     * @param width      width in pixels of the image the mesh is drawn with
     * @param height     height in pixels of the image the mesh is drawn with
     * @param gridWidth  u is snapped to steps of 1 / gridWidth
     * @param gridHeight v is snapped to steps of 1 / gridHeight
     * @param flip       mirror the image left to right
     * @param directMap  true: vertices on the unit sphere (dewarped); false: vertices on the plane
     *                   z = 1 where the image shows them, the rim at radius 1 (not dewarped)
     */
    public void GenerateMesh( double filmback, FisheyeConfig config, int width, int height,
                              int gridWidth, int gridHeight, boolean flip, boolean directMap )
    {
        double maxTheta = Math.toRadians(config.lensFOV / 2.0);
        double filmTheta = Math.toRadians(config.filmFOV / 2.0);
        // The image circle's radius as a fraction of the image's width and of its height.
        double radiusU = config.circleDiameter / 2.0 / config.imageWidth;
        double radiusV = config.circleDiameter / 2.0 / config.imageHeight;
        double radiusPixels = Math.min(radiusU * width, radiusV * height) * maxTheta / filmTheta;

        int rings = Math.max(1, (int)Math.round(radiusPixels / filmback));
        int sectors = Math.max(3, (int)Math.round(2.0 * Math.PI * radiusPixels / filmback));

        // Vertex (ring, sector) at index (ring * (sectors + 1) + sector) * 5; sector == sectors
        // repeats sector 0 so the last quad of a ring closes it.
        double[] vertices = new double[(rings + 1) * (sectors + 1) * 5];
        for (int ring = 0; ring <= rings; ring++)
        {
            double theta = maxTheta * ring / rings;
            double rho = theta / filmTheta;
            for (int sector = 0; sector <= sectors; sector++)
            {
                double phi = 2.0 * Math.PI * (sector % sectors) / sectors;
                int i = (ring * (sectors + 1) + sector) * 5;
                if (directMap)
                {
                    vertices[i] = Math.sin(theta) * Math.cos(phi);
                    vertices[i+1] = Math.sin(theta) * Math.sin(phi);
                    vertices[i+2] = Math.cos(theta);
                }
                else
                {
                    vertices[i] = rho * Math.cos(phi);
                    vertices[i+1] = rho * Math.sin(phi);
                    vertices[i+2] = 1.0;
                }
                double u = rho * radiusU * Math.cos(phi);
                double v = 0.5 - rho * radiusV * Math.sin(phi);
                u = (flip ? 0.5 - u : 0.5 + u);
                vertices[i+3] = (double)Math.round(u * gridWidth) / gridWidth;
                vertices[i+4] = (double)Math.round(v * gridHeight) / gridHeight;
            }
        }

        // A fan around the axis, then two triangles for each cell of the outer rings.
        triangleCount = sectors + 2 * sectors * (rings - 1);
        triangles = new double[triangleCount * 15];
        int t = 0;
        for (int ring = 0; ring < rings; ring++)
        {
            for (int sector = 0; sector < sectors; sector++)
            {
                int a = ring * (sectors + 1) + sector;
                int b = a + sectors + 1;
                if (ring > 0)
                {
                    t = copyTriangle(vertices, t, a, b, a + 1);
                }
                t = copyTriangle(vertices, t, a + 1, b, b + 1);
            }
        }
    }

    private int copyTriangle( double[] vertices, int t, int a, int b, int c )
    {
        System.arraycopy(vertices, a * 5, triangles, t, 5);
        System.arraycopy(vertices, b * 5, triangles, t + 5, 5);
        System.arraycopy(vertices, c * 5, triangles, t + 10, 5);
        return t + 15;
    }

    public int GetTriangleCount()
    {
        return triangleCount;
    }

    /**
     * 15 doubles a triangle: three vertices of (x, y, z, u, v).
     */
    public double[] GetTriangles()
    {
        return triangles;
    }
}
