/*
 * Checks that a newly built DewarperGLSurfaceView's renderer, driven by hand through its
 * surface-created and draw-frame callbacks under Robolectric, leaves the view marked ready and a
 * triangle count above 1000 and below 20000. The renderer and the triangle count are private
 * fields, so the test reads them by reflection.
 */
package com.quabera.ogsdk;

import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DewarperGLSurfaceViewTest
{
    @Test
    public void surfaceBuildsAMeshSmallEnoughToDrawEveryFrame() throws Exception
    {
        // GL does not render here; the renderer's own steps run with the GL calls doing nothing.
        DewarperGLSurfaceView view = new DewarperGLSurfaceView(RuntimeEnvironment.getApplication());
        // The field names are looked up as strings, so renaming either field in the view or
        // renderer makes this throw NoSuchFieldException.
        Field rendererField = DewarperGLSurfaceView.class.getDeclaredField("mDewarperRenderer");
        rendererField.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer)rendererField.get(view);

        // Null GL and config arguments are passed, so these callbacks must not dereference them
        // for the test to reach its assertion.
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);

        Field countField = renderer.getClass().getDeclaredField("mNumTriangles");
        countField.setAccessible(true);
        int count = countField.getInt(renderer);
        assertTrue("triangles: " + count, view.ready && count > 1000 && count < 20000);
    }
}
