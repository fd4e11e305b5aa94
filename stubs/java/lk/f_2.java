// Stand-in for an obfuscated third-party download library (manager configuration and its builder): only the members the app calls.
package lk;

import android.content.Context;

public class f_2 {

    final Context context;
    final int concurrency;
    final boolean retryOnNetworkGain;
    final int autoRetryAttempts;

    private f_2(a_2 builder) {
        this.context = builder.context;
        this.concurrency = builder.concurrency;
        this.retryOnNetworkGain = builder.retryOnNetworkGain;
        this.autoRetryAttempts = builder.autoRetryAttempts;
    }

    public static class a_2 {
        private final Context context;
        private int concurrency = 1;
        private boolean retryOnNetworkGain;
        private int autoRetryAttempts;

        public a_2(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** number of downloads run at once */
        public a_2 d(int concurrency) {
            this.concurrency = Math.max(1, concurrency);
            return this;
        }

        /** retry a failed transfer once the network is back */
        public a_2 b(boolean retryOnNetworkGain) {
            this.retryOnNetworkGain = retryOnNetworkGain;
            return this;
        }

        /** how many times a failed transfer is tried again */
        public a_2 c(int attempts) {
            this.autoRetryAttempts = Math.max(0, attempts);
            return this;
        }

        public f_2 a() {
            return new f_2(this);
        }
    }
}
