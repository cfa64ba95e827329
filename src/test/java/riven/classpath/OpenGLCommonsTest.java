/*
 * Needs an OpenGL context, so a 64x64 LWJGL Display is created before all tests and destroyed
 * after them. The tests compare the debug texture's pixel values through a histogram, check that
 * templated shaders link and that a missing file is named in the error, draw shapes into an FBO
 * and read the pixels back, check that an FBO with a storageless texture is refused, and check
 * texture sizes and a mipmap level.
 */
package riven.classpath;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.ARBTextureRectangle;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import riven.classpath.math.Circle;
import riven.classpath.math.Rect;
import riven.classpath.math.Vec2;

/** Runs in an LWJGL Display, created before OpenGLCommons reads its capability flags. */
class OpenGLCommonsTest {

    @BeforeAll
    static void createDisplay() throws Exception {
        Display.setDisplayMode(new DisplayMode(64, 64));
        Display.create();
    }

    @AfterAll
    static void destroyDisplay() {
        Display.destroy();
    }

    @Test
    void debugTextureHasThePatternOfItsComment() {
        // 8x8 texels of 4 channels make 256 counts. Texels with x in 0..3 and y in 4..7 are white.
        // Elsewhere red is x/7, green y/7 and blue (1-x/7)(1-y/7), each scaled to 255 and
        // truncated, and alpha is always 255; at x=7, y=0 this gives red 255, green 0 and blue 0.
        int[] expected = new int[256];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                float fx = x / 7f, fy = y / 7f;
                boolean white = (x / 4) % 2 == 0 && (y / 4) % 2 == 1;
                expected[white ? 255 : (int) (fx * 255)]++;
                expected[white ? 255 : (int) (fy * 255)]++;
                expected[white ? 255 : (int) ((1 - fx) * (1 - fy) * 255)]++;
                expected[255]++;
            }
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, OpenGLCommons.generateDebugTexture(8));
        assertArrayEquals(expected, OpenGLCommons.histogramOfBoundTexture(8, 8, 4));
        // Unbinds so later tests start without a bound texture.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    @Test
    void templatedShadersLinkAndAMissingOneIsNamed() {
        List<OpenGLCommons.VertexAttrib> attribs = List.of(new OpenGLCommons.VertexAttrib(0, "in_Position"));
        // Binds attribute index 0 to in_Position, which glGetAttribLocation then confirms.
        int program = OpenGLCommons.compileVertexAttribTemplatedShaders("shaders/flat", attribs, new HashMap<>());
        assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS));
        assertEquals(0, GL20.glGetAttribLocation(program, "in_Position"));

        Exception missing = assertThrows(RuntimeException.class,
                () -> OpenGLCommons.compileVertexAttribTemplatedShaders("shaders/missing", attribs, new HashMap<>()));
        // The message must name the vertex shader file that was looked for.
        assertTrue(missing.getMessage().contains("shaders/missing.vert"), missing.getMessage());
    }

    /** Any pixel within one of (x, y), where y counts down from the top as in the ortho matrix. */
    private static boolean lit(ByteBuffer pixels, int x, int y) {
        // glReadPixels rows count up from the bottom, so the three rows 63-y to 65-y straddle y;
        // lit(2, 2) scans rows 61 to 63 and columns 1 to 3, testing only each pixel's red byte.
        for (int row = 63 - y; row <= 65 - y; row++) {
            for (int col = x - 1; col <= x + 1; col++) {
                if (pixels.get((row * 64 + col) * 4) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void shapesAreDrawnIntoAnFbo() {
        int texture = OpenGLCommons.createTextureRGBA(64, 64, GL11.GL_NEAREST);
        // Rendering goes into this texture while the FBO is bound.
        int fbo = OpenGLCommons.createFBO(texture);
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, 64, 64);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // The test's coordinates are then in pixels, with y counting down from the top.
        OpenGLCommons.initOrthoProjectionModelViewMatrix(64, 64);

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, OpenGLCommons.generateDebugTexture(8));
        OpenGLCommons.renderTexturedQuad(4, 4);
        GL11.glDisable(GL11.GL_TEXTURE_2D);

        // White, so every shape sets the red byte that lit tests.
        GL11.glColor3f(1, 1, 1);
        Rect rect = new Rect();
        rect.x = 8;
        rect.y = 8;
        rect.w = 16;
        rect.h = 16;
        // Spans 8 to 24 on both axes; edges lit and centre (16, 16) dark means an outline is
        // expected, not a fill.
        OpenGLCommons.renderRect(rect);
        Circle circle = new Circle();
        circle.origin = new Vec2(44, 44);
        circle.radius = 10;
        // Points 10 away from the centre (44, 44) must be lit and the centre itself dark.
        OpenGLCommons.renderCircle(circle);
        // Corners (4, 40) and (20, 60); its edges must be lit and the inside point (12, 50) dark.
        OpenGLCommons.renderMinMax(new Vec2(4, 40), new Vec2(20, 60));

        ByteBuffer pixels = BufferUtils.createByteBuffer(64 * 64 * 4);
        // Read while the FBO is still bound, so the pixels come from the texture.
        GL11.glReadPixels(0, 0, 64, 64, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        assertTrue(lit(pixels, 2, 2), "textured quad");
        assertTrue(lit(pixels, 16, 8) && lit(pixels, 8, 16) && lit(pixels, 24, 20), "rect");
        assertTrue(lit(pixels, 54, 44) && lit(pixels, 44, 34), "circle");
        assertTrue(lit(pixels, 12, 40) && lit(pixels, 20, 50), "min max");
        // (40, 10) lies away from every shape drawn.
        assertTrue(!lit(pixels, 16, 16) && !lit(pixels, 44, 44) && !lit(pixels, 12, 50) && !lit(pixels, 40, 10), "away");
    }

    @Test
    void textureWithoutStorageLeavesTheFboIncomplete() {
        // A texture name with no image attached is expected to leave the FBO incomplete.
        int empty = GL11.glGenTextures();
        int fbo = ARBFramebufferObject.glGenFramebuffers();
        Exception incomplete = assertThrows(IllegalStateException.class, () -> OpenGLCommons.attachTextureToFBO(fbo, empty));
        assertTrue(incomplete.getMessage().startsWith("fbo incomplete"));
        // Restores the default framebuffer for the tests that follow.
        ARBFramebufferObject.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private static void assertSize(int target, int texture, int level, int w, int h) {
        GL11.glBindTexture(target, texture);
        assertEquals(w, GL11.glGetTexLevelParameteri(target, level, GL11.GL_TEXTURE_WIDTH));
        assertEquals(h, GL11.glGetTexLevelParameteri(target, level, GL11.GL_TEXTURE_HEIGHT));
        GL11.glBindTexture(target, 0);
    }

    @Test
    void texturesHaveTheAskedSizes() {
        int rgb = OpenGLCommons.createTextureRGB(16, 8, GL11.GL_LINEAR);
        int grey = OpenGLCommons.createGreyTexture(4, 2, GL11.GL_NEAREST);
        int luminance = OpenGLCommons.createLuminance16Texture1D(32, GL11.GL_NEAREST);
        int rect = OpenGLCommons.createRectTextureRGBA(24, 12, GL11.GL_NEAREST);
        // Must not throw for a rectangle texture.
        OpenGLCommons.createRectFBO(rect);
        assertSize(GL11.GL_TEXTURE_2D, rgb, 0, 16, 8);
        assertSize(GL11.GL_TEXTURE_2D, grey, 0, 4, 2);
        // A 1D texture reports height 1.
        assertSize(GL11.GL_TEXTURE_2D, luminance, 0, 32, 1);
        assertSize(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB, rect, 0, 24, 12);

        boolean[] resident = OpenGLCommons.queryTextureResidence(new int[] { rgb, grey, luminance });
        // A null result is also accepted.
        assertTrue(resident == null || (resident[0] && resident[1] && resident[2]));

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, rgb);
        OpenGLCommons.generateMipMapForBoundTexture();
        // Mipmap level 1 halves each side: 16x8 becomes 8x4.
        assertSize(GL11.GL_TEXTURE_2D, rgb, 1, 8, 4);
    }
}
