// Stand-in for an obfuscated third-party download library (network type a request may use): the constant the app uses.
package lk;

public enum o_2 {
    ALL
}
