// Stand-in for the engine's core.Matrix4 (the maker's engine is not in this repository):
// a 4x4 float matrix, stored row by row, with the operations the renderer calls.
package core;

public class Matrix4 {
    public final float[] m = new float[16];

    public Matrix4() {
        loadIdentity();
    }

    public void loadIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1f : 0f;
    }

    public void fromMatrix(Matrix4 other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void setRow(int row, float a, float b, float c, float d) {
        m[row * 4] = a;
        m[row * 4 + 1] = b;
        m[row * 4 + 2] = c;
        m[row * 4 + 3] = d;
    }

    /** Copies the matrix out; transposed gives the column order that GL reads. */
    public void toFloatArray(float[] out, int offset, boolean transpose) {
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                out[offset + (transpose ? c * 4 + r : r * 4 + c)] = m[r * 4 + c];
    }

    /** Orthographic when ortho is set, else a perspective frustum. */
    public void fromFrustum(float left, float right, float bottom, float top, float near, float far, boolean ortho) {
        loadIdentity();
        float w = right - left, h = top - bottom, d = far - near;
        if (ortho) {
            setRow(0, 2 / w, 0, 0, -(right + left) / w);
            setRow(1, 0, 2 / h, 0, -(top + bottom) / h);
            setRow(2, 0, 0, -2 / d, -(far + near) / d);
        } else {
            setRow(0, 2 * near / w, 0, (right + left) / w, 0);
            setRow(1, 0, 2 * near / h, (top + bottom) / h, 0);
            setRow(2, 0, 0, -(far + near) / d, -2 * far * near / d);
            setRow(3, 0, 0, -1, 0);
        }
    }

    /** out = this * b; out may be this or b. */
    public void mul(Matrix4 b, Matrix4 out) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++)
                    s += m[i * 4 + k] * b.m[k * 4 + j];
                r[i * 4 + j] = s;
            }
        System.arraycopy(r, 0, out.m, 0, 16);
    }

    public void translate(float x, float y, float z) {
        Matrix4 t = new Matrix4();
        t.setRow(0, 1, 0, 0, x);
        t.setRow(1, 0, 1, 0, y);
        t.setRow(2, 0, 0, 1, z);
        mul(t, this);
    }

    public void scale(float x, float y, float z) {
        Matrix4 s = new Matrix4();
        s.m[0] = x;
        s.m[5] = y;
        s.m[10] = z;
        mul(s, this);
    }

    /** Rotates by angle degrees about the axis (x, y, z). */
    public void rotate(float angle, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0)
            return;
        x /= len;
        y /= len;
        z /= len;
        float c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), t = 1 - c;
        Matrix4 r = new Matrix4();
        r.setRow(0, t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0);
        r.setRow(1, t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0);
        r.setRow(2, t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0);
        mul(r, this);
    }

    public void invert() {
        invert(this);
    }

    /** out = inverse of this (Gauss-Jordan); a singular matrix leaves out unchanged. */
    public void invert(Matrix4 out) {
        float[] a = m.clone();
        float[] inv = new Matrix4().m;
        for (int col = 0; col < 4; col++) {
            int p = col;
            for (int r = col + 1; r < 4; r++)
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[p * 4 + col]))
                    p = r;
            if (a[p * 4 + col] == 0)
                return;
            for (int k = 0; k < 4; k++) {
                float t = a[col * 4 + k]; a[col * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = inv[col * 4 + k]; inv[col * 4 + k] = inv[p * 4 + k]; inv[p * 4 + k] = t;
            }
            float d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                inv[col * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r == col)
                    continue;
                float f = a[r * 4 + col];
                for (int k = 0; k < 4; k++) {
                    a[r * 4 + k] -= f * a[col * 4 + k];
                    inv[r * 4 + k] -= f * inv[col * 4 + k];
                }
            }
        }
        System.arraycopy(inv, 0, out.m, 0, 16);
    }
}
