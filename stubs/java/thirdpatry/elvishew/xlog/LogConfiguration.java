package thirdpatry.elvishew.xlog;

/**
 * STAND-IN: TODO
 */
public class LogConfiguration {
    public static class Builder {
        public Builder logLevel(int logLevel) {
            return this;
        }

        public Builder tag(String tag) {
            return this;
        }

        public LogConfiguration build() {
            return new LogConfiguration();
        }
    }
}
