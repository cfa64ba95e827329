/*
 * Collects LWJGL OpenGL helpers. They build shader programs from templated resources tuned to the
 * context's capabilities, allocate empty textures and framebuffers, make a mipmapped test texture,
 * read back a histogram, and draw quads, circles and rectangles in immediate mode under a cached
 * pixel-space orthographic projection. The capability flags are read from GLContext when the class
 * is initialised, so it must first be used on a thread with a current context. Most helpers rebind
 * target 0 before returning.
 */
package riven.classpath;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.ARBTextureRectangle;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

import riven.classpath.math.Circle;
import riven.classpath.math.EasyMath;
import riven.classpath.math.FastMath;
import riven.classpath.math.Rect;
import riven.classpath.math.Vec2;

public class OpenGLCommons {

    /**
     * Pairs a shader attribute variable name with the generic attribute index it is bound to
     * before linking.
     */
    public static class VertexAttrib {
        public final int attribIndex;
        public final String varName;
        public VertexAttrib(int attribIndex, String varName) {
            this.attribIndex = attribIndex;
            this.varName = varName;
        }
    }

    /**
     * Compile and link errors are only printed to stdout, so a failed build still returns a
     * program id. A null vertexAttribs leaves every location to the linker.
     */
    public static int createProgram(String vertSource, String fragSource, List<VertexAttrib> vertexAttribs) {
        int shaderVertID = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        GL20.glShaderSource(shaderVertID, vertSource);
        GL20.glCompileShader(shaderVertID);
        {
            // Reads at most 64 KiB of the info log; an empty log means the step reported nothing.
            String errorLog = GL20.glGetShaderInfoLog(shaderVertID, 64 * 1024);
            if (errorLog.length() != 0) {
                System.out.println("Vertex-shader compile log: \n" + errorLog);
            }
        }

        int shaderFragID = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
        GL20.glShaderSource(shaderFragID, fragSource);
        GL20.glCompileShader(shaderFragID);
        {
            String errorLog = GL20.glGetShaderInfoLog(shaderFragID, 64 * 1024);
            if (errorLog.length() != 0) {
                System.out.println("Fragment-shader compile log: \n" + errorLog);
            }
        }

        int programID = GL20.glCreateProgram();
        GL20.glAttachShader(programID, shaderVertID);
        GL20.glAttachShader(programID, shaderFragID);
        if (vertexAttribs != null) {
            for (VertexAttrib attr : vertexAttribs) {
                // Bindings take effect only at link time, so they must precede glLinkProgram.
                GL20.glBindAttribLocation(programID, attr.attribIndex, attr.varName);
            }
        }
        GL20.glLinkProgram(programID);
        // Flagged for deletion, the shaders go with the program.
        GL20.glDeleteShader(shaderVertID);
        GL20.glDeleteShader(shaderFragID);
        {
            String log = GL20.glGetProgramInfoLog(programID, 64 * 1024);
            if (log.length() != 0) {
                System.out.println("Shader program link log:\n" + log);
            }
        }

        // Leaves no program in use, so callers must bind the returned id themselves.
        GL20.glUseProgram(0);
        return programID;
    }

    /**
     * Mutable flags evaluated once at class initialisation from the current context's
     * capabilities.
     */
    public static boolean isShaderInOutSyntaxSupported = GLContext.getCapabilities().OpenGL31;

    /**
     * Each flag accepts either the core version that added the feature or the matching ARB
     * extension.
     */
    public static boolean isInstancingSupported = GLContext.getCapabilities().OpenGL31 || GLContext.getCapabilities().GL_ARB_draw_instanced;
    public static boolean isBaseVertexSupported = GLContext.getCapabilities().OpenGL32 || GLContext.getCapabilities().GL_ARB_draw_elements_base_vertex;
    public static boolean isDivisorSupported = GLContext.getCapabilities().OpenGL33 || GLContext.getCapabilities().GL_ARB_instanced_arrays;

    /**
     * Adds the instance-id entries to the caller's vars map, then copies it into separate vertex
     * and fragment maps because the in/out qualifiers differ per stage. It loads
     * resourcePathPrefix plus ".vert" and ".frag", rewrites both with Template and links them with
     * the given attribute bindings.
     */
    public static int compileVertexAttribTemplatedShaders(String resourcePathPrefix, List<VertexAttrib> vertexAttribs, Map<String, String> vars) {

        if (isInstancingSupported) {
            // With instancing, the placeholder maps to the built-in gl_InstanceID and no uniform
            // declaration is emitted.
            vars.put("in_InstanceID", "gl_InstanceID");
            vars.put("uniform:in_InstanceID", "");
        }
        else {
            // without instancing support, the instance id is supplied as a uniform
            vars.put("in_InstanceID", "in_InstanceID");
            // Here the template gets a real uniform declaration, so the value has to be set as a
            // uniform for each instance drawn.
            vars.put("uniform:in_InstanceID", "uniform int in_InstanceID;");
        }

        Map<String, String> vertVars = new HashMap<String, String>();
        vertVars.putAll(vars);
        Map<String, String> fragVars = new HashMap<String, String>();
        fragVars.putAll(vars);

        // On GL 3.1 or later the in/out keywords pass through unchanged in both stages.
        if (isShaderInOutSyntaxSupported) {
            vertVars.put("in", "in");
            vertVars.put("out", "out");
            fragVars.put("in", "in");
            fragVars.put("out", "out");
        }
        else {
            // fall back to the attribute/varying qualifiers
            vertVars.put("in", "attribute");
            vertVars.put("out", "varying out");
            fragVars.put("in", "varying");
            fragVars.put("out", "???");
        }

        String vert = Streams.loadResourceAsString(resourcePathPrefix + ".vert");
        String frag = Streams.loadResourceAsString(resourcePathPrefix + ".frag");
        vert = Template.rewrite(vert, vertVars);
        frag = Template.rewrite(frag, fragVars);
        return OpenGLCommons.createProgram(vert, frag, vertexAttribs);

    }

    public static boolean[] queryTextureResidence(int[] textures) {
        IntBuffer ib = BufferUtils.createIntBuffer(textures.length);
        ib.put(textures);
        ib.flip();
        ByteBuffer bb = BufferUtils.createByteBuffer(textures.length);
        // When GL reports every texture resident it does not write the per-texture flags, so null
        // stands for all resident. Otherwise one flag is returned per texture, and a count of each
        // returned byte value is printed.
        if (GL11.glAreTexturesResident(ib, bb)) { return null; }
        int[] histo = new int[256];
        boolean[] results = new boolean[textures.length];
        for (int i = 0; i < results.length; i++) {
            int got = bb.get();
            histo[got]++;
            results[i] = got == GL11.GL_TRUE;
        }
        System.out.println(Arrays.toString(histo));
        return results;
    }

    /**
     * Allocates uninitialised RGBA8 storage on the rectangle target with clamp-to-edge wrapping.
     * The one sampleFilter is used for both min and mag, so it must be a non-mipmap filter such as
     * GL_NEAREST or GL_LINEAR.
     */
    public static int createRectTextureRGBA(int w, int h, int sampleFilter) {
        int textureId = GL11.glGenTextures();
        GL11.glBindTexture(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, textureId);
        GL11.glTexParameterf(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, GL11.GL_TEXTURE_MAG_FILTER, sampleFilter);
        GL11.glTexParameterf(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, GL11.GL_TEXTURE_MIN_FILTER, sampleFilter);
        GL11.glTexParameterf(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameterf(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glBindTexture(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, 0);
        return textureId;
    }

    /**
     * Same allocation on GL_TEXTURE_2D; only level 0 exists, so a mipmap min filter would leave
     * the texture incomplete until mipmaps are made.
     */
    public static int createTextureRGBA(int w, int h, int sampleFilter) {
        int textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, sampleFilter);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, sampleFilter);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /**
     * RGB8 variant of createTextureRGBA, with three 8-bit channels and no alpha.
     */
    public static int createTextureRGB(int w, int h, int sampleFilter) {
        int textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, sampleFilter);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, sampleFilter);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, w, h, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /**
     * Single-channel 8-bit luminance variant, with the same filter and wrap setup.
     */
    public static int createGreyTexture(int w, int h, int sampleFilter) {
        int textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, sampleFilter);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, sampleFilter);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_LUMINANCE8, w, h, 0, GL11.GL_LUMINANCE, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /** Allocates a w x 1 texture with a 16-bit luminance value for each texel. */
    public static int createLuminance16Texture1D(int w, int sampleFilter) {
        // Uses the 2D target with height 1, so the result is bound and sampled as a 2D texture.
        int h = 1;
        int textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, sampleFilter);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, sampleFilter);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // GL_FLOAT only describes the absent upload data; GL_LUMINANCE16 decides how texels are
        // stored.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_LUMINANCE16, w, h, 0, GL11.GL_LUMINANCE, GL11.GL_FLOAT, (FloatBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return textureId;
    }

    public static int createFBO(int textureId) {
        int fboId = ARBFramebufferObject.glGenFramebuffers();
        // Binds, attaches and checks completeness, and throws IllegalStateException if the
        // framebuffer is incomplete.
        attachTextureToFBO(fboId, textureId);
        return fboId;
    }

    /**
     * Attaches level 0 of a 2D texture as colour attachment 0 and reports an incomplete
     * framebuffer with the raw status enum in the message. On success the default framebuffer is
     * bound again.
     */
    public static void attachTextureToFBO(int fboId, int textureId) {
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboId);
        ARBFramebufferObject.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textureId, 0);
        {
            int status = ARBFramebufferObject.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("fbo incomplete: " + status);
            }
        }
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Rectangle-target counterpart of createFBO, meant for textures from createRectTextureRGBA,
     * since the attachment target must match how the texture was created.
     */
    public static int createRectFBO(int textureId) {
        int fboId = ARBFramebufferObject.glGenFramebuffers();
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboId);
        ARBFramebufferObject.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, textureId, 0);
        {
            int status = ARBFramebufferObject.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("fbo incomplete: " + status);
            }
        }
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        return fboId;
    }

    /**
     * Fills a dim x dim RGBA image with an opaque colour gradient crossed by a 4-pixel block
     * pattern. It then uploads the image with trilinear filtering and builds mipmaps. Red follows
     * x and green follows y, scaled by 255 from EasyMath.invlerp over 0..dim-1; blue is
     * (1-fx)(1-fy)*255.
     */
    public static int generateDebugTexture(int dim) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(dim * dim * 4);
        for (int y = 0; y < dim; y++) {
            for (int x = 0; x < dim; x++) {
                float fx = EasyMath.invlerp(x, 0L, dim - 1);
                float fy = EasyMath.invlerp(y, 0L, dim - 1);
                // White where the x block is even and the y block odd: x=2, y=6 gives blocks 0 and
                // 1, so white, while x=5, y=4 gives block 1 for x, so gradient.
                if (((x/4)%2) == 0 && ((y/4)%2) == 1) {
                    pixels.put((byte) 255);
                    pixels.put((byte) 255);
                    pixels.put((byte) 255);
                    pixels.put((byte) 255);
                }
                else {
                    pixels.put((byte) (int) (fx * 255));
                    pixels.put((byte) (int) (fy * 255));
                    pixels.put((byte) (int) ((1-fx)*(1-fy) * 255));
                    pixels.put((byte) 255);
                }
            }
        }
        // Rewinds the buffer to its start and limits it to the dim*dim*4 bytes just written, so
        // the upload reads the whole image.
        pixels.flip();
        int textureHandle = OpenGLCommons.createTextureRGBA(dim, dim, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureHandle);
        // These parameters replace the GL_NEAREST ones set by createTextureRGBA; the mipmap min
        // filter is why mipmaps are generated right after the upload.
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, dim, dim, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        generateMipMapForBoundTexture();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return textureHandle;
    }

    /**
     * Works on whatever is bound to GL_TEXTURE_2D. It uses glGenerateMipmap on GL 3.0+, the EXT
     * framebuffer entry point if only that extension exists, and otherwise the GL 1.4
     * automatic-mipmap parameter.
     */
    public static void generateMipMapForBoundTexture() {
        if (GLContext.getCapabilities().OpenGL30) {
            ARBFramebufferObject.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
        else if (GLContext.getCapabilities().GL_EXT_framebuffer_object) {
            EXTFramebufferObject.glGenerateMipmapEXT(GL11.GL_TEXTURE_2D);
        }
        else {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
        }
    }

    /**
     * Reads level 0 of the bound 2D texture as unsigned bytes and counts every channel byte into
     * 256 bins. Sizes 4, 3 and 1 select RGBA, RGB or RED; any other size throws. w and h must
     * match the texture so the buffer holds the whole read; e.g. 2x2 with size 3 gives 12 counted
     * bytes.
     */
    public static int[] histogramOfBoundTexture(int w, int h, int sizeofPixel) {
        int format = 0;
        if (sizeofPixel == 4) { format = GL11.GL_RGBA; }
        else if (sizeofPixel == 3) { format = GL11.GL_RGB; }
        else if (sizeofPixel == 1) { format = GL11.GL_RED; }
        else { throw new IllegalStateException(); }
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * sizeofPixel);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, format, GL11.GL_UNSIGNED_BYTE, pixels);
        int[] hist = new int[256];
        for (int i = 0; i < (w * h * sizeofPixel); i++) {
            // Masking turns the signed byte into an index from 0 to 255.
            hist[pixels.get(i)&0xff]++;
        }
        return hist;
    }

    public static void renderTexturedQuad(int w, int h) {
        // Two triangles cover (0,0) to (w,h). t runs from 1 at y=0 to 0 at y=h, so under the
        // y-down projection below the texture's last row appears at the top.
        GL11.glBegin(GL11.GL_TRIANGLES);
        GL11.glTexCoord2f(0, 1); GL11.glVertex2f(0*w, 0*h);
        GL11.glTexCoord2f(1, 1); GL11.glVertex2f(1*w, 0*h);
        GL11.glTexCoord2f(1, 0); GL11.glVertex2f(1*w, 1*h);
        GL11.glTexCoord2f(1, 0); GL11.glVertex2f(1*w, 1*h);
        GL11.glTexCoord2f(0, 0); GL11.glVertex2f(0*w, 1*h);
        GL11.glTexCoord2f(0, 1); GL11.glVertex2f(0*w, 0*h);
        GL11.glEnd();
    }

    /**
     * -1 never matches a real size, so the first call always sets the matrices.
     */
    private static int last_viewport_w = -1;
    private static int last_viewport_h = -1;
    public static void initOrthoProjectionModelViewMatrix(int w, int h) {
        // Only the size is compared, so a repeated size returns early even if the matrices were
        // changed elsewhere since the last call.
        if ((last_viewport_w == w) && (last_viewport_h == h)) { return; }
        last_viewport_w = w;
        last_viewport_h = h;

        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        // Bottom h and top 0 put the origin at the top-left with y growing downward, one unit per
        // pixel when the viewport is w x h.
        GL11.glOrtho(0, w, h, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
    }

    /**
     * Outlines the circle with 100 points joined as a closed line loop; point i sits at angle
     * FULL_CIRCLE*i/100, so i=25 lies a quarter of the way round.
     */
    public static void renderCircle(Circle circle) {
        int points = 100;
        GL11.glBegin(GL11.GL_LINE_LOOP);
        for (int i = 0; i < points; i++) {
            float angle = EasyMath.FULL_CIRCLE * i / (float) points;
            GL11.glVertex2f(circle.origin.x + FastMath.cos(angle) * circle.radius, circle.origin.y + FastMath.sin(angle) * circle.radius);
        }
        GL11.glEnd();
    }

    public static void renderRect(Rect rect) {
        // Treats (x,y) as the minimum corner and (x+w,y+h) as the maximum and draws only the
        // outline.
        renderMinMax(new Vec2(rect.x, rect.y), new Vec2(rect.x+rect.w, rect.y+rect.h));
    }

    public static void renderMinMax(Vec2 min, Vec2 max) {
        // A line loop closes back to the first corner, so four vertices give all four edges.
        GL11.glBegin(GL11.GL_LINE_LOOP);
        GL11.glVertex2f(min.x, min.y);
        GL11.glVertex2f(max.x, min.y);
        GL11.glVertex2f(max.x, max.y);
        GL11.glVertex2f(min.x, max.y);
        GL11.glEnd();
    }

}
