package thirdpatry.elvishew.xlog;

/**
 * Stand-in for the room SDK's changed copy of xlog's LogConfiguration: a thin wrapper around the
 * real {@link com.elvishew.xlog.LogConfiguration} of com.elvishew:xlog, which keeps the level and
 * the tag.
 */
public class LogConfiguration {
    final com.elvishew.xlog.LogConfiguration real;

    LogConfiguration(com.elvishew.xlog.LogConfiguration real) {
        this.real = real;
    }

    public static class Builder {
        private final com.elvishew.xlog.LogConfiguration.Builder real = new com.elvishew.xlog.LogConfiguration.Builder();

        public Builder logLevel(int logLevel) {
            real.logLevel(logLevel);
            return this;
        }

        public Builder tag(String tag) {
            real.tag(tag);
            return this;
        }

        public LogConfiguration build() {
            return new LogConfiguration(real.build());
        }
    }
}
