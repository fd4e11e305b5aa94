// Stand-in for an obfuscated third-party download library (result callback): the app passes lambdas.
package lk;

/** Receives one result on the main thread. */
public interface k_2<R> {
    void a(R result);
}
