package valrarix._engine30;

/**
 * Stand-in: the engine's native GL ES 2.0 wrapper for Android below API level 9 needs the NDK,
 * which this build does not have, so it hands every call to the SDK bindings like GL20SDK.
 */
public class GL20JNI extends GL20SDK
{
}
