package com.quabera.ogsdk.util;

/**
 * A 4x4 matrix built from identity; each call applies its transform after the ones before it.
 * The mesh's frame is left-handed (x right, y up, z into the view), and positive angles turn
 * clockwise looking from the positive axis towards the origin: rotateXAxis turns +z towards +y,
 * rotateZAxis turns +y towards +x.
 */
public class ProjectionMatrix
{
    // Column-major: element (row, column) at column * 4 + row.
    private double[] m = { 1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0, 0, 0, 1 };

    // m = a * m, so a acts on what the earlier transforms give.
    private void apply( double[] a )
    {
        double[] r = new double[16];
        for (int column = 0; column < 4; column++)
        {
            for (int row = 0; row < 4; row++)
            {
                double sum = 0.0;
                for (int k = 0; k < 4; k++)
                {
                    sum += a[k * 4 + row] * m[column * 4 + k];
                }
                r[column * 4 + row] = sum;
            }
        }
        m = r;
    }

    public void rotateZAxis( double degrees )
    {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        apply(new double[] { c, -s, 0, 0,  s, c, 0, 0,  0, 0, 1, 0,  0, 0, 0, 1 });
    }

    public void rotateXAxis( double degrees )
    {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        apply(new double[] { 1, 0, 0, 0,  0, c, -s, 0,  0, s, c, 0,  0, 0, 0, 1 });
    }

    public void scale( double x, double y, double z )
    {
        apply(new double[] { x, 0, 0, 0,  0, y, 0, 0,  0, 0, z, 0,  0, 0, 0, 1 });
    }

    public void translate( double x, double y, double z )
    {
        apply(new double[] { 1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  x, y, z, 1 });
    }

    /**
     * Perspective projection of a view looking down -z (as gluPerspective), except that fovDegrees
     * spans the shorter side of the width x height view, so zoom 90 shows the whole image circle
     * either way up. Clip z is -near at the near plane and far at the far plane.
     */
    public void frustrum( double fovDegrees, double near, double far, double width, double height )
    {
        double f = 1.0 / Math.tan(Math.toRadians(fovDegrees) / 2.0);
        double shorter = Math.min(width, height);
        double sx = f * shorter / width;
        double sy = f * shorter / height;
        apply(new double[] { sx, 0, 0, 0,
                             0, sy, 0, 0,
                             0, 0, (far + near) / (near - far), -1,
                             0, 0, 2.0 * far * near / (near - far), 0 });
    }

    /**
     * The 16 values in column-major order, as glUniformMatrix4fv takes them untransposed.
     */
    public double[] get()
    {
        return m;
    }
}
