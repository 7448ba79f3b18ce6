package thirdpatry.elvishew.xlog.printer.file;

import thirdpatry.elvishew.xlog.flattener.ClassicFlattener;
import thirdpatry.elvishew.xlog.printer.Printer;
import thirdpatry.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

/**
 * STAND-IN: TODO
 */
public class FilePrinter implements Printer {
    public static class Builder {
        public Builder(String folderPath) {
        }

        public Builder fileNameGenerator(ChangelessFileNameGenerator generator) {
            return this;
        }

        public Builder flattener(ClassicFlattener flattener) {
            return this;
        }

        public FilePrinter build() {
            return new FilePrinter();
        }
    }
}
