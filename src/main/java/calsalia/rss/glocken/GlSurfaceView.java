package calsalia.rss.glocken;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The gallery's OpenGL ES 2.0 view and its own renderer: the wappen pictures stand on a ring around
 * the viewer, turned by the compass heading so the picture the device faces stands in front. The
 * one shared instance is mGlSurfaceView.
 */
public class GlSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * One texture per entry; the 28 entries set the ring's spacing, 360 / 28, about 12.9 degrees
	 * apart.
	 */
	private static final int[] WAPPEN = {
		R.drawable.wappen01, R.drawable.wappen02, R.drawable.wappen03, R.drawable.wappen04,
		R.drawable.wappen05, R.drawable.wappen06, R.drawable.wappen07, R.drawable.wappen08,
		R.drawable.wappen09, R.drawable.wappen10, R.drawable.wappen11, R.drawable.wappen12,
		R.drawable.wappen13, R.drawable.wappen14, R.drawable.wappen15, R.drawable.wappen16,
		R.drawable.wappen17, R.drawable.wappen18, R.drawable.wappen19, R.drawable.wappen20,
		R.drawable.wappen21, R.drawable.wappen22, R.drawable.wappen23, R.drawable.wappen24,
		R.drawable.wappen25, R.drawable.wappen26, R.drawable.wappen27, R.drawable.wappen28};
	/**
	 * The ring stands around the viewer at this distance; the far plane at 2 * RADIUS, 10, keeps
	 * every picture inside the frustum.
	 */
	private static final float RADIUS = 5f;
	// x, y, z, u, v of a picture: a unit square facing the viewer, as a triangle strip.
	private static final float[] QUAD = {
		-.5f, -.5f, 0f, 0f, 1f,
		 .5f, -.5f, 0f, 1f, 1f,
		-.5f,  .5f, 0f, 0f, 0f,
		 .5f,  .5f, 0f, 1f, 0f};
	/**
	 * aPosition is fed 3 components, so GL fills w with 1.
	 */
	private static final String VERTEX =
		"uniform mat4 uMatrix; attribute vec4 aPosition; attribute vec2 aTexture; varying vec2 vTexture;" +
		"void main() { gl_Position = uMatrix * aPosition; vTexture = aTexture; }";
	private static final String FRAGMENT =
		"precision mediump float; uniform sampler2D uSampler; varying vec2 vTexture;" +
		"void main() { gl_FragColor = texture2D(uSampler, vTexture); }";

	/**
	 * Static, so the same view and its textures are found again after the gallery's screen is
	 * recreated.
	 */
	public static GlSurfaceView mGlSurfaceView = null;

	private final Handler mHandler;
	private final FloatBuffer mQuad;
	private final int[] mTextures = new int[WAPPEN.length];
	private final float[] mProjection = new float[16];
	private final float[] mModel = new float[16];
	private final float[] mMatrix = new float[16];
	private int mProgram, mMatrixHandle, mPositionHandle, mTextureHandle;
	/**
	 * Written on the main thread and read on the GL thread, hence volatile, like mStarted.
	 */
	volatile float mDegree = 0f;
	volatile boolean mStarted = false;

	/** Creates the shared view; the handler hears how many pictures are still to load. */
	public static void init (Context ctx, Handler handler) {
		mGlSurfaceView = new GlSurfaceView(ctx, handler);
	}

	private GlSurfaceView (Context ctx, Handler handler) {
		super(ctx);
		mHandler = handler;
		// GL reads vertex data from native memory, so the buffer is direct and in the device's
		// byte order: 4 vertices of 5 floats, 80 bytes.
		mQuad = ByteBuffer.allocateDirect(QUAD.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD);
		// Must come before setRenderer, which starts the GL thread.
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	/** Keeps the compass heading in degrees; the next frame turns the ring by it. */
	public void Kompass (float degree) {
		mDegree = degree;
	}

	/** Starts drawing the pictures; until then a frame is only cleared. */
	public void StartTheGame () {
		mStarted = true;
	}

	public void onSurfaceCreated (GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		// Nearer pictures hide those behind them; the depth buffer is cleared with the colour
		// every frame.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, Shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(mProgram, Shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(mProgram);
		mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMatrix");
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTexture");

		// After each picture the handler hears how many are still to load, 0 after the last.
		GLES20.glGenTextures(WAPPEN.length, mTextures, 0);
		// Runs on the GL thread, whose context owns the textures; the handler carries the count
		// back to its own thread.
		for (int i = 0; i < WAPPEN.length; i++) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), WAPPEN[i]);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// texImage2D has copied the pixels into GL, so the bitmap is freed at once.
			bitmap.recycle();
			Message msg = new Message();
			// The first picture sends 27, the last 0.
			msg.arg1 = WAPPEN.length - 1 - i;
			mHandler.sendMessage(msg);
		}
	}

	private static int Shader (int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void onSurfaceChanged (GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// 60 degrees vertical field of view; 800 x 480 gives an aspect of about 1.67.
		Matrix.perspectiveM(mProjection, 0, 60f, (float) width / height, 0.1f, 2 * RADIUS);
	}

	public void onDrawFrame (GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		if (!mStarted)
			return;
		GLES20.glUseProgram(mProgram);
		// One buffer feeds both attributes: positions from float 0, texture coordinates from float
		// 3, each vertex 20 bytes after the last.
		mQuad.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 5 * Float.BYTES, mQuad);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		mQuad.position(3);
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 5 * Float.BYTES, mQuad);
		GLES20.glEnableVertexAttribArray(mTextureHandle);
		// Picture i lies at the heading i * 360 / 28. Turned back by the device's heading, the one
		// it faces stands straight ahead (-z), those east of it to the right.
		for (int i = 0; i < WAPPEN.length; i++) {
			// setRotateM overwrites the matrix, so each picture starts from identity. Heading 90
			// and picture 7 (7 * 360 / 28 = 90) give 0, straight ahead.
			Matrix.setRotateM(mModel, 0, mDegree - i * 360f / WAPPEN.length, 0f, 1f, 0f);
			Matrix.translateM(mModel, 0, 0f, 0f, -RADIUS);
			Matrix.multiplyMM(mMatrix, 0, mProjection, 0, mModel, 0);
			GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMatrix, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}
}
