// Stand-in for an obfuscated third-party download library (request priority): the constant the app uses.
package lk;

public enum p_2 {
    HIGH
}
