// Stand-in for an obfuscated third-party download library (a block of a download): opaque to the app.
package vk;

/** One block of a download; the stand-in downloads each file in a single block and never lists them. */
public interface c_2 {
}
