/*
 * Wraps GLES20 calls for a renderer that keeps matrix, color, argument-vector, viewport and blend,
 * cull and depth state on the Java side and sends it to GL lazily. Setters only update fields and
 * either clear a synced flag or mark a state slot dirty. drawElements and drawArrays call
 * applyState, which uploads whatever is out of date to the uniform locations of the current
 * program. useProgram looks up the ProgramBinding cached by createProgram, copies its uniform
 * locations into the renderer and marks every uniform dirty, so the next draw resends them. Most
 * other methods pass straight through to GLES20, and every GL call needs a current context on the
 * calling thread.
 */
package adapter;

import android.opengl.GLES20;

import core.Matrix4;
import core.Program;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

public final class GlRenderer {
    /**
     * Uniform location for the combined projection and model matrix in the current program;
     * useProgram copies it from a ProgramBinding, and a negative value makes applyState skip this
     * upload.
     */
    public int mvpLocationSlot;
    public int projectionViewLocationSlot;
    /**
     * Uniform locations per GL program id; createProgram fills it and deleteProgram empties it.
     */
    public HashMap<ProgramKey, ProgramBinding> programs = new HashMap<>();
    /**
     * Single mutable key that useProgram and deleteProgram reuse for map lookups, so a lookup
     * creates no new ProgramKey.
     */
    public ProgramKey lookupKey = new ProgramKey(0);
    /**
     * Array returned by getColor; each call overwrites it, so callers must copy it to keep a
     * value.
     */
    public float[] tmpColor = new float[4];
    /**
     * Framebuffer last bound through bindFramebuffer; binds made directly through GLES20 don't
     * update it.
     */
    public int currentFramebuffer = 0;
    public Matrix4 projectionMatrix = new Matrix4();
    /**
     * Sampler uniform names uni_Texture0 to uni_Texture7; useProgram ties sampler j to texture
     * unit j.
     */
    public static final String[] textureUniformNames = new String[8];
    /**
     * False for each argument vector whose value or program has changed since its last upload.
     */
    public boolean[] argsSynced = new boolean[6];
    /**
     * Set to true by the constructor when the extension string lists vertex array objects; it is
     * shared by all instances and nothing here sets it back to false.
     */
    public static boolean vaoSupported;
    // [0] draw calls, [1] primitives drawn
    public static int[] drawCounts;
    public static final String[] argUniformNames;
    public static final String[] matUniformNames;
    /**
     * Static stack of 64 preallocated matrices behind pushModelMatrix and popModelMatrix, shared
     * by every renderer; matrixPoolDepth counts the saved entries.
     */
    public static Matrix4[] matrixPool;
    public static int matrixPoolDepth;
    /**
     * One-element output array for glGetBooleanv in enableCap and disableCap.
     */
    public static boolean[] booleanResult;
    static {
        for (int i = 0; i < 8; i++) {
            textureUniformNames[i] = "uni_Texture" + i;
        }
        argUniformNames = new String[6];
        for (int i = 0; i < 6; i++) {
            argUniformNames[i] = "uni_Arg" + i;
        }
        matUniformNames = new String[4];
        for (int i = 0; i < 4; i++) {
            matUniformNames[i] = "uni_Mat" + i;
        }
        drawCounts = new int[2];
        matrixPool = new Matrix4[64];
        for (int i = 0; i < matrixPool.length; i++) {
            matrixPool[i] = new Matrix4();
        }
        matrixPoolDepth = 0;
        booleanResult = new boolean[1];
    }
    /**
     * Sixteen-float staging array that every matrix upload fills and passes straight to
     * glUniformMatrix4fv.
     */
    public float[] matrixScratch = new float[16];

    public int getAttribLocation(int program, String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    /**
     * GL program id last passed to useProgram; -1 until the first call, and applyState does
     * nothing while it is zero or negative.
     */
    public int currentProgram = -1;

    /**
     * Flushes pending state before a draw in this order: viewport, built-in matrices, the four
     * user matrices, the six argument vectors, the color, and then the blend, cull and depth
     * modes. When no program is bound it returns with every flag still dirty, so the values go out
     * on the first draw after useProgram.
     */
    public void applyState() {
        if (currentProgram <= 0)
            return;
        // glViewport is issued only when the requested rectangle differs from the last one
        // applied; either way the flag is set, so an unchanged rectangle costs no GL call.
        if (!viewportSynced) {
            if (appliedViewportX != viewportX || appliedViewportY != viewportY
                    || appliedViewportWidth != viewportWidth
                    || appliedViewportHeight != viewportHeight) {
                GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
                appliedViewportX = viewportX;
                appliedViewportY = viewportY;
                appliedViewportWidth = viewportWidth;
                appliedViewportHeight = viewportHeight;
            }
            viewportSynced = true;
        }
        // One flag covers all six built-in matrices, so changing any one matrix re-uploads every
        // matrix the program declares.
        if (!matricesSynced) {
            matricesSynced = true;
            if (mvpLocationSlot >= 0)
                uploadMvp();
            if (viewModelLocationSlot >= 0)
                uploadViewModel();
            if (projectionViewLocationSlot >= 0)
                uploadProjectionView();
            if (iViewModelLocationSlot >= 0)
                uploadIViewModel();
            if (modelLocationSlot >= 0)
                uploadModel();
            if (projectionLocationSlot >= 0)
                uploadProjection();
        }
        // Each case sends uniformMatrices[i] to matLocations[i] when the program declares it; the
        // flag is cleared even when the location is missing.
        for (int i = 0; i < 4; i++) {
            if (!uniformMatricesSynced[i]) {
                switch (i) {
                    case 0:
                        if (matLocations[0] >= 0) {
                            uniformMatrices[0].toFloatArray(matrixScratch, 0, true);
                            GLES20.glUniformMatrix4fv(matLocations[0], 1, false, matrixScratch, 0);
                        }
                        break;
                    case 1:
                        if (matLocations[1] >= 0) {
                            uniformMatrices[1].toFloatArray(matrixScratch, 0, true);
                            GLES20.glUniformMatrix4fv(matLocations[1], 1, false, matrixScratch, 0);
                        }
                        break;
                    case 2:
                        if (matLocations[2] >= 0) {
                            uniformMatrices[2].toFloatArray(matrixScratch, 0, true);
                            GLES20.glUniformMatrix4fv(matLocations[2], 1, false, matrixScratch, 0);
                        }
                        break;
                    case 3:
                        if (matLocations[3] >= 0) {
                            uniformMatrices[3].toFloatArray(matrixScratch, 0, true);
                            GLES20.glUniformMatrix4fv(matLocations[3], 1, false, matrixScratch, 0);
                        }
                        break;
                }
                uniformMatricesSynced[i] = true;
            }
        }
        // An argument is marked synced even without a location; useProgram clears the flags again,
        // so a later program that declares it still gets the value.
        for (int i = 0; i < 6; i++) {
            if (!argsSynced[i]) {
                int loc = argLocations[i];
                if (loc >= 0)
                    GLES20.glUniform4fv(loc, 1, argValues[i], 0);
                argsSynced[i] = true;
            }
        }
        if (!colorSynced) {
            if (colorLocation >= 0)
                GLES20.glUniform4fv(colorLocation, 1, colorValue, 0);
            colorSynced = true;
        }
        // Promotes the requested blend mode to applied before applyBlendState runs, then clears
        // the dirty, enable and mode-changed slots, so the next setBlendMode compares against this
        // mode. Example: from applied 0, setBlendMode(2) leaves the slots as {1,1,1,2,0}; here
        // slot 4 becomes 2, blending is enabled with its function set, and the slots end as
        // {0,0,0,2,2}.
        if (blendState[0] > 0) {
            blendState[4] = blendState[3];
            applyBlendState();
            blendState[0] = 0;
            blendState[2] = 0;
            blendState[1] = 0;
        }
        // Same promote, apply and reset sequence for face culling.
        if (cullState[0] > 0) {
            cullState[4] = cullState[3];
            applyCullState();
            cullState[0] = 0;
            cullState[2] = 0;
            cullState[1] = 0;
        }
        // Same promote, apply and reset sequence for the depth test.
        if (depthState[0] > 0) {
            depthState[4] = depthState[3];
            applyDepthState();
            depthState[0] = 0;
            depthState[2] = 0;
            depthState[1] = 0;
        }
    }

    public int currentTexture = 0;
    /**
     * Uniform locations of the current program, copied in by ProgramBinding.apply; -1 entries mark
     * uniforms the program does not declare.
     */
    public int[] textureLocations        = new int[8];
    public int[] argLocations            = new int[6];
    public int[] matLocations            = new int[4];
    public int iViewModelLocationSlot;
    /**
     * Cleared by every model, view or projection change and by useProgram; applyState sets it back
     * after uploading.
     */
    public boolean matricesSynced;
    public Matrix4 viewMatrix;
    /**
     * Working model matrix. resetModelMatrix and setProjectionFrustum start it from the view
     * matrix, so it then carries the view together with the model, and uploadViewModel sends it as
     * is.
     */
    public Matrix4 modelMatrix;
    public float[][] argValues;
    public int viewModelLocationSlot;
    public Matrix4[] uniformMatrices;
    public boolean[] uniformMatricesSynced;
    /**
     * Inverse of viewMatrix, refreshed by setViewMatrix and reset to identity by
     * setProjectionFrustum; uploadModel uses it to take the view part back out of modelMatrix.
     */
    public Matrix4 inverseView;
    public Matrix4 scratchMatrix;
    public int viewportX;
    public int viewportY;
    public int viewportWidth;
    public int viewportHeight;
    /**
     * Saved viewports at four ints per entry, so 32 slots hold eight levels; a ninth push, or a
     * pop on an empty stack, throws ArrayIndexOutOfBoundsException.
     */
    public int[] viewportStack;
    public int viewportStackDepth;
    public int appliedViewportY;
    /**
     * Changes only the alpha of the pending color; the other three channels keep their values.
     */
    public void setColorAlpha(float alpha) {
        colorValue[3] =alpha;
        colorSynced =false;
    }

    /**
     * Builds the projection from the current viewport width and height plus the near and far
     * planes, so the viewport must be set first. It also resets view, inverse view and model to
     * identity, which drops any view set earlier.
     */
    public void setProjectionFrustum(float near, float far) {
        projectionMatrix.fromFrustum(0F, viewportWidth, viewportHeight, 0F, near, far, true);
        viewMatrix.loadIdentity();
        inverseView.loadIdentity();
        modelMatrix.fromMatrix(viewMatrix);
        matricesSynced =false;
    }

    public void scaleModel(float x, float y, float z) {
        modelMatrix.scale(x, y, z);
        matricesSynced =false;
    }

    public void clearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }

    public void activeTexture(int texture) {
        GLES20.glActiveTexture(texture);
    }

    /**
     * index must be 0 to 5; the four components go out as one vec4 on the next draw.
     */
    public void setArgValue(int index, float x, float y, float z, float w) {
        float[] values = argValues[index];
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
        argsSynced[index] =false;
    }

    public void bindBuffer(int target, int buffer) {
        GLES20.glBindBuffer(target, buffer);
    }

    public void texParameterf(int target, int pname, float param) {
        GLES20.glTexParameterf(target, pname, param);
    }

    /**
     * Edits one row of user matrix index (0 to 3) in place; the whole matrix is resent on the next
     * draw.
     */
    public void setMatrixRow(int index, int row, float x, float y, float z, float w) {
        uniformMatrices[index].setRow(row, x, y, z, w);
        uniformMatricesSynced[index] =false;
    }

    /**
     * Starts writing a stencil mask: fragments that pass func against ref get ref written into the
     * stencil buffer, and color writes are turned off so the mask shape itself is not drawn.
     * Follow it with stencilEqual to draw through the mask, then disableStencilTest to end.
     */
    public void beginStencilWrite(int func, int ref, int mask) {
        GLES20.glStencilFunc(func, ref, mask);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        GLES20.glColorMask(false, false, false, false);
    }

    /**
     * Flushes pending state first because the draw reads the current uniforms and GL modes.
     * Counting: a fan of n vertices adds n - 2 and any other mode adds n / 3, so 6 indices add 4
     * as a fan and 2 as triangles.
     */
    public void drawElements(int mode, int count, int type, int offset) {
        applyState();
        GLES20.glDrawElements(mode, count, type, offset);
        drawCounts[0]++;
        if (mode == GLES20.GL_TRIANGLE_FAN) {
            drawCounts[1] += count - 2;
        } else {
            drawCounts[1] += count / 3;
        }
    }

    public void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    public void texImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels) {
        GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
    }

    public void compressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, ByteBuffer data) {
        GLES20.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
    }

    public void readPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
        GLES20.glReadPixels(x, y, width, height, format, type, pixels);
    }

    public void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
    }

    public void vertexAttribPointerBuffer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
    }

    public void bufferData(int target, int size, ByteBuffer data, int usage) {
        GLES20.glBufferData(target, size, data, usage);
    }

    public void uniform4fvBuffer(int location, int count, FloatBuffer values) {
        GLES20.glUniform4fv(location, count, values);
    }

    public void uniform4fv(int location, int count, float[] values, int offset) {
        GLES20.glUniform4fv(location, count, values, offset);
    }

    public void setMatrix(int index, Matrix4 matrix) {
        uniformMatrices[index].fromMatrix(matrix);
        uniformMatricesSynced[index] =false;
    }

    public void setArgValues(int index, float[] values) {
        float[] slot = argValues[index];
        for (int j = 0; j < 4; j++) {
            slot[j] = values[j];
        }
        argsSynced[index] =false;
    }

    public void deleteBuffers(int n, int[] buffers, int offset) {
        GLES20.glDeleteBuffers(n, buffers, offset);
    }

    public void setProjectionMatrix(Matrix4 matrix4) {
        projectionMatrix.fromMatrix(matrix4);
        matricesSynced =false;
    }

    /**
     * Drops the cached binding before GL frees the id, because a later program can be given the
     * same id; the Program's three ids are zeroed afterwards.
     */
    public void deleteProgram(Program program) {
        programs.remove(lookupKey.setValue(program.pg));
        GLES20.glDeleteProgram(program.pg);
        GLES20.glDeleteShader(program.vs);
        GLES20.glDeleteShader(program.fs);
        program.vs = 0;
        program.fs = 0;
        program.pg = 0;
    }

    /**
     * Compiles the vertex shader, then the fragment shader; if either fails to compile it prints
     * that source and throws RuntimeException with the info log. A link failure also throws. On
     * success the ids are stored in pgm, and a ProgramBinding holding the linked program's uniform
     * locations is cached.
     */
    public void createProgram(Program pgm,String vsh,String fsh,String[][] ablDesc) {
        int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vs,vsh);
        GLES20.glCompileShader(vs);
       
        int[] compileResult=new int[1];
        GLES20.glGetShaderiv(vs,GLES20.GL_COMPILE_STATUS,compileResult,0);
        
        if(compileResult[0]==GLES20.GL_FALSE){
            System.out.println(vsh);
            throw new RuntimeException("Compile shader error : "+GLES20.glGetShaderInfoLog(vs));
        }
        
        int fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fs,fsh);
        GLES20.glCompileShader(fs);
        GLES20.glGetShaderiv(fs,GLES20.GL_COMPILE_STATUS,compileResult,0);
        if(compileResult[0]==GLES20.GL_FALSE){
            System.out.println(fsh);
            throw new RuntimeException("Compile shader error : "+GLES20.glGetShaderInfoLog(fs));
        }
        
        int pg = GLES20.glCreateProgram();
        GLES20.glAttachShader(pg,vs);
        GLES20.glAttachShader(pg,fs);

        // Each ablDesc row is {attribute name, location as a decimal string}, e.g. {"pos", "0"};
        // the rows are bound before glLinkProgram because bindings only take effect at link, and a
        // non-numeric location makes Integer.parseInt throw NumberFormatException.
        for(int i=0;i<ablDesc.length;i++){
            GLES20.glBindAttribLocation(pg,Integer.parseInt(ablDesc[i][1]),ablDesc[i][0]);
        }
        GLES20.glLinkProgram(pg);
        
        GLES20.glGetProgramiv(pg,GLES20.GL_LINK_STATUS,compileResult,0);
        
        if( compileResult[0]==GLES20.GL_FALSE){
            throw new RuntimeException("Link program error : "+GLES20.glGetProgramInfoLog(pg));            
        }
        
        pgm.vs = vs;
        pgm.fs = fs;
        pgm.pg = pg;
        // Locations are queried only after a successful link, since they are valid only for a
        // linked program.
        ProgramBinding binding = new ProgramBinding(pg);
        programs.put(new ProgramKey(pg),binding);
    }

    public void setDepthMask(boolean enabled) {
        GLES20.glDepthMask(enabled);
    }

    public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GLES20.glColorMask(red, green, blue, alpha);
    }

    /**
     * Copies the first four entries of color; a shorter array throws before colorSynced changes.
     */
    public void setColor(float[] color) {
        for (int i = 0; i < 4; i++) {
            colorValue[i] = color[i];
        }
        colorSynced =false;
    }

    /**
     * Skips the GL call when framebuffer is already current. The return value is the previous id
     * after a switch, or framebuffer itself when nothing changed; in both cases passing it back
     * restores the old binding.
     */
    public int bindFramebuffer(int target, int framebuffer) {
        if (currentFramebuffer == framebuffer) {
            return framebuffer;
        } else {
            GLES20.glBindFramebuffer(target, framebuffer);
            int previous = currentFramebuffer;
            currentFramebuffer = framebuffer;
            return previous;
        }
    }

    public int getUniformLocation(int program, String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void flush() {
        GLES20.glFlush();
    }

    public void translateModel(float x, float y, float z) {
        modelMatrix.translate(x, y, z);
        matricesSynced =false;
    }

    public void rotateModel(float angle, float x, float y, float z) {
        modelMatrix.rotate(angle, x, y, z);
        matricesSynced =false;
    }

    public void reserved9d(int i) {
    }

    /**
     * Counting works as in drawElements, using the vertex count.
     */
    public void drawArrays(int mode, int first, int count) {
        // Deferred state is flushed before the draw, exactly as in drawElements.
        applyState();
        GLES20.glDrawArrays(mode, first, count);
        drawCounts[0]++;
        if (mode == GLES20.GL_TRIANGLE_FAN) {
            drawCounts[1] += count - 2;
        } else {
            drawCounts[1] += count / 3;
        }
    }

    public void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
        GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
    }

    /**
     * Unbinds the program around the upload and then rebinds it with useProgram, which also
     * reloads its uniform locations and marks every uniform dirty, so the next draw resends them
     * all.
     */
    public void texSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, ByteBuffer pixels) {
        int program = currentProgram;
        useProgram(0);
        GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
        useProgram(program);
    }

    public void deleteFramebuffers(int n, int[] framebuffers, int offset) {
        GLES20.glDeleteFramebuffers(n, framebuffers, offset);
    }

    /**
     * Keeps inverseView in step with the view so that uploadModel can separate the model from the
     * view; modelMatrix is left unchanged, so call resetModelMatrix to start it from the new view.
     */
    public void setViewMatrix(Matrix4 matrix4) {
        viewMatrix.fromMatrix(matrix4);
        viewMatrix.invert(inverseView);
        matricesSynced =false;
    }

    public void clear(int mask) {
        GLES20.glClear(mask);
    }

    public void bindRenderbuffer(int target, int renderbuffer) {
       
        GLES20.glBindRenderbuffer(target, renderbuffer);
    }

    /**
     * Saves the current viewport before replacing it; the new one reaches GL on the next draw.
     */
    public void pushViewport(int x, int y, int width, int height) {
        viewportStack[viewportStackDepth++] = viewportX;
        viewportStack[viewportStackDepth++] = viewportY;
        viewportStack[viewportStackDepth++] = viewportWidth;
        viewportStack[viewportStackDepth++] = viewportHeight;
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
        viewportSynced =false;
    }

    public void deleteRenderbuffers(int n, int[] renderbuffers, int offset) {
        GLES20.glDeleteRenderbuffers(n, renderbuffers, offset);
    }

    public void setModelMatrix(Matrix4 matrix4) {
        modelMatrix.fromMatrix(matrix4);
        matricesSynced =false;
    }

    /**
     * Returns the pending color, which may not have been uploaded yet, through the shared tmpColor
     * array.
     */
    public float[] getColor() {
        for (int j = 0; j < 4; j++) {
            tmpColor[j] = colorValue[j];
        }

        return tmpColor;
    }

    /**
     * Returns the requested cull mode, which may not have reached GL yet.
     */
    public int getCullMode() {
        return cullState[3];
    }

    /**
     * Always calls glBindTexture; the id it returns as previous is tracked regardless of target or
     * active texture unit.
     */
    public int bindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        int previous = currentTexture;
        currentTexture = texture;
        return previous;
    }

    /**
     * Queries the capability first and calls glDisable only when it is currently enabled.
     */
    public void disableCap(int cap) {
        GLES20.glGetBooleanv(cap, booleanResult, 0);
        if (booleanResult[0]) {
            GLES20.glDisable(cap);
        }
    }

    public void renderbufferStorage(int target, int internalformat, int width, int height) {
        GLES20.glRenderbufferStorage(target, internalformat, width, height);
    }

    public void deleteTextures(int n, int[] textures, int offset) {
        GLES20.glDeleteTextures(n, textures, offset);
    }

    public Matrix4 getProjectionMatrix() {
        return projectionMatrix;
    }

    public void disableVertexAttribArray(int index) {
        GLES20.glDisableVertexAttribArray(index);
    }

    /**
     * Passes only fragments where the stencil equals ref under mask, leaves the stencil unchanged
     * and turns color writes back on; it does not enable the stencil test itself, so it relies on
     * beginStencilWrite having done so.
     */
    public void stencilEqual(int ref, int mask) {
        GLES20.glStencilFunc(GLES20.GL_EQUAL, ref, mask);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
        GLES20.glColorMask(true, true, true, true);
    }

    public void scissor(int x, int y, int width, int height) {
        GLES20.glScissor(x, y, width, height);
    }

    public void reserved_delete(int n, int[] ids, int offset) {
    }

    public Matrix4 getViewMatrix() {
        return viewMatrix;
    }

    /**
     * Mirror of disableCap: glEnable is called only when the capability is off.
     */
    public void enableCap(int cap) {
        GLES20.glGetBooleanv(cap, booleanResult, 0);
        if (!booleanResult[0]) {
            GLES20.glEnable(cap);
        }
    }

    public void genBuffers(int n, int[] buffers, int offset) {
        GLES20.glGenBuffers(n, buffers, offset);
    }

    public Matrix4 getModelMatrix() {
        return modelMatrix;
    }

    public void enableVertexAttribArray(int index) {
        GLES20.glEnableVertexAttribArray(index);
    }

    public void genFramebuffers(int n, int[] framebuffers, int offset) {
        GLES20.glGenFramebuffers(n, framebuffers, offset);
    }

    /**
     * Starts the model matrix from the view matrix rather than from identity.
     */
    public void resetModelMatrix() {
        modelMatrix.fromMatrix(viewMatrix);
        matricesSynced =false;
    }

    public void generateMipmap(int target) {
        GLES20.glGenerateMipmap(target);
    }

    public void genRenderbuffers(int n, int[] renderbuffers, int offset) {
        GLES20.glGenRenderbuffers(n, renderbuffers, offset);
    }

    public String getString(int name) {
        return GLES20.glGetString(name);
    }

    /**
     * Does nothing on an empty pool, so a pop without a matching push leaves the model matrix as
     * it is.
     */
    public void popModelMatrix() {
        if (matrixPoolDepth > 0) {
            modelMatrix.fromMatrix(matrixPool[--matrixPoolDepth]);
            matricesSynced =false;
        }
    }

    public void genTextures(int n, int[] textures, int offset) {
        GLES20.glGenTextures(n, textures, offset);
    }

    /**
     * Reads the four values back in the reverse of the order pushViewport wrote them.
     */
    public void popViewport() {
        viewportHeight = viewportStack[--viewportStackDepth];
        viewportWidth = viewportStack[--viewportStackDepth];
        viewportY = viewportStack[--viewportStackDepth];
        viewportX = viewportStack[--viewportStackDepth];
        viewportSynced =false;
    }

    public void reserved_gen(int n, int[] ids, int offset) {
    }

    /**
     * Tells whether the current program declares the uni_Arg uniform of this index, as looked up
     * when the program was bound.
     */
    public boolean hasArgLocation(int index) {
        return argLocations[index] >= 0;
    }
    
    /**
     * Once all 64 slots are used, further pushes are ignored.
     */
    public void pushModelMatrix() {
        if (matrixPoolDepth < matrixPool.length) {
            matrixPool[matrixPoolDepth++].fromMatrix(modelMatrix);
        }
    }

    public boolean hasMatLocation(int index) {
        return matLocations[index] >= 0;
    }

    public void disableStencilTest() {
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
    }

    public boolean hasTextureLocation(int index) {
        return textureLocations[index] >= 0;
    }

    /**
     * Slot 1 toggles GL_BLEND together with depth writes: enabling blending turns depth writes
     * off, and disabling turns them back on, overriding any earlier setDepthMask. Slot 2 sets the
     * blend function and equation for modes 1 to 3; any other mode leaves them unchanged.
     */
    public final void applyBlendState() {
        if (blendState[1] != 0) {
            if (blendState[1] < 0) {
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glDepthMask(true);
            } else {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glDepthMask(false);
            }
        }
        if (blendState[2] > 0) {
            switch (blendState[3]) {
                default:
                    break;

                case 1:
                    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
                    GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
                    break;

                case 2:
                    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
                    GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
                    break;

                case 3:
                    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_DST_COLOR);
                    GLES20.glBlendEquation(GLES20.GL_FUNC_SUBTRACT);
                    break;
            }
        }
    }

    /**
     * Records the request without touching GL. Slot 1 is -1 for a mode of 0 or below, 1 when the
     * applied mode is 0 (blending off), and 0 otherwise; slot 2 is 1 only for a positive mode that
     * differs from the applied one. Example: with applied mode 2, setBlendMode(1) gives slot 1 = 0
     * and slot 2 = 1, so only the function changes. Repeating the requested mode does nothing.
     */
    public void setBlendMode(int mode) {
        if (blendState[3] != mode) {
            blendState[1] = mode <= 0 ? -1 : blendState[4] != 0 ? 0 : 1;
            blendState[2] = mode <= 0 ? 0 : blendState[4] != mode ? 1 : 0;
            blendState[3] = mode;
            blendState[0] = 1;
        }
    }

    /**
     * Mode 1 culls front faces and mode 2 culls back faces; a mode of 0 or below disables culling.
     */
    public final void applyCullState() {
        if (cullState[1] != 0) {
            if (cullState[1] < 0) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
            } else {
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            }
        }
        if (cullState[2] > 0) {
            switch (cullState[3]) {
                default:
                    break;

                case 1:
                    GLES20.glCullFace(GLES20.GL_FRONT);
                    break;

                case 2:
                    GLES20.glCullFace(GLES20.GL_BACK);
                    break;
            }
        }
    }

    /**
     * Same bookkeeping as setBlendMode, applied to the cull slots.
     */
    public void setCullMode(int mode) {
        if (cullState[3] != mode) {
            cullState[1] = mode <= 0 ? -1 : cullState[4] != 0 ? 0 : 1;
            cullState[2] = mode <= 0 ? 0 : cullState[4] != mode ? 1 : 0;
            cullState[3] = mode;
            cullState[0] = 1;
        }
    }
    
    /**
     * Static accessors through which ProgramBinding.apply copies locations in; each setter returns
     * the location it stores.
     */
    public static int setMvpLocation(GlRenderer glr,int location) {glr.mvpLocationSlot = location;return location;}
    public static int[] getTextureLocations(GlRenderer glr) {return glr.textureLocations;}
    public static int setProjectionViewLocation(GlRenderer glr,int location) {glr.projectionViewLocationSlot = location;return location;}
    public static int[] getArgLocations(GlRenderer glr) {return glr.argLocations;}
    public static int setIViewModelLocation(GlRenderer glr,int location) {glr.iViewModelLocationSlot = location;return location;}
    public static int[] getMatLocations(GlRenderer glr) {return glr.matLocations;}
    public static int setViewModelLocation(GlRenderer glr,int location) {glr.viewModelLocationSlot = location;return location;}
    public static int setProjectionLocation(GlRenderer glr,int location) {glr.projectionLocationSlot = location;return location;}
    public static int setModelLocation(GlRenderer glr,int location) {glr.modelLocationSlot = location;return location;}
    public static int setColorLocation(GlRenderer glr,int location) {glr.colorLocation = location;return location;}
    public int appliedViewportX ;
    public float[] colorValue;
    public boolean colorSynced;
    public int colorLocation;
    // State slots: [0] dirty, [1] enable change (-1 off, 1 on), [2] mode changed, [3] requested mode, [4] applied mode
    public int[] blendState             = new int[5];
    public int[] cullState             = new int[5];
    public int[] depthState             = new int[5];
    /**
     * Sends the inverse of modelMatrix; the inversion runs on a copy in scratchMatrix, so the
     * working matrix stays unchanged.
     */
    public final void uploadIViewModel() {
        scratchMatrix.fromMatrix(modelMatrix);
        scratchMatrix.invert();
        scratchMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(iViewModelLocationSlot, 1, false, matrixScratch, 0);
    }

    /**
     * A program id of 0 or below only unbinds, and the old locations stay in place. Otherwise the
     * cached binding, if there is one, replaces all uniform locations; a program not made by
     * createProgram keeps the previous program's locations. All uniform flags are cleared because
     * uniform values are stored per program.
     */
    public void useProgram(int program) {
        GLES20.glUseProgram(program);
        currentProgram = program;
        
        if(program<=0)return;
        ProgramBinding binding = programs.get(lookupKey.setValue(program));
        if(binding!=null) binding.apply(this);
        // Sampler uniform j always reads texture unit j; this is set once on each bind.
        for(int j=0;j<8;j++) {
            if(textureLocations[j]!=-1) GLES20.glUniform1i(textureLocations[j],j);
        }
        
        
        matricesSynced= false;
        colorSynced=false;
        for(int j=0;j<6;j++) {
            argsSynced[j]=false;
        }
        for(int j=0;j<4;j++) {
            uniformMatricesSynced[j]=false;   
        }
    }

    public int modelLocationSlot;
    public int projectionLocationSlot;
    /**
     * Combines inverseView with modelMatrix to take the view out again, leaving the model
     * transform alone.
     */
    public final void uploadModel() {
        inverseView.mul(modelMatrix, scratchMatrix);
        scratchMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(modelLocationSlot, 1, false, matrixScratch, 0);
    }

    /**
     * Same bookkeeping as setBlendMode, applied to the depth slots.
     */
    public void setDepthMode(int mode) {
        if (depthState[3] != mode) {
            depthState[1] = mode <= 0 ? -1 : depthState[4] != 0 ? 0 : 1;
            depthState[2] = mode <= 0 ? 0 : depthState[4] != mode ? 1 : 0;
            depthState[3] = mode;
            depthState[0] = 1;
        }
    }
    
    public final void uploadProjection() {
        projectionMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(projectionLocationSlot, 1, false, matrixScratch, 0);
    }

    /**
     * Combines only projection and view, so model transforms have no effect on this uniform.
     */
    public final void uploadProjectionView() {
        projectionMatrix.mul(viewMatrix, scratchMatrix);
        scratchMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(projectionViewLocationSlot, 1, false, matrixScratch, 0);
    }
    public int appliedViewportWidth;
    public int appliedViewportHeight;
    public boolean viewportSynced;

    /**
     * Combines projection with modelMatrix alone; the view enters only when modelMatrix was
     * started from it by resetModelMatrix or setProjectionFrustum.
     */
    public final void uploadMvp() {
        projectionMatrix.mul(modelMatrix, scratchMatrix);
        scratchMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(mvpLocationSlot, 1, false, matrixScratch, 0);
    }

    /**
     * Sends modelMatrix unchanged under the view-model uniform.
     */
    public final void uploadViewModel() {
        modelMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(viewModelLocationSlot, 1, false, matrixScratch, 0);
    }

    /**
     * Disabling returns at once, since a mode of 0 or below never sets the function-change slot.
     * Modes 1 to 5 select LEQUAL, GEQUAL, GREATER, LESS and EQUAL.
     */
    public final void applyDepthState() {
        if (depthState[1] != 0) {
            if (depthState[1] < 0) {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                return;
            }
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
        if (depthState[2] > 0) {
            switch (depthState[3]) {
                default:
                    break;

                case 1:
                    GLES20.glDepthFunc(GLES20.GL_LEQUAL);
                    break;

                case 2:
                    GLES20.glDepthFunc(GLES20.GL_GEQUAL);
                    break;

                case 3:
                    GLES20.glDepthFunc(GLES20.GL_GREATER);
                    break;

                case 4:
                    GLES20.glDepthFunc(GLES20.GL_LESS);
                    break;

                case 5:
                    GLES20.glDepthFunc(GLES20.GL_EQUAL);
                    break;
            }
        }
    }

    /**
     * width and height are the initial viewport size.
     */
    public GlRenderer(int width, int height) {
        // glGetString needs a current GL context, so the renderer must be built on the thread that
        // holds it.
        if (getString(GLES20.GL_EXTENSIONS).indexOf("GL_ARB_vertex_array_object") >= 0) {
            vaoSupported = true;
        }
        argValues = new float[6][4];
        uniformMatrices = new Matrix4[4];
        uniformMatricesSynced = new boolean[4];
        colorValue = new float[4];
        inverseView = new Matrix4();
        scratchMatrix = new Matrix4();
        viewMatrix = new Matrix4();
        modelMatrix = new Matrix4();
        viewportStack = new int[32];
        viewportStackDepth = 0;
        for (int k = 0; k < uniformMatrices.length; k++) {
            uniformMatrices[k] = new Matrix4();
        }

        // GL gets the viewport at once, but the applied fields stay 0, so the first draw issues
        // glViewport again.
        GLES20.glViewport(0, 0, width, height);
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * Mutable int wrapper used as a map key; equals and hashCode depend only on value, so a key
     * must not change while it is stored in the map.
     */
    public static class ProgramKey{
        public int value;
        public ProgramKey(int program){
            value = program;
        }
        
        public ProgramKey setValue(int program){
            value = program;
            return this;
        }

        @Override
        public boolean equals(Object t) {
            return ((ProgramKey)t).value==value;
        }

        @Override
        public int hashCode() {
            return value;
        }
        
    }

    /**
     * Holds every uniform location of one program, looked up once at creation;
     * glGetUniformLocation gives -1 for names the program lacks, and the renderer then skips those
     * uploads.
     */
    public static class ProgramBinding{
        public int mvpLocation;
        public int projectionViewLocation;
        public int iViewModelLocation;
        public int viewModelLocation;
        public int projectionLocation;
        public int modelLocation;
        public int colorLocation;
        public int[] textureLocations;
        public int[] argLocations;
        public int[] matLocations;
        public ProgramBinding(int program){
            textureLocations        = new int[8];
            argLocations            = new int[6];
            matLocations            = new int[4];
            mvpLocation = GLES20.glGetUniformLocation(program,
                    "uni_MatrixProjectionViewModel");
            projectionViewLocation = GLES20.glGetUniformLocation(program,
                    "uni_MatrixProjectionView");

            iViewModelLocation = GLES20.glGetUniformLocation(program,
                    "uni_MatrixIViewModel");
            viewModelLocation = GLES20.glGetUniformLocation(program,
                    "uni_MatrixViewModel");
            projectionLocation = GLES20.glGetUniformLocation(program,
                    "uni_MatrixProjection");
            modelLocation = GLES20.glGetUniformLocation(program,
                    "uni_MatrixModel");
            colorLocation = GLES20.glGetUniformLocation(program,
                    "uni_Color");
            
            for(int i=0;i<8;i++){
                textureLocations[i] = GLES20.glGetUniformLocation(program,
                    GlRenderer.textureUniformNames[i]);
            }
            
            for(int i=0;i<6;i++){
                argLocations[i] = GLES20.glGetUniformLocation(program,
                    argUniformNames[i]);
            }
            
            for(int i=0;i<4;i++){
                matLocations[i] = GLES20.glGetUniformLocation(program,
                    matUniformNames[i]);
            }
        }
        
        /**
         * Overwrites all of the renderer's location fields and arrays, so no location from the
         * previous program survives.
         */
        public void apply(GlRenderer r){
            GlRenderer.setMvpLocation(r,mvpLocation);
            GlRenderer.setProjectionViewLocation(r,projectionViewLocation);
            GlRenderer.setIViewModelLocation(r,iViewModelLocation);
            GlRenderer.setViewModelLocation(r,viewModelLocation);
            GlRenderer.setProjectionLocation(r,projectionLocation);
            GlRenderer.setModelLocation(r,modelLocation);
            GlRenderer.setColorLocation(r,colorLocation);
            for(int i=0;i<8;i++) GlRenderer.getTextureLocations(r)[i] = textureLocations[i] ;
            for(int i=0;i<6;i++) GlRenderer.getArgLocations(r)[i]=argLocations[i];
            for(int i=0;i<4;i++) GlRenderer.getMatLocations(r)[i]=matLocations[i];
        }
    }
}
