package adapter;

import android.opengl.GLES20;

import core.Matrix4;
import core.Program;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Caches GL ES 2.0 state so uniform, viewport, blend, cull and depth changes are only recorded as
 * dirty flags; they reach GL in applyState, which each draw call runs first.
 */
public final class GlRenderer {
    public int mvpLocationSlot;
    public int projectionViewLocationSlot;
    public HashMap<ProgramKey, ProgramBinding> programs = new HashMap<>();
    /**
     * Reused for every map lookup so get and remove allocate nothing. Keys stored in programs are
     * separate instances and must not be mutated, because the hash is the value.
     */
    public ProgramKey lookupKey = new ProgramKey(0);
    public float[] tmpColor = new float[4];
    public int currentFramebuffer = 0;
    public Matrix4 projectionMatrix = new Matrix4();
    public static final String[] textureUniformNames = new String[8];
    public boolean[] argsSynced = new boolean[6];
    /**
     * The constructor only ever sets this to true, never back to false.
     */
    public static boolean vaoSupported;
    // [0] draw calls, [1] primitives drawn
    public static int[] drawCounts;
    public static final String[] argUniformNames;
    public static final String[] matUniformNames;
    /**
     * Static, so all renderers share one model-matrix stack of 64 entries; pushes past 64 are
     * dropped without error.
     */
    public static Matrix4[] matrixPool;
    public static int matrixPoolDepth;
    /**
     * Static result buffer for glGetBooleanv, shared by every instance.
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
     * Scratch for a single 16-float upload; each upload overwrites it right before its GL call.
     */
    public float[] matrixScratch = new float[16];

    public int getAttribLocation(int i, String str) {
        return GLES20.glGetAttribLocation(i, str);
    }

    public int currentProgram = -1;

    /**
     * Sends every dirty piece of cached state to GL. With no program bound (currentProgram <= 0)
     * it returns at once and leaves all flags dirty, so state set earlier is sent on the first
     * draw after useProgram.
     */
    public void applyState() {
        if (currentProgram <= 0)
            return;
        // The requested rect is compared with the last one sent, so pushing and popping back to
        // the same rect costs no GL call. The constructor leaves the applied values at 0, so the
        // first pass issues glViewport again unless the size is 0 by 0.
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
        // A slot of -1 means the bound program lacks that uniform. The flag is cleared anyway, so
        // that matrix is not resent until it changes again or useProgram runs.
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
        // The same per-slot rule for the four uni_Mat matrices set through setMatrix or
        // setMatrixRow.
        for (int i = 0; i < 4; i++) {
            if (!matricesSynced2[i]) {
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
                matricesSynced2[i] = true;
            }
        }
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
        // The requested mode is copied into the applied slot before applying and the flags are
        // cleared afterwards, so later set calls compare against what GL now holds.
        if (blendState[0] > 0) {
            blendState[4] = blendState[3];
            applyBlendState();
            blendState[0] = 0;
            blendState[2] = 0;
            blendState[1] = 0;
        }
        if (cullState[0] > 0) {
            cullState[4] = cullState[3];
            applyCullState();
            cullState[0] = 0;
            cullState[2] = 0;
            cullState[1] = 0;
        }
        if (depthState[0] > 0) {
            depthState[4] = depthState[3];
            applyDepthState();
            depthState[0] = 0;
            depthState[2] = 0;
            depthState[1] = 0;
        }
    }

    public int currentTexture = 0;
    public int[] textureLocations        = new int[8];
    public int[] argLocations            = new int[6];
    public int[] matLocations            = new int[4];
    public int iViewModelLocationSlot;
    public boolean matricesSynced;
    public Matrix4 viewMatrix;
    public Matrix4 modelMatrix;
    public float[][] argValues;
    public int viewModelLocationSlot;
    public Matrix4[] uniformMatrices;
    public boolean[] matricesSynced2;
    public Matrix4 inverseView;
    public Matrix4 scratchMatrix;
    public int viewportX;
    public int viewportY;
    public int viewportWidth;
    public int viewportHeight;
    public int[] viewportStack;
    public int viewportStackDepth;
    public int appliedViewportY;
    public void setColorAlpha(float f) {
        colorValue[3] =f;
        colorSynced =false;
    }

    /**
     * Built from the requested viewport size at call time; later viewport changes do not rebuild
     * it. It also resets view to identity and reseeds model from it.
     */
    public void setProjectionFrustum(float f, float f1) {
        projectionMatrix.fromFrustum(0F, viewportWidth, viewportHeight, 0F, f, f1, true);
        viewMatrix.loadIdentity();
        inverseView.loadIdentity();
        modelMatrix.fromMatrix(viewMatrix);
        matricesSynced =false;
    }

    public void scaleModel(float f, float f1, float f2) {
        modelMatrix.scale(f, f1, f2);
        matricesSynced =false;
    }

    public void clearColor(float f, float f1, float f2, float f3) {
        GLES20.glClearColor(f, f1, f2, f3);
    }

    public void activeTexture(int i) {
        GLES20.glActiveTexture(i);
    }

    public void setArgValue(int i, float f, float f1, float f2, float f3) {
        float[] afloat = argValues[i];
        afloat[0] = f;
        afloat[1] = f1;
        afloat[2] = f2;
        afloat[3] = f3;
        argsSynced[i] =false;
    }

    public void bindBuffer(int i, int j) {
        GLES20.glBindBuffer(i, j);
    }

    public void texParameterf(int i, int j, float f) {
        GLES20.glTexParameterf(i, j, f);
    }

    public void setMatrixRow(int i, int j, float f, float f1, float f2, float f3) {
        uniformMatrices[i].setRow(j, f, f1, f2, f3);
        matricesSynced2[i] =false;
    }

    /**
     * Colour writes are turned off here and come back on only in stencilEqual. The capability
     * enabled here is the one disableStencilTest turns off.
     */
    public void beginStencilWrite(int i, int j, int k) {
        GLES20.glStencilFunc(i, j, k);
        GLES20.glStencilOp(7680, 7680, 7681);
        GLES20.glEnable(0xb90);
        GLES20.glColorMask(false, false, false, false);
    }

    /**
     * Counts one draw call plus estimated primitives. Mode 6 adds count - 2 (10 indices give 8);
     * any other mode adds count / 3 (9 gives 3, 10 also gives 3).
     */
    public void drawElements(int i, int j, int k, int l) {
        applyState();
        GLES20.glDrawElements(i, j, k, l);
        drawCounts[0]++;
        if (i == 6) {
            drawCounts[1] += j - 2;
        } else {
            drawCounts[1] += j / 3;
        }
    }

    public void framebufferTexture2D(int i, int j, int k, int l, int i1) {
        GLES20.glFramebufferTexture2D(i, j, k, l, i1);
    }

    public void texImage2D(int i, int j, int k, int l, int i1, int j1, int k1, int l1, ByteBuffer bytebuffer) {
        GLES20.glTexImage2D(i, j, k, l, i1, j1, k1, l1, bytebuffer);
    }

    public void compressedTexImage2D(int i, int j, int k, int l, int i1, int j1, int k1, ByteBuffer bytebuffer) {
        GLES20.glCompressedTexImage2D(i, j, k, l, i1, j1, k1, bytebuffer);
    }

    public void readPixels(int i, int j, int k, int l, int i1, int j1, ByteBuffer bytebuffer) {
        GLES20.glReadPixels(i, j, k, l, i1, j1, bytebuffer);
    }

    public void vertexAttribPointer(int i, int j, int k, boolean flag, int l, int i1) {
        GLES20.glVertexAttribPointer(i, j, k, flag, l, i1);
    }

    public void vertexAttribPointerBuffer(int i, int j, int k, boolean flag, int l, ByteBuffer bytebuffer) {
        GLES20.glVertexAttribPointer(i, j, k, flag, l, bytebuffer);
    }

    public void bufferData(int i, int j, ByteBuffer bytebuffer, int k) {
        GLES20.glBufferData(i, j, bytebuffer, k);
    }

    public void uniform4fvBuffer(int i, int j, FloatBuffer floatbuffer) {
        GLES20.glUniform4fv(i, j, floatbuffer);
    }

    public void uniform4fv(int i, int j, float[] afloat, int k) {
        GLES20.glUniform4fv(i, j, afloat, k);
    }

    public void setMatrix(int i, Matrix4 matrix4) {
        uniformMatrices[i].fromMatrix(matrix4);
        matricesSynced2[i] =false;
    }

    public void setArgValues(int i, float[] afloat) {
        float[] afloat1 = argValues[i];
        for (int j = 0; j < 4; j++) {
            afloat1[j] = afloat[j];
        }
        argsSynced[i] =false;
    }

    public void deleteBuffers(int i, int[] ai, int j) {
        GLES20.glDeleteBuffers(i, ai, j);
    }

    public void setProjectionMatrix(Matrix4 matrix4) {
        projectionMatrix.fromMatrix(matrix4);
        matricesSynced =false;
    }

    /**
     * The binding is removed first, while program.pg still holds the id. The ids are zeroed
     * afterwards.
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
     * ablDesc rows are {attribute name, location as decimal text}; Integer.parseInt throws
     * NumberFormatException on anything else. A compile or link failure throws RuntimeException
     * with the GL info log, and pgm is left unchanged.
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

        // Attribute locations take effect only at link time, so they must be bound before
        // glLinkProgram.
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
        // Uniform locations are queried once, after a successful link, and cached under the
        // program id; useProgram copies them into the renderer's slots.
        ProgramBinding binding = new ProgramBinding(pg);
        programs.put(new ProgramKey(pg),binding);
    }

    public void setDepthMask(boolean flag) {
        GLES20.glDepthMask(flag);
    }

    public void setColorMask(boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        GLES20.glColorMask(flag, flag1, flag2, flag3);
    }

    public void setColor(float[] afloat) {
        for (int i = 0; i < 4; i++) {
            colorValue[i] = afloat[i];
        }
        colorSynced =false;
    }

    /**
     * Returns the previous binding so the caller can restore it. Binding the framebuffer that is
     * already current skips the GL call. The cache ignores the target argument.
     */
    public int bindFramebuffer(int i, int j) {
        if (currentFramebuffer == j) {
            return j;
        } else {
            GLES20.glBindFramebuffer(i, j);
            int k = currentFramebuffer;
            currentFramebuffer = j;
            return k;
        }
    }

    public int getUniformLocation(int j, String str) {
        return GLES20.glGetUniformLocation(j, str);
    }

    public void flush() {
        GLES20.glFlush();
    }

    public void translateModel(float f, float f1, float f2) {
        modelMatrix.translate(f, f1, f2);
        matricesSynced =false;
    }

    public void rotateModel(float f, float f1, float f2, float f3) {
        modelMatrix.rotate(f, f1, f2, f3);
        matricesSynced =false;
    }

    public void reserved9d(int i) {
    }

    /**
     * Counting works as in drawElements, using the vertex count k.
     */
    public void drawArrays(int i, int j, int k) {
        applyState();
        GLES20.glDrawArrays(i, j, k);
        drawCounts[0]++;
        if (i == 6) {
            drawCounts[1] += k - 2;
        } else {
            drawCounts[1] += k / 3;
        }
    }

    public void framebufferRenderbuffer(int i, int j, int k, int l) {
        GLES20.glFramebufferRenderbuffer(i, j, k, l);
    }

    /**
     * The program is unbound around the upload and then rebound. The rebind goes through
     * useProgram, which marks all uniforms dirty, so the next draw resends them.
     */
    public void texSubImage2D(int i, int j, int k, int l, int i1, int j1, int k1, int l1, ByteBuffer bytebuffer) {
        int i2 = currentProgram;
        useProgram(0);
        GLES20.glTexSubImage2D(i, j, k, l, i1, j1, k1, l1, bytebuffer);
        useProgram(i2);
    }

    public void deleteFramebuffers(int i, int[] ai, int j) {
        GLES20.glDeleteFramebuffers(i, ai, j);
    }

    public void setViewMatrix(Matrix4 matrix4) {
        viewMatrix.fromMatrix(matrix4);
        viewMatrix.invert(inverseView);
        matricesSynced =false;
    }

    public void clear(int i) {
        GLES20.glClear(i);
    }

    public void bindRenderbuffer(int i, int j) {
       
        GLES20.glBindRenderbuffer(i, j);
    }

    /**
     * Saves the current requested rect as four ints. The stack holds 32 ints, so eight nested
     * pushes fit and a ninth throws ArrayIndexOutOfBoundsException.
     */
    public void pushViewport(int i, int j, int k, int l) {
        int[] ai = viewportStack;
        int i1 = viewportStackDepth;
        viewportStackDepth = i1 + 1;
        ai[i1] = viewportX;
        ai = viewportStack;
        i1 = viewportStackDepth;
        viewportStackDepth = i1 + 1;
        ai[i1] = viewportY;
        ai = viewportStack;
        i1 = viewportStackDepth;
        viewportStackDepth = i1 + 1;
        ai[i1] = viewportWidth;
        ai = viewportStack;
        i1 = viewportStackDepth;
        viewportStackDepth = i1 + 1;
        ai[i1] = viewportHeight;
        viewportX = i;
        viewportY = j;
        viewportWidth = k;
        viewportHeight = l;
        viewportSynced =false;
    }

    public void deleteRenderbuffers(int i, int[] ai, int j) {
        GLES20.glDeleteRenderbuffers(i, ai, j);
    }

    public void setModelMatrix(Matrix4 matrix4) {
        modelMatrix.fromMatrix(matrix4);
        matricesSynced =false;
    }

    /**
     * Returns a shared array that the next call overwrites; copy it if the values must be kept.
     */
    public float[] getColor() {
        for (int j = 0; j < 4; j++) {
            tmpColor[j] = colorValue[j];
        }

        return tmpColor;
    }

    public int getCullMode() {
        return cullState[3];
    }

    /**
     * Unlike bindFramebuffer, this always issues the GL call. It returns the previously tracked
     * texture; tracking ignores the target and the active unit.
     */
    public int bindTexture(int i, int j) {
        GLES20.glBindTexture(i, j);
        int k = currentTexture;
        currentTexture = j;
        return k;
    }

    /**
     * Queries the capability first, so glDisable is issued only when it is on; enableCap mirrors
     * this.
     */
    public void disableCap(int i) {
        GLES20.glGetBooleanv(i, booleanResult, 0);
        if (booleanResult[0]) {
            GLES20.glDisable(i);
        }
    }

    public void renderbufferStorage(int i, int j, int k, int l) {
        GLES20.glRenderbufferStorage(i, j, k, l);
    }

    public void deleteTextures(int i, int[] ai, int j) {
        GLES20.glDeleteTextures(i, ai, j);
    }

    /**
     * Returns the live matrix. Changing it in place does not mark matrices dirty; use a setter so
     * the change is uploaded.
     */
    public Matrix4 getProjectionMatrix() {
        return projectionMatrix;
    }

    public void disableVertexAttribArray(int i) {
        GLES20.glDisableVertexAttribArray(i);
    }

    /**
     * Colour writes come back on. The stencil capability stays enabled from beginStencilWrite
     * until disableStencilTest.
     */
    public void stencilEqual(int i, int j) {
        GLES20.glStencilFunc(514, i, j);
        GLES20.glStencilOp(7680, 7680, 7680);
        GLES20.glColorMask(true, true, true, true);
    }

    public void scissor(int i, int j, int k, int l) {
        GLES20.glScissor(i, j, k, l);
    }

    public void reserved_delete(int i, int[] ai, int j) {
    }

    public Matrix4 getViewMatrix() {
        return viewMatrix;
    }

    public void enableCap(int i) {
        GLES20.glGetBooleanv(i, booleanResult, 0);
        if (!booleanResult[0]) {
            GLES20.glEnable(i);
        }
    }

    public void genBuffers(int i, int[] ai, int j) {
        GLES20.glGenBuffers(i, ai, j);
    }

    public Matrix4 getModelMatrix() {
        return modelMatrix;
    }

    public void enableVertexAttribArray(int i) {
        GLES20.glEnableVertexAttribArray(i);
    }

    public void genFramebuffers(int i, int[] ai, int j) {
        GLES20.glGenFramebuffers(i, ai, j);
    }

    /**
     * modelMatrix starts from the view matrix, so model transforms stack on top of the view.
     */
    public void resetModelMatrix() {
        modelMatrix.fromMatrix(viewMatrix);
        matricesSynced =false;
    }

    public void generateMipmap(int i) {
        GLES20.glGenerateMipmap(i);
    }

    public void genRenderbuffers(int i, int[] ai, int j) {
        GLES20.glGenRenderbuffers(i, ai, j);
    }

    public String getString(int i) {
        return GLES20.glGetString(i);
    }

    /**
     * Popping an empty stack does nothing.
     */
    public void popModelMatrix() {
        if (matrixPoolDepth > 0) {
            modelMatrix.fromMatrix(matrixPool[--matrixPoolDepth]);
            matricesSynced =false;
        }
    }

    public void genTextures(int i, int[] ai, int j) {
        GLES20.glGenTextures(i, ai, j);
    }

    /**
     * There is no bounds check: a pop without a matching push throws
     * ArrayIndexOutOfBoundsException. Values come off in reverse push order.
     */
    public void popViewport() {
        viewportHeight = viewportStack[--viewportStackDepth];
        viewportWidth = viewportStack[--viewportStackDepth];
        viewportY = viewportStack[--viewportStackDepth];
        viewportX = viewportStack[--viewportStackDepth];
        viewportSynced =false;
    }

    public void reserved_gen(int i, int[] ai, int j) {
    }

    public boolean hasArgLocation(int i) {
        return argLocations[i] >= 0;
    }
    
    public void pushModelMatrix() {
        if (matrixPoolDepth < matrixPool.length) {
            matrixPool[matrixPoolDepth++].fromMatrix(modelMatrix);
        }
    }

    public boolean hasMatLocation(int i) {
        return matLocations[i] >= 0;
    }

    public void disableStencilTest() {
        GLES20.glDisable(0xb90);
    }

    public boolean hasTextureLocation(int i) {
        return textureLocations[i] >= 0;
    }

    /**
     * Enabling blend also turns depth writes off, and disabling turns them back on, overriding an
     * earlier setDepthMask. Modes other than 1 to 3 enable blending but keep the previous blend
     * function.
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
     * Records the change without touching GL. Example: with applied 0, setBlendMode(2) gives
     * [1]=1, [2]=1. With applied 2, setBlendMode(1) gives [1]=0, [2]=1, and setBlendMode(0) gives
     * [1]=-1, [2]=0. Setting back to the applied mode before a draw leaves [1] and [2] at 0, so
     * nothing is sent.
     */
    public void setBlendMode(int i) {
        if (blendState[3] != i) {
            blendState[1] = i <= 0 ? -1 : blendState[4] != 0 ? 0 : 1;
            blendState[2] = i <= 0 ? 0 : blendState[4] != i ? 1 : 0;
            blendState[3] = i;
            blendState[0] = 1;
        }
    }

    /**
     * Mode 1 culls front faces and mode 2 back faces; other positive modes enable culling but keep
     * the face setting.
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

    public void setCullMode(int i) {
        if (cullState[3] != i) {
            cullState[1] = i <= 0 ? -1 : cullState[4] != 0 ? 0 : 1;
            cullState[2] = i <= 0 ? 0 : cullState[4] != i ? 1 : 0;
            cullState[3] = i;
            cullState[0] = 1;
        }
    }
    
    public static int setMvpLocation(GlRenderer glr,int i) {glr.mvpLocationSlot = i;return i;}
    public static int[] getTextureLocations(GlRenderer glr) {return glr.textureLocations;}
    public static int setProjectionViewLocation(GlRenderer glr,int i) {glr.projectionViewLocationSlot = i;return i;}
    public static int[] getArgLocations(GlRenderer glr) {return glr.argLocations;}
    public static int setIViewModelLocation(GlRenderer glr,int i) {glr.iViewModelLocationSlot = i;return i;}
    public static int[] getMatLocations(GlRenderer glr) {return glr.matLocations;}
    public static int setViewModelLocation(GlRenderer glr,int i) {glr.viewModelLocationSlot = i;return i;}
    public static int setProjectionLocation(GlRenderer glr,int i) {glr.projectionLocationSlot = i;return i;}
    public static int setModelLocation(GlRenderer glr,int i) {glr.modelLocationSlot = i;return i;}
    public static int setColorLocation(GlRenderer glr,int i) {glr.colorLocation = i;return i;}
    public int appliedViewportX ;
    public float[] colorValue;
    public boolean colorSynced;
    public int colorLocation;
    // State slots: [0] dirty, [1] enable change (-1 off, 1 on), [2] mode changed, [3] requested mode, [4] applied mode
    public int[] blendState             = new int[5];
    /**
     * Same five-slot layout as blendState.
     */
    public int[] cullState             = new int[5];
    public int[] depthState             = new int[5];
    /**
     * Sends the inverse of modelMatrix, which starts from the view matrix.
     */
    public final void uploadIViewModel() {
        scratchMatrix.fromMatrix(modelMatrix);
        scratchMatrix.invert();
        scratchMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(iViewModelLocationSlot, 1, false, matrixScratch, 0);
    }

    /**
     * Sampler uniform j is pointed at texture unit j on every bind. A program not created through
     * createProgram has no binding, so the location slots keep the previous program's values.
     * Uniform values belong to each GL program, so every uniform flag is marked dirty.
     */
    public void useProgram(int i) {
        GLES20.glUseProgram(i);
        currentProgram = i;
        
        if(i<=0)return;
        ProgramBinding binding = programs.get(lookupKey.setValue(i));
        if(binding!=null) binding.apply(this);
        for(int j=0;j<8;j++) {
            if(textureLocations[j]!=-1) GLES20.glUniform1i(textureLocations[j],j);
        }
        
        
        matricesSynced= false;
        colorSynced=false;
        for(int j=0;j<6;j++) {
            argsSynced[j]=false;
        }
        for(int j=0;j<4;j++) {
            matricesSynced2[j]=false;   
        }
    }

    public int modelLocationSlot;
    public int projectionLocationSlot;
    /**
     * inverseView times the view-seeded modelMatrix leaves the model transform alone; inverseView
     * is refreshed by setViewMatrix.
     */
    public final void uploadModel() {
        inverseView.mul(modelMatrix, scratchMatrix);
        scratchMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(modelLocationSlot, 1, false, matrixScratch, 0);
    }

    /**
     * Same bookkeeping as setBlendMode.
     */
    public void setDepthMode(int i) {
        if (depthState[3] != i) {
            depthState[1] = i <= 0 ? -1 : depthState[4] != 0 ? 0 : 1;
            depthState[2] = i <= 0 ? 0 : depthState[4] != i ? 1 : 0;
            depthState[3] = i;
            depthState[0] = 1;
        }
    }
    
    public final void uploadProjection() {
        projectionMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(projectionLocationSlot, 1, false, matrixScratch, 0);
    }

    public final void uploadProjectionView() {
        projectionMatrix.mul(viewMatrix, scratchMatrix);
        scratchMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(projectionViewLocationSlot, 1, false, matrixScratch, 0);
    }
    public int appliedViewportWidth;
    public int appliedViewportHeight;
    public boolean viewportSynced;

    public final void uploadMvp() {
        projectionMatrix.mul(modelMatrix, scratchMatrix);
        scratchMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(mvpLocationSlot, 1, false, matrixScratch, 0);
    }

    public final void uploadViewModel() {
        modelMatrix.toFloatArray(matrixScratch, 0, true);
        GLES20.glUniformMatrix4fv(viewModelLocationSlot, 1, false, matrixScratch, 0);
    }

    /**
     * Disabling returns before the function switch. Modes 1 to 5 each select a fixed depth
     * function; other modes leave it unchanged.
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
                    GLES20.glDepthFunc(0x203);
                    break;

                case 2:
                    GLES20.glDepthFunc(0x206);
                    break;

                case 3:
                    GLES20.glDepthFunc(0x204);
                    break;

                case 4:
                    GLES20.glDepthFunc(0x201);
                    break;

                case 5:
                    GLES20.glDepthFunc(0x202);
                    break;
            }
        }
    }

    /**
     * i and j are the initial viewport width and height.
     */
    public GlRenderer(int i, int j) {
        if (getString(GLES20.GL_EXTENSIONS).indexOf("GL_ARB_vertex_array_object") >= 0) {
            vaoSupported = true;
        }
        argValues = new float[6][4];
        uniformMatrices = new Matrix4[4];
        matricesSynced2 = new boolean[4];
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

        GLES20.glViewport(0, 0, i, j);
        viewportWidth = i;
        viewportHeight = j;
    }

    /**
     * Mutable int key whose hash is its value. equals casts without a type check, so compare it
     * only with other ProgramKey instances.
     */
    public static class ProgramKey{
        public int value;
        public ProgramKey(int i){
            value = i;
        }
        
        public ProgramKey setValue(int i){
            value = i;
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
     * glGetUniformLocation gives -1 for an absent uniform; applyState skips those slots.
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
         * Copies the locations into the renderer's own arrays rather than sharing these arrays.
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
