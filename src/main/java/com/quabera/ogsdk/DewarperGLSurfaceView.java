/*
 * Displays a video frame through a fixed triangle mesh whose texture coordinates remap a
 * wide-angle image, with a virtual camera steered by the public pan, tilt, zoom, roll, wallAngle,
 * textureScale and cameraMount fields. Callers set those fields and call drawView, which clamps
 * them by mount and requests a render; the view renders only on request, so nothing is drawn
 * otherwise. Frames arrive as RGBA buffers or planar YUV420P planes through setNewRGBTextureBuffer
 * or setNewYUVTextureBufferWithType, which upload into textures on units 0 to 3 and then request a
 * render. On the renderer thread, onSurfaceCreated builds the shader program, mesh, renderbuffer
 * and textures in that order and then sets ready. onDrawFrame turns the camera fields into a
 * projection matrix and draws the mesh, with the fragment shader either sampling RGB directly or
 * converting YUV to RGB.
 */
package com.quabera.ogsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.quabera.ogsdk.util.FisheyeConfig;
import com.quabera.ogsdk.util.GridMesh;
import com.quabera.ogsdk.util.ProjectionMatrix;
import com.quabera.ogsdk.util.TechProtect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DewarperGLSurfaceView extends GLSurfaceView
{
    private final String TAG = "DewarperGLSurfaceView";
    /**
     * Gates every Log.d call in both the view and the renderer; because it is a constant true,
     * each lifecycle and setup step is logged.
     */
    private final boolean verbose = true;

	//	The state variables that are used to position the "camera"
	public boolean ready = false;
	
	/**
	 * The orientation fields are public and written by callers, then read later by onDrawFrame on
	 * the renderer thread; drawView pins them to mount-specific ranges before asking for a frame.
	 */
	public double pan = 0.0;
	public double tilt = 0.0;
    /**
     * Passed as the first argument to ProjectionMatrix.frustrum on every frame; it starts at 180,
     * which the first drawView call pulls down to 90.
     */
    public double zoom = 180.0;
    public double roll = 0.0;
    /**
     * Only the two wall mounts read this, as an extra X-axis rotation of wallAngle - 90 applied
     * after roll; at a value of 90 that rotation is zero.
     */
    public double wallAngle = 0.0;
    /**
     * The fragment shader divides each texture coordinate's offset from the image center by this
     * value. Along y at 0.5, a coordinate of 1.0 maps to (1.0 - 0.5) / 0.5 + 0.5 = 1.5, which is
     * outside the image, so the picture shrinks and its surround is painted black. Values above 1
     * enlarge the image instead.
     */
    public double textureScale = 1.0;
    
    /**
     * Selects both the clamping ranges in drawView and the rotation sequence in onDrawFrame, and
     * decides the tilt that goToDefaultPosition picks.
     */
    public OG_CameraMount cameraMount = OG_CameraMount.eOGMount_Ceiling;
    
    private TechProtect techProtect = new TechProtect();
    
	// Dewarper renderer
	private DewarperRenderer mDewarperRenderer;

	//	Accessors for version info
	public String versionString() { return versionMajor() + "." + versionMinor() + "." + versionRevision(); }

	/**
	 * versionString joins these three values with dots, giving 1.1.0.
	 */
	public int versionMajor() { return 1; }
	public int versionMinor() { return 1; }
	public int versionRevision() { return 0; }
	
	/**
	 * Returns -1 until onSurfaceCreated has run initializeDewarper on the renderer thread; after
	 * that it holds the GL_MAX_TEXTURE_SIZE query result.
	 */
	public int getMaxTextureSize() { return mDewarperRenderer.getMaxTextureSize(); }
	
	//	Create a SurfaceTexture on the Y texture name
	public SurfaceTexture getSurfaceTexture() { return mDewarperRenderer.createSurfaceTexture(); }
	
    /**
     * Clamps variable into the closed range from minimum to maximum; for example, 95 with the
     * range 0 to 85 gives 85. A NaN comes back unchanged because both comparisons are false for
     * it.
     */
    private double pinToRange( double variable, double minimum, double maximum ) 
    {
        double r = variable;
        
        if( variable < minimum )
        {
            r = minimum;
        }
        else if( variable > maximum ) 
        {
            r = maximum;
        }
        
        return r;
    }

	//	Since we're using "demand mode" to draw the views,
	//	drawView is how the render is actually initiated.
	public void drawView(  )
	{
        // Wall mounts clamp pan as well as tilt, each to 0 through 180. Ceiling, table and any
        // other mount leave pan unbounded and hold tilt to 0 through 85. Every mount limits zoom
        // to 5 through 90, so the 180 set by goToDefaultPosition becomes 90 here, and the table
        // default tilt of -90 becomes 0.
        switch (cameraMount)
        {
            case eOGMount_Wall:
            case eOGMount_WallInverted:
            {
                tilt = pinToRange( tilt, 0.0, 180.0 );
                pan = pinToRange( pan, 0.0, 180.0 );
                zoom = pinToRange( zoom, 5.0, 90.0 );
                break;
            }
            case eOGMount_Ceiling:
            case eOGMount_Table:
            default:
            {
                tilt = pinToRange( tilt, 0.0, 85.0 );
                zoom = pinToRange( zoom, 5.0, 90.0 );
                break;
            }
        }
		// Under RENDERMODE_WHEN_DIRTY this only queues one onDrawFrame call and does not draw
		// synchronously, so the clamped fields are read later on the renderer thread.
		requestRender();
	}
	
	/**
	 * Sets pan to 90 and zoom to 180 for every mount and picks tilt by mount: 0 for ceiling and
	 * unknown values, -90 for table, and 90 for either wall mount. It requests no frame itself and
	 * clamps nothing; initializeDewarper calls it during surface creation, and the values are
	 * pinned only when drawView next runs.
	 */
	public void goToDefaultPosition() 
	{
		pan = 90.0;
        zoom = 180.0;
        
        switch (cameraMount)
        {
            case eOGMount_Ceiling:
            default:
                tilt = 0.0;
                break;
            case eOGMount_Table:
                tilt = -90.0;
                break;
            case eOGMount_Wall:
            case eOGMount_WallInverted:
                tilt = 90.0;
                break;
        }
	}
	
	public DewarperGLSurfaceView (Context context)
	{
        super(context);

        if (verbose) Log.d(TAG, "DewarperGLSurfaceView.DewarperGLSurfaceView");

        // DEBUG_CHECK_GL_ERROR checks errors only for calls made through the GL10 wrapper that
        // GLSurfaceView passes to the renderer; the static GLES20 calls used here bypass that
        // wrapper and rely on checkOpenGLError instead.
        setDebugFlags(DEBUG_CHECK_GL_ERROR);
    	// Requests an OpenGL ES 2.0 context, which the GLES20 calls and the GLSL shaders need; it
    	// has to come before setRenderer.
    	setEGLContextClientVersion(2);
        mDewarperRenderer = new DewarperRenderer();
		// Asks for 8-bit red, green, blue and alpha with a 16-bit depth buffer and no stencil;
		// like the version call, it has to precede setRenderer, which starts the render thread.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// From here on the renderer's callbacks run on GLSurfaceView's own thread, not on the
		// thread that builds the view.
		setRenderer(mDewarperRenderer);
		
		//	Set us up to respond to calls to requestRender()
		//	This is in contrast to responding to every cycle,
		//	which is the default behavior.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Performs the same setup as the single-argument constructor and is the form used when the
	 * view is inflated from layout XML with attributes.
	 */
	public DewarperGLSurfaceView (Context context, AttributeSet attrs)
	{
        super(context, attrs);

        if (verbose) Log.d(TAG, "DewarperGLSurfaceView.DewarperGLSurfaceView");
        
        setDebugFlags(DEBUG_CHECK_GL_ERROR);
        setEGLContextClientVersion(2);

        mDewarperRenderer = new DewarperRenderer();
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(mDewarperRenderer);
		
		//	Set us up to respond to calls to requestRender()
		//	This is in contrast to responding to every cycle,
		//	which is the default behavior.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * Each mount carries an integer code, and toInt and fromInt convert in both directions; codes
	 * 0 to 3 follow the declaration order.
	 */
	public enum OG_CameraMount
	{
	    eOGMount_Ceiling(0),
	    eOGMount_Wall(1),
	    eOGMount_WallInverted(2),
	    eOGMount_Table(3);

        private int code;
        
        OG_CameraMount(int code)
        {
            this.code = code;
        }
        
        static public int toInt(OG_CameraMount mount)
        {
            return mount.code;
        }

        /**
         * Any value outside 1 to 3, including negatives, yields eOGMount_Ceiling, so
         * fromInt(toInt(m)) returns m for every mount and an unknown code never throws.
         */
        static public OG_CameraMount fromInt(int in)
        {
            OG_CameraMount mount = eOGMount_Ceiling;
            switch(in)
            {
                case 1:
                    mount = eOGMount_Wall;
                    break;
                case 2:
                    mount = eOGMount_WallInverted;
                    break;
                case 3:
                    mount = eOGMount_Table;
                    break;
                case 0:
                default:
                    mount = eOGMount_Ceiling;
                    break;
            }
            return mount;
        }
	    
        /**
         * Matching ignores case but is otherwise exact, so surrounding spaces or any other
         * spelling fall back to eOGMount_Ceiling; four spellings map to the inverted wall mount. A
         * null name throws NullPointerException at the first equalsIgnoreCase call.
         */
        static public OG_CameraMount fromString(String name)
        {
            OG_CameraMount mount = eOGMount_Ceiling;
            if (name.equalsIgnoreCase("Ceiling"))
            {
                mount = eOGMount_Ceiling;
            }
            else if (name.equalsIgnoreCase("Wall"))
            {
                mount = eOGMount_Wall;
            }
            else if (name.equalsIgnoreCase("Wall Inv") || name.equalsIgnoreCase("Wall Inverted") ||
                    name.equalsIgnoreCase("WallInv") || name.equalsIgnoreCase("WallInverted"))
            {
                mount = eOGMount_WallInverted;
            }
            else if (name.equalsIgnoreCase("Table"))
            {
                mount = eOGMount_Table;
            }

            return mount;
        }
	}
	
	/**
	 * Only OG_PIX_FMT_YUV420P is uploaded by setNewYUVTextureBufferWithType; every other value
	 * reaches its default branch and only logs an error.
	 */
	public enum OG_PixelFormat
	{
	    OG_PIX_FMT_NONE,
	    OG_PIX_FMT_YUV420P,
	    OG_PIX_FMT_YUYV422,
	    OG_PIX_FMT_RGB24,
	    OG_PIX_FMT_BGR24,
	    OG_PIX_FMT_YUV422P,
	    OG_PIX_FMT_YUV444P,
	    OG_PIX_FMT_YUV410P,
	    OG_PIX_FMT_YUV411P
	}

	//	This is the renderer.
	//	This is where all of the OpenGL stuff happens.
	private class DewarperRenderer implements GLSurfaceView.Renderer
	{
		/**
		 * Shadows the outer TAG, so log lines written by the renderer's methods carry the
		 * renderer's name.
		 */
		private final String TAG = "DewarperRenderer";
		
        /**
         * Stays -1 until initializeDewarper queries GL_MAX_TEXTURE_SIZE. Every frame's height is
         * compared against it, so any upload made before that query is rejected.
         */
        private int maxTextureSize = -1;
        /**
         * Width and height as GL actually allocated them for the renderbuffer in
         * createFramebufferObjects; onDrawFrame passes them to frustrum together with zoom.
         */
        private int backingWidth;
        private int backingHeight;

		/**
		 * When true, createTextureObjects returns before making any texture, the clear color
		 * becomes mid-gray, and the mesh is drawn as a single GL_LINE_STRIP.
		 */
		private boolean mDrawWireframe = false;

        /**
         * These are texture unit indices. initializeDewarper gives the sampler uniforms these
         * numbers, createTextureObjects binds texture i on GL_TEXTURE0 + i, and the upload methods
         * activate the matching GL_TEXTURE0 to GL_TEXTURE3, so all three places must agree.
         */
        final int cRGBTexture = 0;
        final int cYTexture = 1;
        final int cUTexture = 2;
        final int cVTexture = 3;
        
        /**
         * Texture names indexed by the unit constants; they stay -1 until glGenTextures fills them
         * in createTextureObjects, which never happens in wireframe mode.
         */
        private int[] dewarperTextureName = { -1, -1, -1, -1 };
		/**
		 * Holds a single renderbuffer name that is recreated on every surface change;
		 * deleteFramebufferObjects sets it to -1 between the delete and the next generate.
		 */
		private int[] viewRenderbufferName = { 0 };

		/**
		 * Holds the SurfaceTexture most recently made by createSurfaceTexture; each call replaces
		 * it with a new one.
		 */
		SurfaceTexture mSurfaceTexture;

        // Shader program, loaded into OpenGL.
        private int mProgram;

        // Handles to the variables used in the shaders.
        private int a_positionHandle;
        private int a_textureCoordsHandle;
        private int u_mvpHandle;
        private int u_verticalOffsetHandle;
        private int u_dewarperTextureHandle;
        private int u_dewarperYTextureHandle;
        private int u_dewarperUTextureHandle;
        private int u_dewarperVTextureHandle;
        private int u_usingYUVHandle;
        private int u_yTextureScaleAdjustmentHandle;
        private int u_uTextureScaleAdjustmentHandle;
        private int u_vTextureScaleAdjustmentHandle;
        private int u_aspectRatioHandle;
        private int u_textureScaleHandle;

        /**
         * Picks the shader branch on each frame. An RGB upload sets it false and a YUV upload sets
         * it true, even when that upload is then rejected for its size or format.
         */
        boolean usingYUVTexture = false;

        /**
         * Width over height of the uploaded texture content after any trimming; the shader
         * multiplies textureScale by it for the x axis. It is 0 until the first frame is uploaded.
         */
        private double aspectRatio;
		/**
		 * Fraction of each YUV texture row that holds image data when a plane's row span exceeds
		 * its width; the shader multiplies x texture coordinates by it. RGB frames send 1.0
		 * instead.
		 */
		private double yTextureScaleAdjustment = 1.0;
        private double uTextureScaleAdjustment = 1.0;
        private double vTextureScaleAdjustment = 1.0;

        // Tesselation
		private FloatBuffer mVertices;
		/**
		 * Direct, native-order buffers built once by generateVertices and handed to
		 * glVertexAttribPointer; GL reads them from client memory on every draw, so they must stay
		 * alive and unmodified.
		 */
		private FloatBuffer mTextureCoords;

		/**
		 * Triangle count of the mesh; the draw calls use three times this value as the vertex
		 * count.
		 */
		private int mNumTriangles;

	    /**
	     * Resolution used to quantize the mesh's texture coordinates in generateVertices; it is
	     * also passed twice to GenerateMesh.
	     */
	    final int cFisheyeGridSize = 1024;

	    /**
	     * Transforms each mesh vertex by u_mvpMatrix, shifts it by u_verticalOffset, and flags
	     * vertices whose clip-space z is negative through v_valid. Because z is forced to 0
	     * afterwards, that z test rather than the frustum's near and far planes decides which
	     * parts of the mesh are hidden.
	     */
	    private final String sDewarperVertexShader =
	        "////////////////////////////////\n" +
	        "//\tTEXTURED VERTEX SHADER\n" +
	        "////////////////////////////////\n" +
	        "uniform mat4\t\tu_mvpMatrix;\n" +
	        "uniform highp float\tu_verticalOffset;\n" +
	        "attribute vec3\t\ta_position;\n" +
	        "vec4\t\t\t\ta_position4;\n" +
	        "attribute vec2\t\ta_textureCoords;\n" +
	        "varying highp vec2\tv_textureCoords;\n" +
	        "varying highp float\tv_valid;\n" +
	        "\n" +
	        "void main()\n" +
	        "{\n" +
	        "\t// Multiply each vertex by the projection matrix.\n" +
	        "\ta_position4 = vec4(a_position, 1.0);\n" +
	        "\tgl_Position = u_mvpMatrix * a_position4;\n" +
	        "\t\n" +
	        "\t// Vertical adjustment for centering.\n" +
	        "\tgl_Position.y += u_verticalOffset;\n" +
	        "\t\n" +
	        "\t// If this vertex is behind the camera, throw it out.\n" +
	        "\tv_valid = (gl_Position.z < 0.0 ? 0.0 : 1.0);\n" +
	        "\n" +
	        "\tgl_Position.z = 0.0;\n" +
	        "\tv_textureCoords = a_textureCoords;\n" +
	        "}";

	    /**
	     * Discards a fragment only when its interpolated v_valid is exactly 0, which happens only
	     * when all three vertices of its triangle were flagged. The YUV branch scales each plane's
	     * x coordinate by that plane's span adjustment and rescales around the plane's center by
	     * textureScale, times aspectRatio on x. It tests only the Y coordinates against the bounds
	     * and converts the three samples to RGB. The RGB branch applies the same rescaling around
	     * 0.5. Coordinates outside the bounds give opaque black.
	     */
	    private final String sDewarperFragmentShader =
	        "////////////////////////////////\n" +
	        "//\tTEXTURED FRAGMENT SHADER\n" +
	        "////////////////////////////////\n" +
	        "varying highp vec2\tv_textureCoords;\n" +
	        "uniform sampler2D\tu_dewarperTexture;\n" +
	        "uniform sampler2D\tu_dewarperYTexture;\n" +
	        "uniform sampler2D\tu_dewarperUTexture;\n" +
	        "uniform sampler2D\tu_dewarperVTexture;\n" +
	        "highp vec2 s_textureCoords;\n" +
	        "varying highp float\tv_valid;\n" +
	        "uniform bool\t\tu_usingYUV;\n" +
	        "\n" +
	        "//\tYUV textures come in with their spans\n" +
	        "//\tdifferent from the texture width,\n" +
	        "//\tso we need an adjustment to align\n" +
	        "//\tthe texture just right.\n" +
	        "uniform highp float\tu_yTextureScaleAdjustment;\n" +
	        "uniform highp float\tu_uTextureScaleAdjustment;\n" +
	        "uniform highp float\tu_vTextureScaleAdjustment;\n" +
	        "\n" +
	        "// Aspect ratio of source texture image.\n" +
	        "// Helps us make things look normal again.\n" +
	        "uniform highp float\tu_aspectRatio;\n" +
	        "\n" +
	        "// Texture scale lets us shrink the texture\n" +
	        "// so that we can see image circles that extend\n" +
	        "// beyond the image bounds.\n" +
	        "uniform highp float u_textureScale;\n" +
	        "\n" +
	        "void main()\n" +
	        "{\n" +
	        "\t//\tDon't show invalid fragments\n" +
	        "\tif (v_valid == 0.0)\n" +
	        "\t\tdiscard;\n" +
	        "\t\n" +
	        "\tif (u_usingYUV)\n" +
	        "\t{\n" +
	        "\t\t// Convert YUV from three different\n" +
	        "\t\t// texture units into RGB for output.\n" +
	        "\t\thighp float r, g, b, y, u, v;\n" +
	        "\t\t\n" +
	        "\t\thighp vec2 yTextureCoords = v_textureCoords;\n" +
	        "\t\thighp vec2 uTextureCoords = v_textureCoords;\n" +
	        "\t\thighp vec2 vTextureCoords = v_textureCoords;\n" +
	        "\t\t\n" +
	        "\t\tyTextureCoords.x *= u_yTextureScaleAdjustment;\n" +
	        "\t\tuTextureCoords.x *= u_uTextureScaleAdjustment;\n" +
	        "\t\tvTextureCoords.x *= u_vTextureScaleAdjustment;\n" +
	        "\n" +
	        "\t\t// Scale the texture image down via the scale parameters\n" +
	        "\t\t// because the image circle is different from\n" +
	        "\t\thighp float\tyCenter = 0.5 * u_yTextureScaleAdjustment;\n" +
	        "\t\t// the height of the texture itself.\n" +
	        "\t\thighp float\tuCenter = 0.5 * u_uTextureScaleAdjustment;\n" +
	        "\t\thighp float\tvCenter = 0.5 * u_vTextureScaleAdjustment;\n" +
	        "\t\thighp float xScale = u_textureScale * u_aspectRatio;\n" +
	        "\t\thighp float yScale = u_textureScale;\n" +
	        "\t\t\n" +
	        "\t\tyTextureCoords.x = (yTextureCoords.x - yCenter) / xScale + yCenter;\n" +
	        "\t\tyTextureCoords.y = (yTextureCoords.y - yCenter) / yScale + yCenter;\n" +
	        "\n" +
	        "\t\tuTextureCoords.x = (uTextureCoords.x - uCenter) / xScale + uCenter;\n" +
	        "\t\tuTextureCoords.y = (uTextureCoords.y - uCenter) / yScale + uCenter;\n" +
	        "\n" +
	        "\t\tvTextureCoords.x = (vTextureCoords.x - vCenter) / xScale + vCenter;\n" +
	        "\t\tvTextureCoords.y = (vTextureCoords.y - vCenter) / yScale + vCenter;\n" +
	        "\n" +
	        "\t\t// Any textures outside the normal bounds\n" +
	        "\t\t// should be explicitly set to black.\n" +
	        "\t\t// We have to do this because we use clamp-to-edge textures,\n" +
	        "\t\t// which are required if you want to use NPOT sizes.\n" +
	        "\t\tif ((yTextureCoords.x > 0.0)\n" +
	        "\t\t\t&& (yTextureCoords.y > 0.0)\n" +
	        "\t\t\t&& (yTextureCoords.x < u_yTextureScaleAdjustment)\n" +
	        "\t\t\t&& (yTextureCoords.y < 1.0))\n" +
	        "\t\t{\n" +
	        "\t\t\ty = texture2D(u_dewarperYTexture, yTextureCoords).r;\n" +
	        "\t\t\tu = texture2D(u_dewarperUTexture, uTextureCoords).r;\n" +
	        "\t\t\tv = texture2D(u_dewarperVTexture, vTextureCoords).r;\n" +
	        "\t\t\t\n" +
	        "\t\t\ty = 1.1643 * (y - 0.0625);\n" +
	        "\t\t\tu = u - 0.5;\n" +
	        "\t\t\tv = v - 0.5;\n" +
	        "\t\t\t\n" +
	        "\t\t\tr = y + 1.5958 * v;\n" +
	        "\t\t\tg = y - 0.39173 * u - 0.81290 * v;\n" +
	        "\t\t\tb = y + 2.017 * u;\n" +
	        "\t\t\t\n" +
	        "\t\t\tgl_FragColor = vec4(r, g, b, 1.0);\n" +
	        "\t\t}\n" +
	        "\t\telse\n" +
	        "\t\t{\n" +
	        "\t\t\tgl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
	        "\t\t}\n" +
	        "\t}\n" +
	        "\telse\n" +
	        "\t{\n" +
	        "\t\t// Already in RGB: read texture directly.\n" +
	        "\t\thighp vec2 rgbTextureCoords;\n" +
	        "\n" +
	        "\t\t// Scale the texture image down.\n" +
	        "\t\t// Also adjust aspect ratio.\n" +
	        "\t\thighp float\tcenter = 0.5;\n" +
	        "\t\thighp float xScale = u_textureScale * u_aspectRatio;\n" +
	        "\t\thighp float yScale = u_textureScale;\n" +
	        "\n" +
	        "\t\trgbTextureCoords.x = (v_textureCoords.x - center) / xScale + center;\n" +
	        "\t\trgbTextureCoords.y = (v_textureCoords.y - center) / yScale + center;\n" +
	        "\t\t\n" +
	        "\t\t// Any textures outside the normal bounds\n" +
	        "\t\t// should be explicitly set to black.\n" +
	        "\t\t// We have to do this because we use clamp-to-edge textures,\n" +
	        "\t\t// which are required if you want to use NPOT sizes.\n" +
	        "\t\tif ((rgbTextureCoords.x > 0.0)\n" +
	        "\t\t\t&& (rgbTextureCoords.y > 0.0)\n" +
	        "\t\t\t&& (rgbTextureCoords.x < 1.0)\n" +
	        "\t\t\t&& (rgbTextureCoords.y < 1.0))\n" +
	        "\t\t{\n" +
	        "\t\t\tgl_FragColor = texture2D(u_dewarperTexture, rgbTextureCoords);\n" +
	        "\t\t}\n" +
	        "\t\telse\n" +
	        "\t\t{\n" +
	        "\t\t\tgl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
	        "\t\t}\n" +
	        "\t}\n" +
	        "\t\n" +
	        "\t// Texture debugging:\n" +
	        "\t//\tgl_FragColor = vec4( v_textureCoords.x, v_textureCoords.y, 0.0, 1.0 );\n" +
	        "}";

	    /**
	     * Must run on the renderer thread with the context current: it builds and binds the
	     * program, points the two attributes at the mesh buffers, reads the texture size limit and
	     * resets the camera. Because the program stays bound and the attribute arrays stay
	     * enabled, onDrawFrame only has to update uniforms and draw.
	     */
	    private void initializeDewarper()
		{
			if (verbose) Log.d(TAG, "DewarperRenderer.initializeDewarper");

	        // loadShader returns a handle whether or not compilation succeeded, and its log output
	        // is the only place compile errors appear; the link status is not read afterwards.
	        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, sDewarperVertexShader);
			int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, sDewarperFragmentShader);

			// Create empty OpenGL ES Program
			mProgram = GLES20.glCreateProgram();

			// add the vertex shader to program
			GLES20.glAttachShader(mProgram, vertexShader);

			// add the fragment shader to program
			GLES20.glAttachShader(mProgram, fragmentShader);
			GLES20.glLinkProgram(mProgram);

			// Use the linked program
			GLES20.glUseProgram(mProgram);

			// Grab references to the variables
			loadShaderVariableLocations();

			// Assign each sampler its texture unit
			GLES20.glUniform1i( u_dewarperTextureHandle, cRGBTexture );
			checkOpenGLError();
			
			//	Sampler uniforms take texture unit indices, not GL_TEXTUREn enums
			GLES20.glUniform1i( u_dewarperYTextureHandle, cYTexture );
			checkOpenGLError();
			GLES20.glUniform1i( u_dewarperUTextureHandle, cUTexture );
			checkOpenGLError();
			GLES20.glUniform1i( u_dewarperVTextureHandle, cVTexture );
			checkOpenGLError();

			// Generate the array of vertices and texture coordinates
			generateVertices();

			// Positions are 3 floats per vertex with a 12-byte stride, matching the 9 floats per
			// triangle written by generateVertices; the texture coordinates below use 2 floats
			// with an 8-byte stride.
			GLES20.glVertexAttribPointer( a_positionHandle, 3, GLES20.GL_FLOAT, false, 12, mVertices );
			checkOpenGLError();
			GLES20.glEnableVertexAttribArray( a_positionHandle );
			checkOpenGLError();
			
			GLES20.glVertexAttribPointer( a_textureCoordsHandle, 2, GLES20.GL_FLOAT, false, 8, mTextureCoords );
			checkOpenGLError();
			GLES20.glEnableVertexAttribArray( a_textureCoordsHandle );
			checkOpenGLError();
			
			int[] temp = { 0 };
	        // The limit is read only here, after the context exists, so the upload methods can
	        // compare frame sizes against it.
	        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, temp, 0);
	        maxTextureSize = temp[0];
	        checkOpenGLError();
	        Log.v(TAG, "Max texture size: " + maxTextureSize);
	        
	        //	Get the scrollers to where they're supposed to be
	        goToDefaultPosition();
		}

		/**
		 * Reads and clears one pending error flag and logs its numeric code, returning false when
		 * an error was pending. Every call site here discards the result, so errors show up only
		 * in the log.
		 */
		private boolean checkOpenGLError()
		{
			int error;

			error = GLES20.glGetError();

			if (error != GLES20.GL_NO_ERROR)
			{
				Log.v(TAG, "OpenGLError: " + error);
				return false;
			}

			return true;
		}

		/**
		 * Generates four texture names and gives each unit its texture with clamp-to-edge wrapping
		 * and linear filtering, which OpenGL ES 2.0 requires for non-power-of-two sizes without
		 * mipmaps. It has to run after initializeDewarper, and createSurfaceTexture and the upload
		 * methods depend on the names it creates.
		 */
		private void createTextureObjects()
		{
			if (verbose) Log.d(TAG, "DewarperRenderer.createTextureObjects");

			// In wireframe mode no textures are created, and the names stay -1.
			if (mDrawWireframe) return;

			//	Create the textures
			GLES20.glGenTextures(4, dewarperTextureName, 0);
			checkOpenGLError();
			
			// 256 bytes is exactly one 8 x 8 RGBA image at 4 bytes per pixel, and the same buffer
			// is reused for every unit.
			ByteBuffer textureByteBuffer = ByteBuffer.allocate( 64 * 4 );
			
			for (int i = 0; i < 4; i ++)
			{

				// Texture i goes on unit GL_TEXTURE0 + i, so unit 1 holds Y, unit 2 holds U and
				// unit 3 holds V, matching the sampler values set in initializeDewarper.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				checkOpenGLError();

				//	Bind the dewarper texture for use
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[i]);
				checkOpenGLError();

				/*
				 * Set the texture parameters.
				 */
				
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
				checkOpenGLError();
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
				checkOpenGLError();
				//	Linear filtering
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
				checkOpenGLError();
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
				checkOpenGLError();
				
				// With the factors ONE and ZERO, the blended result equals the fragment's own
				// color, so the frame shows exactly what the shader writes; these two calls repeat
				// on every pass of the loop.
				GLES20.glBlendFunc( GLES20.GL_ONE, GLES20.GL_ZERO );
				checkOpenGLError();
				GLES20.glEnable( GLES20.GL_BLEND );
				checkOpenGLError();
				
				//	Only upload the placeholder image if the framebuffer is complete
				if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) 
				{
					// The placeholder image is uploaded only when the bound framebuffer reports
					// complete; otherwise the texture has a name and parameters but no storage
					// until a frame upload gives it some.
					Log.v(TAG, "Failed to set up texture object " + i + " with error " + 
						GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER));
				}
				else
				{
					//	Create the dewarper texture
					textureByteBuffer.position(0);
					// Gives the texture an 8 x 8 RGBA image from the shared buffer, whose position
					// is reset to 0 first because GL reads from the buffer's current position.
					GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 
							 			 0, 
							 			 GLES20.GL_RGBA, 
							 			 8,
							 			 8, 
							 			 0, 
							 			 GLES20.GL_RGBA,
							 			 GLES20.GL_UNSIGNED_BYTE, textureByteBuffer );
				}				
			}
		}
		
		/**
		 * Creates a renderbuffer the size of the view and records the size GL actually allocated
		 * in backingWidth and backingHeight. Framebuffer 0 stays bound throughout, so the
		 * completeness check reports on that framebuffer. Both callers ignore the boolean result.
		 */
		private boolean createFramebufferObjects()
		{
			if (verbose) Log.d(TAG, "DewarperRenderer.createFramebufferObjects");
			
	        // Uses the view's current layout size, not any size handed to the caller.
	        float viewWidth = (float)DewarperGLSurfaceView.this.getWidth();
	        float viewHeight = (float)DewarperGLSurfaceView.this.getHeight();
	        int w = (int)viewWidth;
	        int h = (int)viewHeight;
			Log.i(TAG, "DewarperGLSurfaceView bounds: WH( " + w + ", " + h + " )" );

			//	Allocate a new renderbuffer
			GLES20.glGenRenderbuffers( 1, viewRenderbufferName, 0 );

			//	Bind the default framebuffer
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );

			//	Create the Open GL ES renderbuffer that we will render into
			GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER, viewRenderbufferName[0] );
			// RGB565 storage at the view's size; for example, a 1080 x 1920 view allocates 1080 x
			// 1920 pixels of two bytes each.
			GLES20.glRenderbufferStorage( GLES20.GL_RENDERBUFFER, GLES20.GL_RGB565, w, h );

			//	Determine backing size
			int[] temp = { 0, 0 };
			// Width and height land in different slots of temp, index 0 and index 1, so the second
			// read does not overwrite the first.
			GLES20.glGetRenderbufferParameteriv( GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_WIDTH, temp, 0 );
			backingWidth = temp[0];
			GLES20.glGetRenderbufferParameteriv( GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_HEIGHT, temp, 1 );
			backingHeight = temp[1];

			Log.i(TAG, "OpenGL ES backing store size: WH( " + backingWidth + ", " + backingHeight + " )");

			//	Check if it succeeded
			if (GLES20.glCheckFramebufferStatus( GLES20.GL_FRAMEBUFFER ) != GLES20.GL_FRAMEBUFFER_COMPLETE)
			{
				Log.v(TAG, "Failed to make complete framebuffer object " + GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER));
				return false;
			}

			Log.i(TAG, "Open GL Buffers created successfully");
			
			return true;
		}
		
		/**
		 * Frees the renderbuffer; onSurfaceChanged calls it just before createFramebufferObjects,
		 * which generates a fresh name into the same array slot.
		 */
		private void deleteFramebufferObjects()
		{
			if (verbose) Log.d(TAG, "DewarperRenderer.deleteFramebufferObjects");
			
			GLES20.glDeleteRenderbuffers( 1, viewRenderbufferName, 0 );
			checkOpenGLError();
			viewRenderbufferName[0] = -1;
		}

		/**
		 * Compiles one shader and returns its handle even when compilation fails. On failure, the
		 * info log and the full source are written to the error log.
		 */
		private int loadShader(int type, String shaderCode)
		{
			// create a vertex shader type (GLES20.GL_VERTEX_SHADER)
			// or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
			int shader = GLES20.glCreateShader(type);

			// add the source code to the shader and compile it
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);

			int[] compileStatus = new int[1];
			GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0 );

			if ( compileStatus[0] == 0 )
			{
				Log.e(TAG, "Could not compile shader");
				Log.e(TAG, GLES20.glGetShaderInfoLog( shader ));
				Log.e(TAG, shaderCode);
			}
			else
			{
				Log.i(TAG, "Shader loaded successfully.");
			}

			return shader;
		}

		/**
		 * Looks up every attribute and uniform by its exact GLSL name after linking. A misspelled
		 * or inactive name yields -1, and GL ignores uniform calls made on location -1 without
		 * raising an error.
		 */
		private void loadShaderVariableLocations()
		{
			// Grab references to the variables in the shaders
			a_positionHandle = GLES20.glGetAttribLocation( mProgram, "a_position" );
			checkOpenGLError();
			a_textureCoordsHandle = GLES20.glGetAttribLocation( mProgram, "a_textureCoords" );
			checkOpenGLError();
			u_mvpHandle = GLES20.glGetUniformLocation( mProgram, "u_mvpMatrix" );
			checkOpenGLError();
			u_verticalOffsetHandle = GLES20.glGetUniformLocation( mProgram, "u_verticalOffset" );
			checkOpenGLError();
			u_dewarperTextureHandle = GLES20.glGetUniformLocation( mProgram, "u_dewarperTexture" );
			checkOpenGLError();
			u_dewarperYTextureHandle = GLES20.glGetUniformLocation( mProgram, "u_dewarperYTexture" );
			checkOpenGLError();
			u_dewarperUTextureHandle = GLES20.glGetUniformLocation( mProgram, "u_dewarperUTexture" );
			checkOpenGLError();
			u_dewarperVTextureHandle = GLES20.glGetUniformLocation( mProgram, "u_dewarperVTexture" );
			checkOpenGLError();
			u_usingYUVHandle = GLES20.glGetUniformLocation( mProgram, "u_usingYUV" );
			checkOpenGLError();
			u_yTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation( mProgram, "u_yTextureScaleAdjustment" );
			checkOpenGLError();
			u_uTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation( mProgram, "u_uTextureScaleAdjustment" );
			checkOpenGLError();
			u_vTextureScaleAdjustmentHandle = GLES20.glGetUniformLocation( mProgram, "u_vTextureScaleAdjustment" );
			checkOpenGLError();
			u_aspectRatioHandle = GLES20.glGetUniformLocation( mProgram, "u_aspectRatio" );
			checkOpenGLError();
			u_textureScaleHandle = GLES20.glGetUniformLocation( mProgram, "u_textureScale");
			checkOpenGLError();
			
		}
		
		/**
		 * Reads 15 doubles per triangle from GridMesh, with positions at offsets 0 to 2, 5 to 7
		 * and 10 to 12 and texture coordinates at 3 to 4, 8 to 9 and 13 to 14. It splits them into
		 * 9 position floats and 6 texture floats per triangle, then copies both arrays into direct
		 * buffers. The mesh is built once with fixed settings, so it does not change with the size
		 * of frames uploaded later.
		 */
		private void generateVertices()
		{
			double	defaultFilmback = 25.6;
	        double	defaultFisheyeFOV = 170.0;	// Degrees
            double	defaultFisheyeFilmFOV = 170.0;	// Degrees
	        boolean	defaultFisheyeFilmFlip = false;
	        boolean				directMap = true;
			FisheyeConfig	config = new FisheyeConfig(	512, 512,
			                                        defaultFisheyeFOV, defaultFisheyeFilmFOV,
			                                        512.0 );

			//	Generate the remapping coordinate grid
			GridMesh	grid = new GridMesh();
	        grid.GenerateMesh( defaultFilmback, config,
	                           1024, 1024, cFisheyeGridSize,  cFisheyeGridSize,
	                           defaultFisheyeFilmFlip, directMap );
	        // The loop below reads 15 doubles per triangle, so it relies on GetTriangles returning
	        // at least 15 times this count.
	        mNumTriangles = grid.GetTriangleCount();
	        
			double	triangles[] = grid.GetTriangles();
			
			float textureGrid[] = new float[mNumTriangles*3*2];
			float meshGrid[] = new float[mNumTriangles*3*3];
			
			//	Each triangle holds 3 vertices of (x, y, z, u, v); the 2nd and 3rd are swapped on output
			for( int triangle=0 ; triangle < mNumTriangles ; triangle++)
			{
		        int		triangleFloatIndex = triangle * 15;
		        // Truncating to int snaps each coordinate to a multiple of 1/1024: 0.30078 times
		        // 1024 is 307.999, which becomes 307, and 307 / 1024 gives 0.29980. Negative
		        // values truncate toward zero instead of down.
		        int		texture0U = (int)(triangles[triangleFloatIndex+3] * cFisheyeGridSize);
		        int		texture0V = (int)(triangles[triangleFloatIndex+4] * cFisheyeGridSize);
		        int		texture1U = (int)(triangles[triangleFloatIndex+8] * cFisheyeGridSize);
		        int		texture1V = (int)(triangles[triangleFloatIndex+9] * cFisheyeGridSize);
		        int		texture2U = (int)(triangles[triangleFloatIndex+13] * cFisheyeGridSize);
		        int		texture2V = (int)(triangles[triangleFloatIndex+14] * cFisheyeGridSize);
		        
		        double	textureU0 = (double)texture0U / (double)cFisheyeGridSize;
		        double	textureV0 = (double)texture0V / (double)cFisheyeGridSize;
		        double	textureU1 = (double)texture1U / (double)cFisheyeGridSize;
		        double	textureV1 = (double)texture1V / (double)cFisheyeGridSize;
		        double	textureU2 = (double)texture2U / (double)cFisheyeGridSize;
		        double	textureV2 = (double)texture2V / (double)cFisheyeGridSize;
		        
		        int		textureFloatIndex = triangle * 6;
		        
		        textureGrid[textureFloatIndex+0] = (float) textureU0;
		        textureGrid[textureFloatIndex+1] = (float) textureV0;
		        
		        // Output vertex 0 is input vertex 0; the swap below reverses each triangle's
		        // winding, and since this class only calls glCullFace and never enables
		        // GL_CULL_FACE, winding does not change which triangles are drawn.
		        int		meshFloatIndex = triangle * 3 * 3;
		        
		        meshGrid[meshFloatIndex+0] = (float)triangles[triangleFloatIndex+0];	        
		        meshGrid[meshFloatIndex+1] = (float)triangles[triangleFloatIndex+1];
		        meshGrid[meshFloatIndex+2] = (float)triangles[triangleFloatIndex+2];
		        
                //	2nd texture coordinate pair
                textureGrid[textureFloatIndex+2] = (float)textureU2;
                textureGrid[textureFloatIndex+3] = (float)textureV2;
                // Input vertex 2 occupies offsets 10 to 14 of the triangle's 15 doubles.
                meshGrid[meshFloatIndex+3] = (float)triangles[triangleFloatIndex+10];
                meshGrid[meshFloatIndex+4] = (float)triangles[triangleFloatIndex+11];
                meshGrid[meshFloatIndex+5] = (float)triangles[triangleFloatIndex+12];

                //	3rd texture coordinate pair
                textureGrid[textureFloatIndex+4] = (float)textureU1;
                textureGrid[textureFloatIndex+5] = (float)textureV1;
                // Input vertex 1 occupies offsets 5 to 9 of the triangle's 15 doubles.
                meshGrid[meshFloatIndex+6] = (float)triangles[triangleFloatIndex+5];
                meshGrid[meshFloatIndex+7] = (float)triangles[triangleFloatIndex+6];
                meshGrid[meshFloatIndex+8] = (float)triangles[triangleFloatIndex+7];
			}
			
			// Allocates 4 bytes per float. The buffer is direct and in native byte order because
			// GLES20 reads client-side vertex arrays straight from its memory, and position is
			// reset to 0 after put so GL starts at the first float.
			ByteBuffer meshByteBuffer = ByteBuffer.allocateDirect(meshGrid.length * 4);
			meshByteBuffer.order(ByteOrder.nativeOrder());
			mVertices = meshByteBuffer.asFloatBuffer();
			mVertices.put(meshGrid);
			mVertices.position(0);
			
			ByteBuffer textureByteBuffer = ByteBuffer.allocateDirect(textureGrid.length * 4);
			textureByteBuffer.order(ByteOrder.nativeOrder());
			mTextureCoords = textureByteBuffer.asFloatBuffer();
			mTextureCoords.put(textureGrid);
			mTextureCoords.position(0);
		}

		/**
		 * GLSurfaceView calls this on its renderer thread each time it makes a new EGL context,
		 * including after a context loss, so the program, buffers and textures are all rebuilt
		 * here. Order matters: initializeDewarper binds the program and reads the size limit
		 * first, then the renderbuffer and textures are made, and ready is set only after all
		 * three.
		 */
		@Override
		public void onSurfaceCreated( GL10 unused, EGLConfig config )
		{
			if (verbose) Log.d(TAG, "DewarperRenderer.onSurfaceCreated");
			
			// Read the extensions string
			String extensions = GLES20.glGetString( GLES20.GL_EXTENSIONS );

			// Create the shaders, images
			initializeDewarper();

			// Create the OpenGL ES buffers
			createFramebufferObjects();

			// Create the texture objects
			createTextureObjects();
			
			ready = true;

			//	Print the set extensions
			Log.v(TAG, ((extensions == null) ? "GL_EXTENSIONS: null" : extensions));
		}

		/**
		 * Runs after onSurfaceCreated and on every resize; it replaces the renderbuffer at the
		 * view's current size and sets the viewport to the width and height GLSurfaceView reports.
		 */
		@Override
		public void onSurfaceChanged( GL10 unused, int width, int height )
		{
			if (verbose) Log.d(TAG, "DewarperRenderer.onSurfaceChanged: " + width + " x " + height);
			
			// Recreate the Open GL ES frame buffer
			deleteFramebufferObjects();
			createFramebufferObjects();

			// Reset the viewport
			GLES20.glViewport(0, 0, width, height);
		}
		
		/**
		 * Wraps the Y texture name in a new SurfaceTexture and is reached through
		 * getSurfaceTexture. Before createTextureObjects has run, or in wireframe mode, the name
		 * it wraps is -1.
		 */
		public SurfaceTexture createSurfaceTexture()
		{
			mSurfaceTexture = new SurfaceTexture( dewarperTextureName[ cYTexture ] );
            return mSurfaceTexture;
		}

		/**
		 * Draws one frame from the current camera fields and uploaded textures. It rewinds the
		 * attribute buffers, clears the color buffer, pushes the per-frame uniforms, builds the
		 * model-view-projection matrix, and then draws the whole mesh.
		 */
		@Override
		public void onDrawFrame( GL10 glUnused )
		{           
			//	Rewind the vertex buffers
			mVertices.clear();
			mTextureCoords.clear();

			GLES20.glCullFace(GLES20.GL_BACK);
			checkOpenGLError();
			float backgroundColor = ( mDrawWireframe ? 0.5f : 0.0f );
			GLES20.glClearColor( backgroundColor, backgroundColor, backgroundColor, 1.0f );
			checkOpenGLError();

			// Draw background color
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
			checkOpenGLError();

			//	Set up the uniforms: texture scale, projection matrix, offsets, and any texture coordinate scales or adjustments.
			GLES20.glUniform1f(u_usingYUVHandle, (usingYUVTexture ? 1.0f : 0.0f));
			checkOpenGLError();
			GLES20.glUniform1f(u_yTextureScaleAdjustmentHandle, (usingYUVTexture ? (float)yTextureScaleAdjustment : 1.0f));
			checkOpenGLError();
			GLES20.glUniform1f(u_uTextureScaleAdjustmentHandle, (usingYUVTexture ? (float)uTextureScaleAdjustment : 1.0f));
			checkOpenGLError();
			GLES20.glUniform1f(u_vTextureScaleAdjustmentHandle, (usingYUVTexture ? (float)vTextureScaleAdjustment : 1.0f));
			checkOpenGLError();
			// Both feed xScale = textureScale * aspectRatio in the shader; with a 1920 x 1080
			// frame and a textureScale of 1, xScale is about 1.778, so x offsets from the center
			// are divided by that amount.
			GLES20.glUniform1f(u_aspectRatioHandle, (float)aspectRatio);
			checkOpenGLError();
			GLES20.glUniform1f(u_textureScaleHandle, (float)textureScale);
			checkOpenGLError();
			
			//	Build the MVP matrix
			ProjectionMatrix projectionMatrix = new ProjectionMatrix();
            // Each case calls the rotations in a fixed order. Ceiling rotates Z by roll, then Z by
            // 90 - pan, then X by -tilt, and table uses +tilt instead. The wall mounts insert an X
            // rotation of wallAngle - 90 between roll and pan, and the inverted wall also
            // subtracts 180 from roll. With pan at its default of 90, the pan rotation is 0.
            switch (cameraMount)
            {
                default:
                case eOGMount_Ceiling:
                {
                    projectionMatrix.rotateZAxis(roll);
                    projectionMatrix.rotateZAxis(90.0 - pan);
                    projectionMatrix.rotateXAxis(-tilt);
                    break;
                }
                case eOGMount_Table:
                {
                    projectionMatrix.rotateZAxis(roll);
                    projectionMatrix.rotateZAxis(90.0 - pan);
                    projectionMatrix.rotateXAxis(tilt);
                    break;
                }
                case eOGMount_Wall:
                {
                    projectionMatrix.rotateZAxis(roll);
                    projectionMatrix.rotateXAxis(wallAngle - 90.0);
                    projectionMatrix.rotateZAxis(90.0 - pan);
                    projectionMatrix.rotateXAxis(tilt);
                    break;
                }
                case eOGMount_WallInverted:
                {
                    projectionMatrix.rotateZAxis(roll - 180.0);
                    projectionMatrix.rotateXAxis(wallAngle - 90.0);
                    projectionMatrix.rotateZAxis(90.0 - pan);
                    projectionMatrix.rotateXAxis(tilt);
                    break;
                }
            }
			// The Z scale of -1 and the shift of -1 along Z come after the rotations; frustrum
			// then takes zoom, a near value of 0.1, a far value of 30, and the backing size
			// recorded by createFramebufferObjects.
			projectionMatrix.scale(1.0, 1.0, -1.0);
			projectionMatrix.translate( 0.0, 0.0, -1.0 );
			projectionMatrix.frustrum( DewarperGLSurfaceView.this.zoom, 0.1f, 30.0f, backingWidth, backingHeight );
			
			// get returns 16 doubles, which are copied into a direct float buffer because
			// glUniformMatrix4fv takes floats; with transpose false, GL uses them in the order
			// given, as column-major.
			double[] mvpMatrix = projectionMatrix.get();
			
			ByteBuffer matrixByteBuffer = ByteBuffer.allocateDirect(16 * 4);
			matrixByteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer matrixFloatBuffer = matrixByteBuffer.asFloatBuffer();
			for (int i=0; i<16; i++)
			{
				matrixFloatBuffer.put((float)mvpMatrix[i]);
			}
			// clear() rewinds the buffer to 0 so the upload reads all 16 values from the start.
			matrixFloatBuffer.clear();
			
			//	Send the MVP matrix down to OpenGL
			GLES20.glUniformMatrix4fv( u_mvpHandle, 1, false, matrixFloatBuffer );
			checkOpenGLError();

			//	No vertical offset
			GLES20.glUniform1f( u_verticalOffsetHandle, 0 );
			checkOpenGLError();

			// Draw the triangles
			if (mDrawWireframe)
			{
				//	Draw the vertices as a GL_LINE_STRIP
				GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, mNumTriangles*3);
				checkOpenGLError();
			}
			else
			{
				// Every vertex is drawn as part of an independent triangle list of 3 *
				// mNumTriangles vertices, with no index buffer.
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mNumTriangles*3);
				checkOpenGLError();
			}
		}
		
		public int getMaxTextureSize()
		{
			return maxTextureSize;
		}

        /**
         * Uploads an RGBA frame at 4 bytes per pixel into the texture on unit 0. It issues GL
         * calls directly, so the calling thread must have this view's context current; the outer
         * wrapper calls it on the caller's thread and then requests a frame.
         */
        public void setNewRGBTextureBuffer( ByteBuffer textureBuffer, int width, int height)
        {
        	int size = width * height * 4;
        	
        	// The buffer's capacity, not its limit or remaining bytes, must equal width * height *
        	// 4 exactly; a 640 x 480 frame needs 1,228,800 bytes. On a mismatch nothing changes,
        	// not even the RGB or YUV mode.
        	if (textureBuffer.capacity() != size)
        	{
        		Log.e(TAG, "Error: buffer length / expected length: " + textureBuffer.capacity() + " / " + size);
        		return;
        	}
        	
        	// The mode switches to RGB before the height check, so even a frame rejected for its
        	// height makes the next draw sample the RGB texture.
        	usingYUVTexture = false;

            // Height cannot be trimmed, so any frame taller than the limit is dropped; while
            // maxTextureSize is still -1, every frame is dropped here.
            if (height > maxTextureSize)
            {
                Log.e(TAG, "Height (" + height + ") exceeds the maximum allowed texture size (" + maxTextureSize + ")");
                return;
            }

            //	Bind the dewarper texture for use
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            checkOpenGLError();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cRGBTexture]);
            checkOpenGLError();

            if (width > maxTextureSize)
            {
                //	Picture is really wide.
                //	Trim off some of it so it fits.
            	int newWidth = maxTextureSize;
            	// Keeps the centered maxTextureSize columns. For a width of 5000 and a limit of
            	// 4096, trimOffset is (5000 - 4096) / 2 = 452 pixels, so row r starts at byte r *
            	// 20000 + 1808.
            	int trimOffset = (int)((width - newWidth) / 2.0);
            	int rowSizeInBytes = width * 4;

                // The aspect ratio follows the trimmed width, so the shader scales for the content
                // that was actually uploaded.
                aspectRatio = ((double)newWidth / height );

                //	Create the dewarper texture
                GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 
                                     0, 
                                     GLES20.GL_RGBA, 
                                     newWidth,
                                     height, 
                                     0, 
                                     GLES20.GL_RGBA,
                                     GLES20.GL_UNSIGNED_BYTE, null );
                checkOpenGLError();

                //	Pass the individual lines into the texture, chopping off the offscreen bits
                for (int row = 0; row < height; row++)
                {
                	int offset = (row * rowSizeInBytes) + trimOffset * 4;
                	textureBuffer.position(offset);
                	// slice() starts at the buffer's current position, so each glTexSubImage2D
                	// call reads one row of newWidth pixels beginning at that row's trimmed start.
                	ByteBuffer b = textureBuffer.slice();
                	GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0, 0, row, newWidth, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, b);
                }
                checkOpenGLError();
            }
            else
            {
                // Untrimmed frames are uploaded in one call at their full width and height;
                // position is reset to 0 below because GL reads from the current position, which
                // earlier use of the buffer may have moved.
                aspectRatio = ( (double)width / height );
                //	Create the dewarper texture
                textureBuffer.position(0);
                GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 
                                     0, 
                                     GLES20.GL_RGBA, 
                                     width,
                                     height, 
                                     0, 
                                     GLES20.GL_RGBA,
                                     GLES20.GL_UNSIGNED_BYTE, textureBuffer );
                checkOpenGLError();
            }
        }
        
        /**
         * Uploads planar YUV frames into three single-channel GL_LUMINANCE textures on units 1 to
         * 3, one per plane, and records the span adjustments and aspect ratio for the shader. The
         * span arguments are bytes per row of each plane. Like the RGB path, it makes GL calls
         * directly and sets the mode flag before any check, so a rejected frame still switches
         * drawing to the YUV branch.
         */
        public void setNewYUVTextureBufferWithType( OG_PixelFormat type,
                                                    int width, int height,
                                                    ByteBuffer yData, int ySpan,
                                                    ByteBuffer uData, int uSpan,
                                                    ByteBuffer vData, int vSpan )
        {
            usingYUVTexture = true;

            if (height > maxTextureSize)
            {
                Log.e(TAG, "Height (" + height + ") exceeds the maximum allowed texture size (" + maxTextureSize + ")");
                return;
            }

            switch(type)
            {
                case OG_PIX_FMT_YUV420P:
                {
                    // Trimming applies when the width or any of the three spans exceeds the limit,
                    // even if the width alone would fit; the trimmed planes are uploaded at their
                    // exact widths, so the span adjustments reset to 1.
                    if ((width > maxTextureSize) || (ySpan > maxTextureSize) || (uSpan > maxTextureSize) || (vSpan > maxTextureSize))
                    {
                        //	Planes are really wide.
                        //	Trim off some of each so it fits.
                    	int newWidth = maxTextureSize;
                    	// For a width of 4800 and a limit of 4096, trimOffset is 352 luma bytes;
                    	// the chroma planes below use half of that, 176, and half the width, 2048.
                    	int trimOffset = (int)((width - newWidth) / 2.0);

                        yTextureScaleAdjustment = (1.0);
                        uTextureScaleAdjustment = (1.0);
                        vTextureScaleAdjustment = (1.0);

                        aspectRatio = ( (float)newWidth / height );
                        
                        //	Bind the Y-texture
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                        checkOpenGLError();
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cYTexture]);
                        checkOpenGLError();

                        //	Create a blank Y-texture
                        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             newWidth,
                                             height,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             GLES20.GL_UNSIGNED_BYTE, null );
                        checkOpenGLError();

                        //	Pass the individual lines into the texture, chopping off the offscreen bits
                        for (int row = 0; row < height; row++)
                        {
                            // Each luma row starts at row * ySpan plus the trim, so any padding at
                            // the end of a stored row is skipped.
                            int offset = trimOffset + (row * ySpan);
                            yData.position(offset);
                            ByteBuffer b = yData.slice();
                            GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0, 0, row, newWidth, 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, b);
                        }
                        checkOpenGLError();

                        //	Bind the U-texture
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                        checkOpenGLError();
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cUTexture]);
                        checkOpenGLError();

                        //	Create a blank U-texture
                        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             (int)(newWidth * 0.5),
                                             (int)(height * 0.5),
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             GLES20.GL_UNSIGNED_BYTE, null );
                        checkOpenGLError();

                        //	Pass the individual lines into the texture, chopping off the offscreen bits
                        trimOffset = (int)(trimOffset * 0.5);
                        for (int row = 0; row < (int)(height * 0.5); row++)
                        {
                            int offset = trimOffset + (row * uSpan);
                            uData.position(offset);
                            ByteBuffer b = uData.slice();
                            GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0, 0, row, (int)(newWidth * 0.5), 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, b);
                        }
                        checkOpenGLError();

                        //	Bind the V-texture
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                        checkOpenGLError();
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cVTexture]);
                        checkOpenGLError();

                        //	Create a blank V-texture
                        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             (int)(newWidth * 0.5),
                                             (int)(height * 0.5),
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             GLES20.GL_UNSIGNED_BYTE, null );
                        checkOpenGLError();

                        //	Pass the individual lines into the texture, chopping off the offscreen bits
                        for (int row = 0; row < (int)(height * 0.5); row++)
                        {
                            int offset = trimOffset + (row * vSpan);
                            vData.position(offset);
                            ByteBuffer b = vData.slice();
                            GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0, 0, row, (int)(newWidth * 0.5), 1, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, b);
                        }
                        checkOpenGLError();
                    }
                    else
                    {
                        // Untrimmed planes are uploaded at their full span width, padding
                        // included, so the shader multiplies x coordinates by width / span to stop
                        // at the real image edge. Chroma spans cover half the luma width, hence
                        // the factor of 2: a width of 1920 with a ySpan of 2048 and a uSpan of
                        // 1024 gives 0.9375 for all three planes.
                        yTextureScaleAdjustment = ( width / (double)(ySpan) );
                        uTextureScaleAdjustment = ( width / (uSpan * 2.0) );
                        vTextureScaleAdjustment = ( width / (vSpan * 2.0) );

                        aspectRatio = ( (float)width / height );

                        //	Bind the Y-texture
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                        checkOpenGLError();
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cYTexture]);
                        checkOpenGLError();

                        //	Create the Y-texture
                        yData.position(0);
                        // The texture is ySpan texels wide so that each GL row lines up with one
                        // stored row. GL_UNPACK_ALIGNMENT is left at its default of 4, so the rows
                        // line up only when ySpan is a multiple of 4; the same holds for uSpan and
                        // vSpan below.
                        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             ySpan,
                                             height,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             GLES20.GL_UNSIGNED_BYTE, yData );
                        checkOpenGLError();

                        //	Bind the U-texture
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                        checkOpenGLError();
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cUTexture]);
                        checkOpenGLError();

                        //	Create the U-texture
                        uData.position(0);
                        // height / 2 is integer division, so both 1080 and 1081 give 540 chroma
                        // rows.
                        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D,
                                             0, 
                                             GLES20.GL_LUMINANCE,
                                             uSpan,
                                             height / 2,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             GLES20.GL_UNSIGNED_BYTE, uData );
                        checkOpenGLError();

                        //	Bind the V-texture
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                        checkOpenGLError();
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dewarperTextureName[cVTexture]);
                        checkOpenGLError();

                        //	Create the V-texture
                        vData.position(0);
                        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             vSpan,
                                             height / 2,
                                             0,
                                             GLES20.GL_LUMINANCE,
                                             GLES20.GL_UNSIGNED_BYTE, vData );
                        checkOpenGLError();
                    }

                    break;
                }
                // Any format other than YUV420P only logs an error; the textures and adjustments
                // keep their earlier contents, while usingYUVTexture is already true.
                default:
                {
                    Log.e(TAG, "Invalid pixel format for YUYV data.");
                    break;
                }
            }
        }
	}
	
	/**
	 * Forwards the frame to the renderer on the caller's thread and then queues a redraw; the
	 * redraw happens even when the renderer rejected the frame, so the previous texture is shown
	 * again.
	 */
	public void setNewRGBTextureBuffer( ByteBuffer textureBuffer, int width, int height)
	{
		mDewarperRenderer.setNewRGBTextureBuffer( textureBuffer, width, height );
		requestRender();
	}
	
    /**
     * Follows the same pattern for planar YUV data: one upload on the caller's thread, then one
     * requestRender.
     */
    public void setNewYUVTextureBufferWithType( OG_PixelFormat type, int width, int height,
						    ByteBuffer yData, int ySpan,
						    ByteBuffer uData, int uSpan,
						    ByteBuffer vData, int vSpan )
    {
		mDewarperRenderer.setNewYUVTextureBufferWithType( type, width, height,
				yData, ySpan,
				uData, uSpan,
				vData, vSpan);
		requestRender();
    }
}
