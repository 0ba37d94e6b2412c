/*
 * Renders an animated storm scene: a scrolling background plane, layered clouds, lightning bolts,
 * rain and drop particles, all lit by a slowly orbiting light. The constructor reads every
 * preference once and then listens for changes. onContextChanged builds the shaders and sets a
 * flag so that the next onDrawFrame reloads meshes and textures before anything is drawn. Each
 * frame eases the camera toward the offset-driven target, may spawn a bolt, updates the things and
 * the light, then draws background, rain, things and drops in that order. Static fields publish
 * the current light and lightning colors and the light position.
 */
package valrarix.storm_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.GlobalTime;
import valrarix._engine30.Mesh;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.ThingManager;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;
import valrarix.skymanager.TimeOfDay;

import java.util.Calendar;

public class IsolatedRenderer extends BaseRenderer implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Recomputed every frame in updateCameraPosition as cameraFOV times screenRatio.
	 */
	public static float horizontalFOV = 45f;

	//Preferences
	public static boolean pref_minimalist = false;
	/**
	 * Read by spawnLightning and updateLightValues; with random bolt colors on, each spawn
	 * overwrites its x, y and z, so the flash tint follows the latest bolt.
	 */
	static Vector4 pref_boltColor = new Vector4(1f, 1f, 1f, 1f);
	/**
	 * Set every frame, either to pref_diffuseLight or to the time-of-day blend, and passed to the
	 * background shader as the diffuse light.
	 */
	public static Vector4 currentLightColor = new Vector4(1f, 1f, 1f, 1f);
	/**
	 * Written only while time of day is enabled, so it keeps the last blend once that is turned
	 * off.
	 */
	public static Vector4 currentTodLightColor = new Vector4(1f, 1f, 1f, 1f);
	public static Vector3 currentLightPosition = new Vector3(500f, -350f, 500f);
	/**
	 * 60% of the bolt color while a flash is running, and all zeros otherwise.
	 */
	public static Vector4 currentLightningColor = new Vector4(0f, 0f, 0f, 0f);

	private final static float CALENDAR_UPDATE_INTERVAL = 600f; //Every 10 minutes
	private final static float POSITION_UPDATE_INTERVAL = 300f; //Every 5 minutes

	//Tod colors
	private Vector4[] todLightColor = {
			new Vector4(0.5f, 0.5f, 0.6f, 1f),
			new Vector4(1f, 0.9f, 0.8f, 1f),
			new Vector4(0.95f, 0.95f, 0.95f, 1f),
			new Vector4(0.83f, 0.94f, 0.87f, 1f)
			};

	/**
	 * Its time table is rebuilt from the last GPS fix every POSITION_UPDATE_INTERVAL.
	 */
	private TimeOfDay tod = new TimeOfDay();
	private Calendar calendarInstance = null;
	/**
	 * Both timers start at their interval so that the first time-of-day frame fetches GPS and
	 * calendar at once; onResume resets them the same way.
	 */
	private float lastPositionUpdate = POSITION_UPDATE_INTERVAL;
	private float lastCalendarUpdate = CALENDAR_UPDATE_INTERVAL;

	/**
	 * The background plane is scaled by twice this in x and by this in y and z, so 13 × 6.5 × 6.5.
	 */
	float BG_PADDING = 6.5f;

	static final float BACKGROUND_DISTANCE = 70f;
	static final float CAMERA_X_RANGE = 14f;
	static final float CAMERA_Y_POSITION = -20;
	static final float CAMERA_Z_RANGE = 10f;
	static final float LIGHT_POS_Y = -350;
	/**
	 * Length of a flash in seconds of timeDelta; lightFlashTime counts down from it.
	 */
	static final float LIGHT_FLASH_TIME = 0.25f;

	float screenRatio = 1f;

	Camera camera = new Camera(1);
	/**
	 * Things are re-sorted with this after every add, so drawing order follows their Y depth.
	 */
	ThingManager.CustomSortByY customSortByY = new ThingManager.CustomSortByY();

	float cameraFOV = 45f;

	/**
	 * Set by onContextChanged and cleared by the first onDrawFrame after it, so asset loading
	 * happens on the render thread before drawing.
	 */
	boolean reloadAssets = false;

	// Preferences
	String pref_background = "bg3";
	/**
	 * Preference value × 0.5 + 0.5; the default "1" gives 1.0 and "2" gives 1.5.
	 */
	float pref_cameraSpeed = 1;
	boolean pref_flashLights = true;
	float pref_windSpeed = 3;
	int pref_numClouds = 10;
	/**
	 * Upper bound of the random draw in checkForLightning, so larger values mean rarer bolts; the
	 * constructor replaces 0.2 with the preference (default 3).
	 */
	float pref_boltFrequency = 0.2f;
	/**
	 * 1 draws rain in front of the things, 3 draws it behind them, and 2 or more gives the clouds
	 * a shared small-rain emitter.
	 */
	int pref_useRain = 2;
	boolean pref_useDrops = true;
	float pref_particleDropsRate = 1f;
	boolean pref_randomBoltColor = false;
	boolean pref_useTimeOfDay = false;
	Vector4 pref_minimalistColor = new Vector4(0f, 0f, 0f, 1f);
	boolean pref_tapForLightning = false;
	boolean pref_strikeTouchPos = true;

	/**
	 * Elapsed time of the last touch-spawned bolt; onTouch waits 0.33 s after it.
	 */
	float lastLightningSpawn = 0f;

	/**
	 * Remaining flash time and the x of the bolt that started it; updateLightValues pulls the
	 * light toward that x while the time is positive.
	 */
	float lightFlashTime = 0f;
	float lightFlashX = 0f;

	ParticleRain particleRain;
	ParticleDrops particleDrops;
	ParticleRainSmall particleRainSmall;
	Vector3 particleRainOrigin = new Vector3(-12f, 20f, 35f);
	/**
	 * Moved each frame to the camera's x and z at y = 10, so drops stay in view.
	 */
	Vector3 particleDropsOrigin = new Vector3(0f, 0f, 10f);

	Vector4 pref_diffuseLight = new Vector4();
	/**
	 * Homogeneous light position; x and z come from slow waves and y is fixed at LIGHT_POS_Y.
	 */
	float[] light_position = {500f, LIGHT_POS_Y, 500f, 1f};
	/**
	 * Scratch vector reused every frame for the background's light direction.
	 */
	Vector3 lightDirection = new Vector3(0f, 0f, 0f);

	GlobalTime globalTime = new GlobalTime();
	ThingManager thingManager = new ThingManager();

	Vector4 clearColor = new Vector4(0.25f, 0.25f, 0.25f, 1f);

	/**
	 * cameraPos eases toward desiredCameraPos; only x is changed here, by onOffsetsChanged.
	 */
	Vector3 cameraPos = new Vector3(0, -20, 0);
	Vector3 desiredCameraPos = new Vector3(0, -20, 0);

	SharedPreferences prefs;

	/**
	 * Calling the listener with a null key loads every preference without respawning clouds;
	 * registering afterwards means later edits arrive through the same method.
	 */
	public IsolatedRenderer(Context c) {
		super(c);
		prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
		onSharedPreferenceChanged(prefs, null);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Resetting both timers makes time of day re-read GPS and the clock on the next frame instead
	 * of waiting up to ten minutes after a pause.
	 */
	@Override
	public void onResume() {
		lastPositionUpdate = POSITION_UPDATE_INTERVAL;
		lastCalendarUpdate = CALENDAR_UPDATE_INTERVAL;

		globalTime.resume();
	}

	@Override
	public float getRenderFrequencyMax() {
		return 30f;
	}

	// onContextChanged and onDrawFrame run on the render thread and onSharedPreferenceChanged on
	// the main thread. All three hold this renderer's lock, so a preference change that respawns
	// the clouds or replaces the rain lands between frames.
	@Override
	public synchronized void onContextChanged() {
		super.onContextChanged();

		Log.v("storm", "WALLPAPER: onSurfaceChanged()");

		rm.shaderManager.createProgram(rm.gl, "background", "background_vs", "background_ps");
		rm.shaderManager.createProgram(rm.gl, "cloud", "cloud_vs", "cloud_ps");
		rm.shaderManager.createProgram(rm.gl, "lightning", "simple_vs", "lightning_ps");
		rm.shaderManager.createProgram(rm.gl, "p_basic", "particle_basic_vs", "particle_basic_ps");
		rm.shaderManager.createProgram(rm.gl, "simple", "simple_vs", "simple_ps");
		rm.shaderManager.createProgram(rm.gl, "tint", "simple_vs", "tint_ps");

		// ONE / ONE_MINUS_SRC_ALPHA expects premultiplied-alpha colors from the shaders.
		rm.gl.glEnable(GLES20.GL_BLEND);
		rm.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		rm.gl.glClearColor(clearColor.x, clearColor.y, clearColor.z, clearColor.a);

		// Meshes and textures are not loaded here but by checkReloadAssets at the start of the
		// next frame.
		reloadAssets = true;
		// With force false, clouds that already exist survive a context change and keep their
		// positions.
		spawnClouds(false);
		lastLightningSpawn = 0f;
	}

	/**
	 * Unloads every texture and mesh before reloading, so the set on the GPU is exactly what
	 * precacheAssets lists, including the background chosen at that moment.
	 */
	private void checkReloadAssets() {
		if (reloadAssets) {
			rm.texManager.unload(rm.gl);
			rm.meshManager.unload(rm.gl);
			precacheAssets();
			reloadAssets = false;
		}
	}

	/**
	 * Cloud mesh and texture names end in 1 to 5, matching the (i % 5) + 1 names that spawnClouds
	 * gives each cloud.
	 */
	public void precacheAssets() {
		rm.meshManager.createMeshFromFile(rm.gl, "plane_16x16");
		rm.texManager.loadTextureFromPath(rm.gl, pref_background);
		rm.meshManager.createMeshFromFile(rm.gl, "cloud1");
		rm.meshManager.createMeshFromFile(rm.gl, "cloud2");
		rm.meshManager.createMeshFromFile(rm.gl, "cloud3");
		rm.meshManager.createMeshFromFile(rm.gl, "cloud4");
		rm.meshManager.createMeshFromFile(rm.gl, "cloud5");
		rm.meshManager.createMeshFromFile(rm.gl, "lightning1");
		rm.meshManager.createMeshFromFile(rm.gl, "lightning2");
		rm.meshManager.createMeshFromFile(rm.gl, "lightning3");
		rm.meshManager.createMeshFromFile(rm.gl, "lightning1t");
		rm.meshManager.createMeshFromFile(rm.gl, "lightning2t");
		rm.meshManager.createMeshFromFile(rm.gl, "lightning3t");
		rm.texManager.loadTextureFromPath(rm.gl, "cloud1");
		rm.texManager.loadTextureFromPath(rm.gl, "cloud2");
		rm.texManager.loadTextureFromPath(rm.gl, "cloud3");
		rm.texManager.loadTextureFromPath(rm.gl, "cloud4");
		rm.texManager.loadTextureFromPath(rm.gl, "cloud5");
		rm.texManager.loadTextureFromPath(rm.gl, "cloudflare1");
		rm.texManager.loadTextureFromPath(rm.gl, "cloudflare2");
		rm.texManager.loadTextureFromPath(rm.gl, "cloudflare3");
		rm.texManager.loadTextureFromPath(rm.gl, "cloudflare4");
		rm.texManager.loadTextureFromPath(rm.gl, "cloudflare5");
		rm.texManager.loadTextureFromPath(rm.gl, "raindrop", false);
		rm.texManager.loadTextureFromPath(rm.gl, "lightning_pieces_glow", false);
		rm.texManager.loadTextureFromPath(rm.gl, "lightning_pieces_core", false);
		rm.texManager.loadTextureFromPath(rm.gl, "drop", false);
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset) {
		super.onOffsetsChanged(xOffset, yOffset);
		// Maps the 0..1 page offset to -14..14; for example 0.5 gives 0 and 0.75 gives 7.
		desiredCameraPos.x = -CAMERA_X_RANGE + CAMERA_X_RANGE * xOffset * 2f;
	}

	/**
	 * Eases x and z by a fixed fraction of the remaining gap each frame; with dt = 1/30 and speed
	 * 1, lerpSpeed is about 0.117. In landscape the target x is scaled by 0.7 and the result
	 * clamped to ±9.8, and the FOV drops from 45 to 40.
	 */
	private void updateCameraPosition(RenderManager rm, float timeDelta) {
		float landScapeMult = 0.7f;

		float lerpSpeed = 3.5f * timeDelta * pref_cameraSpeed;

		float xDelta;
		if (isLandscape()) {
			xDelta = (desiredCameraPos.x * landScapeMult - cameraPos.x) * lerpSpeed;
		} else {
			xDelta = (desiredCameraPos.x - cameraPos.x) * lerpSpeed;
		}
		float zDelta = (desiredCameraPos.z - cameraPos.z) * lerpSpeed;

		cameraPos.x += xDelta;
		cameraPos.z += zDelta;

		cameraFOV = 45f;

		if (isLandscape()) {
			float min = -CAMERA_X_RANGE * landScapeMult;
			float max = CAMERA_X_RANGE * landScapeMult;

			cameraFOV = 40f;

			if (cameraPos.x < 0f) {
				if (cameraPos.x < min) {
					cameraPos.x = min;
				}
			} else if (cameraPos.x > 0f) {
				if (cameraPos.x > max) {
					cameraPos.x = max;
				}
			}
		}

		horizontalFOV = cameraFOV * screenRatio;

		// The lens uses 55 degrees regardless of cameraFOV, which only feeds horizontalFOV.
		camera.setLensPerspective(55f, 8f, 400f);
		camera.setAspectRatio(surfaceAspectRatio());
		// Camera and target share x and z, so the view runs straight along +Y to the background
		// plane at y = 70, with z as up.
		camera.setPositionAndLook(cameraPos.x, cameraPos.y, cameraPos.z, cameraPos.x, BACKGROUND_DISTANCE, cameraPos.z,
				0, 0, 1);
		rm.setCamera(camera);
	}

	@Override
	public void onTouch(float x, float y, int touchType) {
		// A touch projects to a random bolt depth of 35..68; the projection uses 55 degrees to
		// match the lens and measures depth from the camera's y, then adds camera x because the
		// screen mapping is camera-relative.
		if (pref_tapForLightning) {
			// Touch types 0 and 1: press and drag
			if (touchType == 0 || touchType == 1) {
				if (globalTime.sTimeElapsed - lastLightningSpawn > 0.33f) {
					if (pref_strikeTouchPos) {
						Vector3 touchPos3D = new Vector3();
						float lightningDepth = getLightningDepth();
						Utility.adjustScreenPosForDepth(touchPos3D, 55f, surfaceWidth(),
								surfaceHeight(), x, y, lightningDepth - cameraPos.y);
						touchPos3D.x += cameraPos.x;
						spawnLightning(touchPos3D);
					} else {
						spawnLightning(null);
					}
					lastLightningSpawn = globalTime.sTimeElapsed;
				}
			}
		}
	}

	@Override
	public synchronized void onDrawFrame() {
		globalTime.updateTime();

		float timeDelta = globalTime.sTimeDelta;

		checkReloadAssets();

		updateCameraPosition(rm, timeDelta);

		checkForLightning(timeDelta);

		thingManager.update(timeDelta);

		updateLightValues(timeDelta);

		// Updated once per frame here; the clouds hold a reference to this same emitter.
		if (particleRainSmall != null) particleRainSmall.update(timeDelta);

		rm.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		rm.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Minimalist mode fills the screen with a flat color instead of the background; the
		// changed clear color persists for later clears.
		if (pref_minimalist) {
			rm.gl.glClearColor(pref_minimalistColor.x, pref_minimalistColor.y, pref_minimalistColor.z,
					pref_minimalistColor.a);
			rm.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		} else {
			renderBackground(rm, globalTime.sTimeElapsed);
		}

		if (pref_useRain == 3) renderRain(rm, timeDelta);

		thingManager.render(rm);

		if (pref_useRain == 1) renderRain(rm, timeDelta);
		if (pref_useDrops) renderDrops(rm, timeDelta);
	}

	/**
	 * Created on first use, so drops cost nothing until enabled.
	 */
	private void renderDrops(RenderManager rm, float timeDelta) {
		if (particleDrops == null) particleDrops = new ParticleDrops(0.75f);

		particleDropsOrigin.set(cameraPos.x, 10f, cameraPos.z);

		particleDrops.update(timeDelta);
		particleDrops.render(rm, particleDropsOrigin);
	}

	private void renderRain(RenderManager rm, float timeDelta) {
		if (particleRain == null) particleRain = new ParticleRain();

		particleRain.update(timeDelta);
		particleRain.render(rm, particleRainOrigin);
	}

	/**
	 * x follows a cosine and z a sine at 0.15 of its speed, tracing a slow orbit of radius 500.
	 * During a flash x blends from the bolt toward the orbit: with 0.125 s of 0.25 left, x =
	 * 0.5·boltX + 0.5·orbitX. Once lightFlashTime drops to zero or below, the else branch clears
	 * the lightning color.
	 */
	private void updateLightValues(float timeDelta) {
		float movementSpeed = 0.005f;

		float lightPosX = GlobalTime.waveCos(0f, 500f, 0f, movementSpeed);

		if (pref_flashLights && lightFlashTime > 0f) {
			float flashRemaining = lightFlashTime / LIGHT_FLASH_TIME;
			light_position[0] = lightFlashX * flashRemaining + (1f - flashRemaining) * lightPosX;

			currentLightningColor.set(pref_boltColor);
			currentLightningColor.multiply(0.6f, 0.6f, 0.6f, 1f);

			lightFlashTime -= timeDelta;
		} else {
			light_position[0] = lightPosX;
			currentLightningColor.set(0f, 0f, 0f, 0f);
		}

		light_position[1] = LIGHT_POS_Y;
		light_position[2] = GlobalTime.waveSin(0f, 500f, 0f, movementSpeed * 0.15f);

		currentLightPosition.set(light_position[0], light_position[1], light_position[2]);

		if (pref_useTimeOfDay) {
			calculateTimeOfDay(timeDelta);
		} else {
			currentLightColor.set(pref_diffuseLight);
		}
	}

	/**
	 * GPS is re-read every 300 s and the calendar every 600 s, so the minute value can lag real
	 * time by up to ten minutes. At 14:30 minutes is 870; tod picks two palette entries and a
	 * blend amount, and the mixed color becomes the light color.
	 */
	private void calculateTimeOfDay(float timeDelta) {
		if (pref_useTimeOfDay) {
			lastCalendarUpdate += timeDelta;
			lastPositionUpdate += timeDelta;

			if (lastPositionUpdate >= POSITION_UPDATE_INTERVAL) {
				lastPositionUpdate = 0f;
				double[] latlong = Utility.getLastGPS(context);
				tod.calculateTimeTable((float) latlong[0], (float) latlong[1]);
			}

			if (lastCalendarUpdate >= CALENDAR_UPDATE_INTERVAL || calendarInstance == null) {
				calendarInstance = Calendar.getInstance();
				lastCalendarUpdate = 0f;
			}

			int minutes = calendarInstance.get(Calendar.HOUR_OF_DAY) * 60 + calendarInstance.get(Calendar.MINUTE);

			tod.update(minutes, true);

			int iMain = tod.getMainIndex();
			int iBlend = tod.getBlendIndex();
			float blendAmount = tod.getBlendAmount();

			Vector4.mix(currentLightColor, todLightColor[iMain], todLightColor[iBlend], blendAmount);
			currentTodLightColor.set(currentLightColor);

			if (pref_minimalist) {
				// In minimalist mode this replaces the preference color until the next preference
				// change.
				pref_minimalistColor.set(currentLightColor);
			}
		}
	}

	private void checkForLightning(float timeDelta) {
		// A uniform draw in [0, freq·0.75) falls below dt with probability dt / (freq·0.75); with
		// freq 3 and dt 1/30 that is about 1.5% per frame, or about 0.44 bolts a second.
		if (GlobalRand.floatRange(0f, pref_boltFrequency * 0.75f) < timeDelta) {
			spawnLightning(null);
		}
	}

	/**
	 * A null position means a random strike at x in -25..25 and z = 0; any bolt, touched or not,
	 * restarts the light flash at its own x.
	 */
	private void spawnLightning(Vector3 touchPos3D) {
		boolean isTouch = touchPos3D != null;

		if (pref_randomBoltColor) {
			pref_boltColor.x = GlobalRand.floatRange(0f, 1f);
			pref_boltColor.y = GlobalRand.floatRange(0f, 1f);
			pref_boltColor.z = GlobalRand.floatRange(0f, 1f);
		}

		ThingLightning t = new ThingLightning(pref_boltColor.x, pref_boltColor.y, pref_boltColor.z, isTouch);
		if (isTouch) {
			t.origin.set(touchPos3D);
		} else {
			t.origin.set(GlobalRand.floatRange(-25f, 25f), getLightningDepth(), 0f);
		}
		// Mirroring the bolt at random doubles the visible variety of the three bolt meshes.
		if (GlobalRand.flipCoin()) t.scale.x *= -1f;

		thingManager.add(t);
		thingManager.sort(customSortByY);

		lightFlashTime = LIGHT_FLASH_TIME;
		lightFlashX = t.origin.x;
	}

	private float getLightningDepth() {
		// Always in front of the background plane at y = 70.
		return GlobalRand.floatRange(35f, 68f);
	}

	private void renderBackground(RenderManager rm, float timeElapsed) {
		ShaderProgram sp = rm.shaderManager.getProgram("background");
		rm.bind(sp);

		// The background is drawn opaque.
		rm.gl.glDisable(GLES20.GL_BLEND);

		Mesh m = rm.meshManager.getMeshByName(rm.gl, "plane_16x16");
		rm.texManager.bindTextureID(rm.gl, pref_background);

		rm.matModelIdentity();
		rm.matModelTranslate(0, BACKGROUND_DISTANCE, 0);
		rm.matModelScale(BG_PADDING * 2f, BG_PADDING, BG_PADDING);

		// With wind preference 3 (speed 1.5) at t = 100 s the scroll is -0.75; Java's % keeps the
		// sign, so the offset stays within (-1, 1).
		float offset = (pref_windSpeed * timeElapsed * -0.005f) % 1f;

		// Direction from the background's center toward the light, normalized for the shader.
		lightDirection.set(currentLightPosition);
		lightDirection.subtract(0f, BACKGROUND_DISTANCE, 0f);
		lightDirection.normalize();

		// Uniform slots: texture offset, diffuse light, lightning light, light direction
		sp.setUniform(rm.gl, 27, offset, 0f, 0f);
		sp.setUniform(rm.gl, 37, currentLightColor);
		sp.setUniform(rm.gl, 38, currentLightningColor);
		sp.setUniform(rm.gl, 42, lightDirection);

		rm.bindTransforms();
		m.render(rm.gl, sp);
	}

	/**
	 * With force false it does nothing if any cloud exists; with force true it removes them first.
	 * Heights are spaced evenly over 24 units from -12 (10 clouds: -12, -9.6 … 9.6), then shuffled
	 * from index 1 on while index 0 stays the lowest. pref_numClouds must be at least 2 here,
	 * because index 1 is swapped unconditionally.
	 */
	private void spawnClouds(boolean force) {
		boolean cloudsExist = thingManager.countByTargetname("cloud") != 0;

		if (!force && cloudsExist) return;

		if (force && cloudsExist) thingManager.clearByTargetname("cloud");

		float HEIGHT_RANGE = 24f;
		float[] heights = new float[pref_numClouds];
		float heightStep = HEIGHT_RANGE / pref_numClouds;

		for (int i = 0; i < heights.length; i++) heights[i] = -0.5f * HEIGHT_RANGE + i * heightStep;

		// Randomize a little
		int swap = heights.length - 1;
		float temp = heights[swap];
		heights[swap] = heights[1];
		heights[1] = temp;

		for (int i = 2; i < heights.length; i++) {
			swap = GlobalRand.intRange(2, heights.length);
			temp = heights[swap];
			heights[swap] = heights[i];
			heights[i] = temp;
		}

		// Later clouds sit deeper along Y (55 units spread over the count) and larger (3 + 0.125
		// per index).
		float depthStep = 55f / pref_numClouds;
		for (int i = 0; i < pref_numClouds; i++) {
			ThingCloud c = new ThingCloud();

			float depth = i * depthStep;
			float scale = 3f + i * 0.125f;
			c.scale.set(scale, scale, scale);

			if (GlobalRand.intRange(0, 2) == 0) c.scale.x *= -1f;

			c.origin.x = c.randomWithinRangeX();
			c.origin.y = depth;
			c.origin.z = heights[i];

			int which = (i % 5) + 1;
			c.meshName = "cloud" + which;
			c.texName = "cloud" + which;
			c.texNameFlare = "cloudflare" + which;
			c.targetName = "cloud";
			// Clouds drift along x at the wind speed ±20%.
			c.velocity = new Vector3(pref_windSpeed * GlobalRand.floatRange(0.8f, 1.2f), 0f, 0f);
			// Clouds capture the emitter at spawn, which is why changing rain mode respawns them.
			if (pref_useRain >= 2) c.rainParticles = particleRainSmall;

			thingManager.add(c);
		}

		thingManager.sort(customSortByY);
	}

	@Override
	public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.v("storm", "Wallpaper Preference Changed: " + key);

		backgroundFromPrefs(prefs);
		cameraSpeedFromPrefs(prefs);
		lightColorFromPrefs(prefs);
		boltColorFromPrefs(prefs);
		boltFrequencyFromPrefs(prefs);
		timeOfDayFromPrefs(prefs);

		pref_minimalist = prefs.getBoolean("pref_minimalist", false);
		pref_flashLights = prefs.getBoolean("pref_flashlights", true);
		pref_tapForLightning = prefs.getBoolean("pref_tapforlightning", false);
		pref_strikeTouchPos = prefs.getBoolean("pref_striketouchpos", true);
		pref_useDrops = prefs.getBoolean("pref_usedrops", false);
		pref_randomBoltColor = prefs.getBoolean("pref_randomboltcolor", false);

		windSpeedFromPrefs(prefs);
		numCloudsFromPrefs(prefs);
		useRainFromPrefs(prefs);

		if (key != null) {
			if (key.contains("numclouds") || key.contains("windspeed") || key.contains("userain")
					|| key.contains("minimalist")) {
				spawnClouds(true);
			}
		}
	}

	/**
	 * Each color is parsed and clamped to 0..1, then mapped to x·0.75 + 0.25, so 0 becomes 0.25
	 * and 1 stays 1, which keeps the scene from going fully dark.
	 */
	private void timeOfDayFromPrefs(SharedPreferences prefs) {
		pref_useTimeOfDay = prefs.getBoolean("pref_usetimeofday", false);

		Resources res = context.getResources();

		String svalue = prefs.getString("pref_todlightcolor1", res.getString(R.string.DEFAULT_TOD1_COLOR));
		todLightColor[0].set(svalue, 0f, 1f);
		todLightColor[0].multiply(0.75f);
		todLightColor[0].add(0.25f);

		svalue = prefs.getString("pref_todlightcolor2", res.getString(R.string.DEFAULT_TOD2_COLOR));
		todLightColor[1].set(svalue, 0f, 1f);
		todLightColor[1].multiply(0.75f);
		todLightColor[1].add(0.25f);

		svalue = prefs.getString("pref_todlightcolor3", res.getString(R.string.DEFAULT_TOD3_COLOR));
		todLightColor[2].set(svalue, 0f, 1f);
		todLightColor[2].multiply(0.75f);
		todLightColor[2].add(0.25f);

		svalue = prefs.getString("pref_todlightcolor4", res.getString(R.string.DEFAULT_TOD4_COLOR));
		todLightColor[3].set(svalue, 0f, 1f);
		todLightColor[3].multiply(0.75f);
		todLightColor[3].add(0.25f);
	}

	/**
	 * The default "0.33 0.33 0.7 1" maps to about 0.4975, 0.4975, 0.775, 1; the minimalist color
	 * takes the raw, unmapped value.
	 */
	public void lightColorFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_lightcolor", "0.33 0.33 0.7 1");
		pref_diffuseLight.set(svalue, 0f, 1f);
		pref_diffuseLight.multiply(0.75f);
		pref_diffuseLight.add(0.25f);
		pref_minimalistColor.set(svalue, 0f, 1f);
	}

	public void boltColorFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_boltcolor", "1 1 1 1");
		pref_boltColor.set(svalue, 0f, 1f);
	}

	public void backgroundFromPrefs(SharedPreferences prefs) {
		pref_background = prefs.getString("pref_background", "bg3");
	}

	public void cameraSpeedFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_cameraspeed", "1");
		pref_cameraSpeed = Float.parseFloat(svalue) * 0.5f + 0.5f;
	}

	public void boltFrequencyFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_boltfrequency", "3");
		// parseFloat throws NumberFormatException on a non-numeric string.
		pref_boltFrequency = Float.parseFloat(svalue);
	}

	public void windSpeedFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_windspeed", "3");
		// Halved, so the default "3" gives 1.5 units per second of drift.
		pref_windSpeed = Float.parseFloat(svalue) * 0.5f;
	}

	public void numCloudsFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_numclouds", "9");
		pref_numClouds = Integer.parseInt(svalue);
	}

	public void useRainFromPrefs(SharedPreferences prefs) {
		String svalue = prefs.getString("pref_userain", "1");
		pref_useRain = Integer.parseInt(svalue);

		// Below 2 the emitter is dropped, so clouds spawned afterwards get null and carry no rain.
		if (pref_useRain < 2) {
			particleRainSmall = null;
		} else if (particleRainSmall == null) {
			// Kept across other preference changes, so it stays the emitter that the clouds were
			// given when they were spawned, and the one updated each frame.
			particleRainSmall = new ParticleRainSmall();
		}
	}
}
