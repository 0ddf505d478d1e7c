package com.quabera.ogsdk.util;

/**
 * The fisheye image a GridMesh samples: an equidistant (f-theta) lens whose image circle is
 * centred in the image.
 */
public class FisheyeConfig
{
    final int imageWidth;
    final int imageHeight;
    final double lensFOV;
    final double filmFOV;
    final double circleDiameter;

    /**
     * @param imageWidth     width of the fisheye image in pixels
     * @param imageHeight    height of the fisheye image in pixels
     * @param lensFOV        the lens's field of view in degrees: the directions the mesh covers
     * @param filmFOV        the field of view in degrees that the image circle spans on the film
     * @param circleDiameter the image circle's diameter in pixels
     */
    public FisheyeConfig( int imageWidth, int imageHeight, double lensFOV, double filmFOV, double circleDiameter )
    {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.lensFOV = lensFOV;
        this.filmFOV = filmFOV;
        this.circleDiameter = circleDiameter;
    }
}
