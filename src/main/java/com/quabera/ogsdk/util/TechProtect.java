package com.quabera.ogsdk.util;

// DewarperGLSurfaceView only constructs it.
public class TechProtect
{
}
