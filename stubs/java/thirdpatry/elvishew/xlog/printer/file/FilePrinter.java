package thirdpatry.elvishew.xlog.printer.file;

import thirdpatry.elvishew.xlog.flattener.ClassicFlattener;
import thirdpatry.elvishew.xlog.printer.Printer;
import thirdpatry.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

/**
 * Stand-in for the room SDK's changed copy of xlog's FilePrinter: a thin wrapper around the real
 * {@link com.elvishew.xlog.printer.file.FilePrinter} of com.elvishew:xlog, which writes the lines
 * to a file in the given folder on its own thread.
 */
public class FilePrinter implements Printer {
    private final com.elvishew.xlog.printer.file.FilePrinter real;

    private FilePrinter(com.elvishew.xlog.printer.file.FilePrinter real) {
        this.real = real;
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        real.println(logLevel, tag, msg);
    }

    public static class Builder {
        private final com.elvishew.xlog.printer.file.FilePrinter.Builder real;

        public Builder(String folderPath) {
            real = new com.elvishew.xlog.printer.file.FilePrinter.Builder(folderPath);
        }

        public Builder fileNameGenerator(ChangelessFileNameGenerator generator) {
            real.fileNameGenerator(generator);
            return this;
        }

        public Builder flattener(ClassicFlattener flattener) {
            real.flattener(flattener);
            return this;
        }

        public FilePrinter build() {
            return new FilePrinter(real.build());
        }
    }
}
